// Stand-in for the crypto library's iaik.asn1.structures.ChoiceOfTime: Time ::= CHOICE { UTCTime, GeneralizedTime }.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChoiceOfTime implements ASN1Type {
  private Date date;
  private ASN encodingType;
  private ASN1Object encoded;

  public ChoiceOfTime() { this(new Date()); }
  /** UTCTime for the years 1950-2049, GeneralizedTime otherwise (RFC 5280). */
  public ChoiceOfTime(Date date) {
    this.date = date;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int y = c.get(Calendar.YEAR);
    encodingType = y >= 1950 && y < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
  }
  public ChoiceOfTime(Date date, ASN encodingType) { this.date = date; this.encodingType = encodingType; }
  public ChoiceOfTime(ASN1Object obj) throws CodingException { decode(obj); }

  public Date getDate() { return date; }
  public void setEncodingType(ASN type) { encodingType = type; encoded = null; }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      if (obj instanceof UTCTime) date = ((UTCTime) obj).getDate();
      else if (obj instanceof GeneralizedTime) date = ((GeneralizedTime) obj).getDate();
      else throw new CodingException("Time expected, found " + obj.getAsnType());
    } catch (IllegalArgumentException e) {
      throw new CodingException(e.getMessage());
    }
    encodingType = obj.getAsnType();
    encoded = obj;
  }
  public ASN1Object toASN1Object() {
    if (encoded != null) return encoded;
    return ASN.UTCTime.equals(encodingType) ? new UTCTime(date) : new GeneralizedTime(date);
  }
  public boolean equals(Object o) { return o instanceof ChoiceOfTime && date.equals(((ChoiceOfTime) o).date); }
  public int hashCode() { return date.hashCode(); }
  public String toString() { return String.valueOf(date); }
}
