// Stand-in for the crypto library's iaik.asn1.structures.AttributeValue: base of typed attribute values.
package iaik.asn1.structures;

import iaik.asn1.*;

public abstract class AttributeValue implements ASN1Type {
  public abstract ObjectID getAttributeType();

  public byte[] getEncoded() throws CodingException { return DerCoder.encode(toASN1Object()); }

  public boolean multipleAllowed() { return true; }

  public String getName() { return getAttributeType().getName(); }

  public boolean equals(Object o) {
    if (!(o instanceof AttributeValue)) return false;
    try {
      return java.util.Arrays.equals(getEncoded(), ((AttributeValue) o).getEncoded());
    } catch (CodingException e) {
      return false;
    }
  }
  public int hashCode() { return getAttributeType().hashCode(); }
}
