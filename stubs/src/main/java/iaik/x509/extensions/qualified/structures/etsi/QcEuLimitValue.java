// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue: the ETSI QcLimitValue statement (MonetaryValue).
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.*;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;
import java.math.BigDecimal;
import java.math.BigInteger;

public class QcEuLimitValue extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.2", "QcEuLimitValue");
  private ASN1Object currency;
  private BigInteger amount, exponent;

  public ObjectID getStatementID() { return statementID; }
  /** The currency: its alphabetic code, or the numeric code as text. */
  public String getCurrency() { return String.valueOf(currency.getValue()); }
  /** amount * 10^exponent. */
  public BigDecimal getValue() { return new BigDecimal(amount).scaleByPowerOfTen(exponent.intValue()); }

  public void decode(ASN1Object obj) throws CodingException {
    currency = obj.getComponentAt(0);
    amount = (BigInteger) obj.getComponentAt(1).getValue();
    exponent = (BigInteger) obj.getComponentAt(2).getValue();
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(currency);
    s.addComponent(new INTEGER(amount));
    s.addComponent(new INTEGER(exponent));
    return s;
  }

  public String toString() { return getValue() + " " + getCurrency(); }
}
