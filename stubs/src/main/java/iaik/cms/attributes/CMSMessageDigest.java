// Stand-in for the crypto library's iaik.cms.attributes.CMSMessageDigest: the message-digest attribute (RFC 5652 11.2).
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class CMSMessageDigest extends AttributeValue {
  public static final ObjectID oid = ObjectID.messageDigest;
  private byte[] digest;

  public CMSMessageDigest() { }
  public CMSMessageDigest(byte[] digest) { this.digest = digest; }
  public CMSMessageDigest(ASN1Object obj) throws CodingException { decode(obj); }

  public byte[] getDigest() { return digest; }
  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) throw new CodingException("Message digest is no OCTET STRING");
    digest = (byte[]) obj.getValue();
  }
  public ASN1Object toASN1Object() { return new OCTET_STRING(digest); }
  public String toString() { return new java.math.BigInteger(1, digest).toString(16); }
}
