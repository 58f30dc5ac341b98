// Stand-in for the crypto library's iaik.cms.CMSObjectID: an ObjectID that keeps the exact encoding it was read from.
package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

public class CMSObjectID extends ObjectID {
  private byte[] encoded;

  public CMSObjectID(ObjectID oid, byte[] encoded) {
    super(oid.getID());
    this.encoded = encoded;
  }

  public byte[] getEncoded() { return encoded != null ? encoded : DerCoder.encode(this); }
  public void clearEncoded() { encoded = null; }
}
