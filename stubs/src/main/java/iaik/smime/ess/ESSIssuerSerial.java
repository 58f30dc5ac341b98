// Stand-in for the crypto library's iaik.smime.ess.ESSIssuerSerial: IssuerSerial ::= SEQUENCE { issuer GeneralNames, serialNumber INTEGER } (RFC 2634 5.4.1).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ESSIssuerSerial {
  private GeneralNames issuer;
  private BigInteger serialNumber;

  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) { this.issuer = issuer; this.serialNumber = serialNumber; }
  public ESSIssuerSerial(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE) || obj.countComponents() < 2) throw new CodingException("IssuerSerial must be a SEQUENCE");
    issuer = new GeneralNames(obj.getComponentAt(0));
    serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
  }
  public ESSIssuerSerial(Certificate cert) throws CertificateException {
    if (!(cert instanceof X509Certificate)) throw new CertificateException("IssuerSerial needs an X.509 certificate");
    X509Certificate x = (X509Certificate) cert;
    try {
      issuer = new GeneralNames(new GeneralName(GeneralName.directoryName, new Name(x.getIssuerX500Principal().getEncoded())));
    } catch (CodingException e) {
      throw new CertificateException("Cannot read issuer: " + e.getMessage());
    }
    serialNumber = x.getSerialNumber();
  }

  public GeneralNames getIssuer() { return issuer; }
  public BigInteger getSerialNumber() { return serialNumber; }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    try {
      seq.addComponent(issuer.toASN1Object());
    } catch (CodingException e) {
      throw new ESSRuntimeException("Cannot encode issuer: " + e.getMessage());
    }
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof ESSIssuerSerial && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((ESSIssuerSerial) o).toASN1Object()));
  }
  public int hashCode() { return serialNumber.hashCode(); }
  public String toString() { return "issuer: " + issuer + ", serialNumber: " + serialNumber; }
}
