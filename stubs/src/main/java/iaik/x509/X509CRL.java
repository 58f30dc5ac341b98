// Stand-in for the crypto library's iaik.x509.X509CRL: an X.509 CRL parsed by the JDK, with iaik.asn1 views of its issuer and extensions.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.IssuingDistributionPoint;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import javax.security.auth.x500.X500Principal;

public class X509CRL extends java.security.cert.X509CRL implements iaik.asn1.ASN1Type {
  private java.security.cert.X509CRL crl;

  public X509CRL(byte[] der) throws CRLException { parse(new ByteArrayInputStream(der)); }
  public X509CRL(InputStream in) throws CRLException, IOException { parse(in); }
  public X509CRL(ASN1Object obj) throws CRLException { parse(new ByteArrayInputStream(DerCoder.encode(obj))); }

  private void parse(InputStream in) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(in);
    } catch (CertificateException | NoSuchProviderException e) {
      throw new CRLException(e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      parse(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (CRLException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(getEncoded()); }
  public byte[] toByteArray() { return getEncoded(); }
  public void writeTo(OutputStream os) throws IOException { os.write(getEncoded()); }
  public byte[] getEncoded() {
    try {
      return crl.getEncoded();
    } catch (CRLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The entry for the given certificate if this CRL revokes it, else null. */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    X509CRLEntry e = crl.getRevokedCertificate(cert);
    return e == null ? null : new RevokedCertificate(e);
  }

  /** True if the issuing distribution point extension marks this CRL as indirect. */
  public boolean isIndirectCRL() throws CodingException {
    try {
      IssuingDistributionPoint idp = (IssuingDistributionPoint) getExtension(IssuingDistributionPoint.oid);
      return idp != null && idp.getIndirectCRL();
    } catch (X509ExtensionInitException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException { return X509Extensions.of(crl, oid); }

  public Principal getIssuerDN() { return X509Certificate.name(crl.getIssuerX500Principal()); }
  public X500Principal getIssuerX500Principal() { return crl.getIssuerX500Principal(); }
  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { crl.verify(key); }
  public void verify(PublicKey key, String provider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { crl.verify(key, provider); }
  public int getVersion() { return crl.getVersion(); }
  public Date getThisUpdate() { return crl.getThisUpdate(); }
  public Date getNextUpdate() { return crl.getNextUpdate(); }
  public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate c) { return crl.getRevokedCertificate(c); }
  public X509CRLEntry getRevokedCertificate(BigInteger serial) { return crl.getRevokedCertificate(serial); }
  public Set<? extends X509CRLEntry> getRevokedCertificates() { return crl.getRevokedCertificates(); }
  public byte[] getTBSCertList() throws CRLException { return crl.getTBSCertList(); }
  public byte[] getSignature() { return crl.getSignature(); }
  public String getSigAlgName() { return crl.getSigAlgName(); }
  public String getSigAlgOID() { return crl.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return crl.getSigAlgParams(); }
  public boolean isRevoked(java.security.cert.Certificate c) { return crl.isRevoked(c); }
  public boolean hasUnsupportedCriticalExtension() { return crl.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return crl.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return crl.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return crl.getExtensionValue(oid); }
  public String toString() { return crl.toString(); }
}
