package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** A SignedData signed with the test's key verifies against its certificate, and no longer once its content is changed. */
public class SignedDataTest {

  @Test
  public void signedDataVerifiesAndChangedContentFails() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSerialNumber(BigInteger.valueOf(77));
    gen.setIssuerDN(new X500Principal("CN=Signer, C=PL"));
    gen.setSubjectDN(new X500Principal("CN=Signer, C=PL"));
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    X509Certificate cert = new X509Certificate(gen.generate(keys.getPrivate()).getEncoded());

    byte[] content = "Umowa nr 7/2026".getBytes(StandardCharsets.UTF_8);
    SignedData signedData = new SignedData(content, SignedData.IMPLICIT);
    signedData.setCertificates(new X509Certificate[] { cert });
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, keys.getPrivate()));
    byte[] encoded = new ContentInfo(signedData).getEncoded();

    SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    assertArrayEquals(content, read.getContent());
    assertEquals(cert.getSerialNumber(), read.verify(0).getSerialNumber());

    encoded[indexOf(encoded, content) + 5] ^= 0x01;
    SignedData changed = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    try {
      changed.verify(0);
      fail("changed content verified");
    } catch (CMSSignatureException expected) {
      // the message digest no longer matches
    }
  }

  private static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i + part.length <= data.length; i++) {
      for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
      return i;
    }
    throw new AssertionError("content not found in encoding");
  }
}
