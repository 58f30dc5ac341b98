// Stand-in for the crypto library's iaik.cms.attributes.CMSContentType: the content-type attribute (RFC 5652 11.1).
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class CMSContentType extends AttributeValue {
  public static final ObjectID oid = ObjectID.contentType;
  private ObjectID contentType;

  public CMSContentType() { }
  public CMSContentType(ObjectID contentType) { this.contentType = contentType; }
  public CMSContentType(ASN1Object obj) throws CodingException { decode(obj); }

  public ObjectID get() { return contentType; }
  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof ObjectID)) throw new CodingException("Content type is no OBJECT IDENTIFIER");
    contentType = (ObjectID) obj;
  }
  public ASN1Object toASN1Object() { return contentType; }
  public String toString() { return contentType == null ? "" : contentType.getName(); }
}
