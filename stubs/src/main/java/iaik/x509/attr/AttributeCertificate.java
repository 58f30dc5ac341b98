// Stand-in for the crypto library's iaik.x509.attr.AttributeCertificate: an X.509 attribute certificate, read and verified through BouncyCastle.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.io.IOException;
import java.io.InputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import org.bouncycastle.x509.X509V2AttributeCertificate;

public class AttributeCertificate extends Certificate {
  private X509V2AttributeCertificate ac;

  public AttributeCertificate(byte[] der) throws CertificateException {
    super("X.509 AC");
    try {
      ac = new X509V2AttributeCertificate(der);
    } catch (IOException | RuntimeException e) {
      throw new CertificateException("Bad attribute certificate: " + e.getMessage(), e);
    }
  }
  public AttributeCertificate(InputStream in) throws CertificateException, IOException { this(read(in)); }

  private static byte[] read(InputStream in) throws IOException {
    try {
      return DerCoder.encode(DerCoder.decode(in));
    } catch (iaik.asn1.CodingException e) {
      throw new iaik.asn1.DerInputException(e.getMessage());
    }
  }

  public iaik.x509.V3Extension getExtension(iaik.asn1.ObjectID oid) throws iaik.x509.X509ExtensionInitException { return iaik.x509.X509Extensions.of(ac, oid); }
  public int getVersion() { return ac.getVersion(); }
  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }
  public byte[] getEncoded() {
    try {
      return ac.getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    org.bouncycastle.asn1.x509.AttributeCertificate a = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(toBC());
    Signature sig = Signature.getInstance(a.getSignatureAlgorithm().getObjectId().getId());
    sig.initVerify(key);
    sig.update(a.getAcinfo().getDEREncoded());
    if (!sig.verify(a.getSignatureValue().getBytes())) throw new SignatureException("Attribute certificate signature invalid");
  }
  private Object toBC() throws CertificateException {
    try {
      return org.bouncycastle.asn1.ASN1Object.fromByteArray(getEncoded());
    } catch (IOException e) {
      throw new CertificateException(e);
    }
  }
  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    ac.verify(key, provider);
  }
  public PublicKey getPublicKey() { return null; }
  public String toString() { return "AttributeCertificate: holder " + ac.getHolder() + ", issuer " + ac.getIssuer(); }
}
