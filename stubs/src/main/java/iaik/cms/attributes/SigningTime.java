// Stand-in for the crypto library's iaik.cms.attributes.SigningTime: the signing-time attribute (RFC 5652 11.3), UTCTime up to 2049.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;
import java.util.Date;

public class SigningTime extends AttributeValue {
  public static final ObjectID oid = ObjectID.signingTime;
  private ChoiceOfTime time;

  public SigningTime() { time = new ChoiceOfTime(); }
  public SigningTime(Date date) { time = new ChoiceOfTime(date); }
  public SigningTime(ChoiceOfTime time) { this.time = time; }
  public SigningTime(ASN1Object obj) throws CodingException { decode(obj); }

  public Date get() { return time.getDate(); }
  public ChoiceOfTime getChoiceOfTime() { return time; }
  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException { time = new ChoiceOfTime(obj); }
  public ASN1Object toASN1Object() { return time.toASN1Object(); }
  public String toString() { return String.valueOf(get()); }
}
