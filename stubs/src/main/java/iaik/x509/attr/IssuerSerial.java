// Stand-in for the crypto library's iaik.x509.attr.IssuerSerial: IssuerSerial (issuer GeneralNames and serial number).
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import java.math.BigInteger;

public class IssuerSerial {
  private GeneralNames issuer;
  private BigInteger serial;

  public IssuerSerial(ASN1Object obj) throws CodingException {
    issuer = new GeneralNames(obj.getComponentAt(0));
    serial = (BigInteger) obj.getComponentAt(1).getValue();
  }

  public GeneralNames getIssuer() { return issuer; }
  public BigInteger getSerialNumber() { return serial; }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(issuer.toASN1Object());
    s.addComponent(new INTEGER(serial));
    return s;
  }

  public String toString() { return issuer + ", serial " + serial; }
}
