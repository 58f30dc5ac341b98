// Stand-in for the crypto library's iaik.cms.IssuerAndSerialNumber: SEQUENCE { issuer Name, serialNumber INTEGER }.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.util.Arrays;

public class IssuerAndSerialNumber implements CertificateIdentifier {
  private Name issuer;
  private BigInteger serialNumber;

  public IssuerAndSerialNumber() { }
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException { decode(obj); }
  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) { this.issuer = issuer; this.serialNumber = serialNumber; }
  public IssuerAndSerialNumber(X509Certificate cert) {
    try {
      issuer = new Name(cert.getIssuerX500Principal().getEncoded());
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot read issuer: " + e.getMessage());
    }
    serialNumber = cert.getSerialNumber();
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2) throw new CodingException("Invalid IssuerAndSerialNumber");
    issuer = new Name(obj.getComponentAt(0));
    serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
  }

  public Name getIssuer() { return issuer; }
  public BigInteger getSerialNumber() { return serialNumber; }
  public int getKeyIdType() { return ISSUER_AND_SERIALNUMBER; }
  public String getKeyIdTypeName() { return "IssuerAndSerialNumber"; }

  private byte[] issuerDer() { return DerCoder.encode(issuer.toASN1Object()); }

  public boolean isIssuerAndSerialNumberOf(X509Certificate cert) { return identifiesCert(cert); }
  public boolean identifiesCert(X509Certificate cert) {
    return cert != null && serialNumber.equals(cert.getSerialNumber())
        && Arrays.equals(issuerDer(), cert.getIssuerX500Principal().getEncoded());
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public boolean equals(Object o) {
    if (!(o instanceof IssuerAndSerialNumber)) return false;
    IssuerAndSerialNumber other = (IssuerAndSerialNumber) o;
    return serialNumber.equals(other.serialNumber) && Arrays.equals(issuerDer(), other.issuerDer());
  }
  public int hashCode() { return serialNumber.hashCode(); }
  public String toString() { return "issuer: " + issuer + ", serialNumber: " + serialNumber.toString(16); }
}
