/*
 * Signs a short UTF-8 content as a CMS SignedData with a fresh RSA key and a certificate for that
 * key, wraps it in a ContentInfo, and reads the encoding back. It checks that the content comes
 * back unchanged and that verify(0) names the signer's certificate. It then flips one bit inside
 * the encoded content and expects verification to throw CMSSignatureException. A second test runs
 * a streaming SignedDataStream with its encode listener set to null and requires only that writeTo
 * completes without throwing.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import org.junit.Test;
import pl.pelritec.pki.util.CertsTest;

/** A SignedData signed with the test's key verifies against its certificate, and no longer once its content is changed. */
public class SignedDataTest {

  @Test
  public void signedDataVerifiesAndChangedContentFails() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // The certificate has the same subject and issuer, serial 77, and is signed by the same
    // private key; CertsTest returns a JCA certificate, and its DER bytes are parsed again into
    // the IAIK X509Certificate that the CMS classes take.
    X509Certificate cert = new X509Certificate(CertsTest.certificate("CN=Signer, C=PL", "CN=Signer, C=PL", BigInteger.valueOf(77), keys.getPublic(), keys.getPrivate()).getEncoded());

    byte[] content = "Umowa nr 7/2026".getBytes(StandardCharsets.UTF_8);
    // IMPLICIT embeds the content in the encoding; that is what lets read.getContent() return it
    // and lets indexOf find its bytes further down.
    SignedData signedData = new SignedData(content, SignedData.IMPLICIT);
    signedData.setCertificates(new X509Certificate[] { cert });
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, keys.getPrivate()));
    byte[] encoded = new ContentInfo(signedData).getEncoded();

    SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    assertArrayEquals(content, read.getContent());
    // Only one signer info was added, so index 0 is that signer; comparing serial numbers shows
    // verification used the certificate set above.
    assertEquals(cert.getSerialNumber(), read.verify(0).getSerialNumber());

    // Offset 5 of "Umowa nr 7/2026" is the space (0x20); XOR with 0x01 turns it into '!' (0x21),
    // so the length and ASN.1 structure stay intact and only the message digest check can fail.
    encoded[indexOf(encoded, content) + 5] ^= 0x01;
    SignedData changed = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    try {
      changed.verify(0);
      fail("changed content verified");
    } catch (CMSSignatureException expected) {
      // the message digest no longer matches
    }
  }

  @Test
  public void clearedEncodeListenerStillEncodes() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate cert = new X509Certificate(CertsTest.certificate("CN=Signer, C=PL", "CN=Signer, C=PL", BigInteger.valueOf(78), keys.getPublic(), keys.getPrivate()).getEncoded());

    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream("Umowa nr 8/2026".getBytes(StandardCharsets.UTF_8)), SignedDataStream.IMPLICIT);
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, keys.getPrivate()));
    // After the listener is cleared, the test passes only if writeTo still produces the encoding
    // without an exception.
    signedData.setSDSEncodeListener(null);
    signedData.writeTo(new ByteArrayOutputStream());
  }

  /**
   * Returns the first index where part occurs whole in data. The bound i + part.length <=
   * data.length keeps data[i + j] in range. When part is absent, it fails the test with
   * AssertionError instead of returning -1.
   */
  private static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i + part.length <= data.length; i++) {
      for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
      return i;
    }
    throw new AssertionError("content not found in encoding");
  }
}
