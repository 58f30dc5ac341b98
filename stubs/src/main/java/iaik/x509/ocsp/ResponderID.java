// Stand-in for the crypto library's iaik.x509.ocsp.ResponderID: the responder of an OCSP response, by name or by key hash.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

public class ResponderID {
  private final org.bouncycastle.asn1.ocsp.ResponderID r;
  private Name name;
  private final byte[] keyHash;

  public ResponderID(iaik.asn1.ASN1Object obj) throws CodingException { this(org.bouncycastle.asn1.ocsp.ResponderID.getInstance(Der.bc(obj))); }

  ResponderID(org.bouncycastle.asn1.ocsp.ResponderID r) {
    this.r = r;
    // CHOICE { byName [1] Name, byKey [2] KeyHash }, explicitly tagged
    org.bouncycastle.asn1.ASN1TaggedObject choice = org.bouncycastle.asn1.ASN1TaggedObject.getInstance(r.toASN1Object());
    keyHash = choice.getTagNo() == 2 ? org.bouncycastle.asn1.ASN1OctetString.getInstance(choice, true).getOctets() : null;
    try {
      name = choice.getTagNo() == 1 ? new Name(Der.encode(org.bouncycastle.asn1.x509.X509Name.getInstance(choice, true))) : null;
    } catch (CodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The responder's name, null if it is named by key hash. */
  public Name getName() { return name; }
  /** The SHA-1 hash of the responder's key, null if it is named by name. */
  public byte[] getKeyHash() { return keyHash; }
  public iaik.asn1.ASN1Object toASN1Object() { return Der.iaik(r); }
  public String toString() { return name != null ? name.toString() : "keyHash " + new java.math.BigInteger(1, keyHash).toString(16); }
}
