// Stand-in for the crypto library's iaik.smime.attributes.SignatureTimeStampToken: the signature-time-stamp attribute (RFC 3126/5126), its value a TimeStampToken ContentInfo.
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class SignatureTimeStampToken extends AttributeValue {
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.14", "signatureTimeStampToken");
  private ASN1Object token;

  public SignatureTimeStampToken() { }
  public SignatureTimeStampToken(ASN1Object token) { this.token = token; }

  public ObjectID getAttributeType() { return oid; }
  public void decode(ASN1Object obj) throws CodingException { token = obj; }
  public ASN1Object toASN1Object() { return token; }
  public String toString() { return "SignatureTimeStampToken"; }
}
