// Stand-in for the crypto library's iaik.x509.extensions.HoldInstructionCode: the HoldInstructionCode CRL entry extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class HoldInstructionCode extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.23", "HoldInstructionCode");
  private ObjectID code;

  public HoldInstructionCode() { }

  public ObjectID getObjectID() { return oid; }
  public ObjectID getHoldInstructionCode() { return code; }
  public void init(ASN1Object obj) { code = (ObjectID) obj; }
  public ASN1Object toASN1Object() { return code; }
  public String toString() { return String.valueOf(code); }
}
