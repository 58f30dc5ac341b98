// Stand-in for the crypto library's iaik.asn1.UTCTime: an ASN.1 UTCTime (YYMMDDHHMMSSZ).
package iaik.asn1;

import java.util.Date;

public class UTCTime extends ASN1String {
  public UTCTime() { this(""); }
  public UTCTime(String value) { super(ASN.UTCTime, "US-ASCII", value); }
  public UTCTime(Date date) { this(DerCoder.formatTime(date, "yyMMddHHmmss")); }

  public Date getDate() { return DerCoder.parseTime(toString(), true); }
}
