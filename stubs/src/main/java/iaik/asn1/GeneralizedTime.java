// Stand-in for the crypto library's iaik.asn1.GeneralizedTime: an ASN.1 GeneralizedTime (YYYYMMDDHHMMSS[.f]Z).
package iaik.asn1;

import java.util.Date;

public class GeneralizedTime extends ASN1String {
  public GeneralizedTime() { this(""); }
  public GeneralizedTime(String value) { super(ASN.GeneralizedTime, "US-ASCII", value); }
  public GeneralizedTime(Date date) { this(DerCoder.formatTime(date, "yyyyMMddHHmmss")); }

  public Date getDate() { return DerCoder.parseTime(toString(), false); }
}
