// Stand-in for the crypto library's iaik.smime.ess.ContentIdentifier: the content-identifier attribute, an OCTET STRING (RFC 2634 2.7).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import java.util.Arrays;

public class ContentIdentifier extends ESSAttributeValue {
  public static final ObjectID oid = ObjectID.contentIdentifier;
  private byte[] value;

  public ContentIdentifier() { }
  public ContentIdentifier(byte[] value) { this.value = value; }
  public ContentIdentifier(ASN1Object obj) throws CodingException { decode(obj); }

  public byte[] getValue() { return value; }
  public ObjectID getAttributeType() { return oid; }
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) throw new CodingException("ContentIdentifier is no OCTET STRING");
    value = (byte[]) obj.getValue();
  }
  public ASN1Object toASN1Object() { return new OCTET_STRING(value); }
  public boolean equals(Object o) { return o instanceof ContentIdentifier && Arrays.equals(value, ((ContentIdentifier) o).value); }
  public int hashCode() { return Arrays.hashCode(value); }
  public String toString() {
    boolean printable = true;
    for (byte b : value) printable &= b >= 0x20 && b < 0x7f;
    return printable ? new String(value, java.nio.charset.StandardCharsets.US_ASCII) : new java.math.BigInteger(1, value).toString(16);
  }
}
