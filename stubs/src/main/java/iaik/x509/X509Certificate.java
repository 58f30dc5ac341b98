// Stand-in for the crypto library's iaik.x509.X509Certificate: an X.509 certificate parsed by the JDK, with iaik.asn1 views of its names and extensions.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Sequence;

public class X509Certificate extends java.security.cert.X509Certificate implements iaik.asn1.ASN1Type {
  private java.security.cert.X509Certificate cert;

  public X509Certificate() { }
  public X509Certificate(byte[] der) throws CertificateException { parse(new ByteArrayInputStream(der)); }
  /** Reads one DER encoded certificate from the stream (EOFException at its end). */
  public X509Certificate(InputStream in) throws CertificateException, IOException { parse(new ByteArrayInputStream(readDer(in))); }

  private void parse(InputStream in) throws CertificateException {
    try {
      cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
    } catch (NoSuchProviderException e) {
      throw new CertificateException(e);
    }
  }

  /**
   * This stub reads only one definite-length DER certificate; the library's stream constructor
   * also accepts PEM (Base64) encoded certificates.
   */
  static byte[] readDer(InputStream in) throws IOException {
    int tag = in.read();
    if (tag < 0) throw new java.io.EOFException("End of stream");
    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
    bo.write(tag);
    int lb = in.read(), len = lb;
    bo.write(lb);
    if (lb == 0x80 || lb < 0) throw new IOException("Definite length DER expected");
    if (lb > 0x80) {
      len = 0;
      for (int i = 0; i < (lb & 0x7f); i++) { int b = in.read(); bo.write(b); len = len << 8 | b; }
    }
    byte[] body = in.readNBytes(len);
    if (body.length < len) throw new java.io.EOFException("Truncated certificate");
    bo.write(body);
    return bo.toByteArray();
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      parse(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (CertificateException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(der()); }
  public byte[] toByteArray() { return der(); }
  public void writeTo(OutputStream os) throws IOException { os.write(der()); }

  public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }

  private byte[] der() {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(der());
  }
  public byte[] getFingerprintSHA() {
    try {
      return getFingerprint("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public Principal getSubjectDN() { return name(cert.getSubjectX500Principal()); }
  public Principal getIssuerDN() { return name(cert.getIssuerX500Principal()); }
  static Name name(X500Principal p) {
    try {
      return new Name(p.getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }
  public X500Principal getSubjectX500Principal() { return cert.getSubjectX500Principal(); }
  public X500Principal getIssuerX500Principal() { return cert.getIssuerX500Principal(); }

  public AlgorithmID getSignatureAlgorithm() {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Sequence.fromByteArray(der()));
      return new AlgorithmID(DerCoder.decode(seq.getObjectAt(1).getDERObject().getEncoded()));
    } catch (IOException | CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The extension with the given id as its iaik.x509 class (null if absent). */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException { return X509Extensions.of(cert, oid); }


  /** Verifies the signature with the certificate's own key (self-signed certificates). */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(cert.getPublicKey());
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
  public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(d); }
  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
  public byte[] getSignature() { return cert.getSignature(); }
  public String getSigAlgName() { return cert.getSigAlgName(); }
  public String getSigAlgOID() { return cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
  public List<String> getExtendedKeyUsage() throws CertificateParsingException { return cert.getExtendedKeyUsage(); }
  public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException { return cert.getSubjectAlternativeNames(); }
  public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException { return cert.getIssuerAlternativeNames(); }
  public int getBasicConstraints() { return cert.getBasicConstraints(); }
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key); }
  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key, provider); }
  public void verify(PublicKey key, Provider provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { cert.verify(key, provider); }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
  public String toString() { return cert == null ? "X509Certificate (empty)" : cert.toString(); }
  /**
   * detailed is ignored in this stub; in the library, true asks for a fuller listing of the
   * certificate's contents.
   */
  public String toString(boolean detailed) { return toString(); }
}
