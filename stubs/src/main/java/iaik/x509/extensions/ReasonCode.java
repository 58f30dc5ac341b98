// Stand-in for the crypto library's iaik.x509.extensions.ReasonCode: the ReasonCode CRL entry extension (ENUMERATED).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class ReasonCode extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");
  public static final int unspecified = 0, keyCompromise = 1, cACompromise = 2, affiliationChanged = 3,
      superseded = 4, cessationOfOperation = 5, certificateHold = 6, removeFromCRL = 8, privilegeWithdrawn = 9,
      aACompromise = 10;
  private int reason;

  public ReasonCode() { }

  public ObjectID getObjectID() { return oid; }
  public int getReasonCode() { return reason; }
  public void init(ASN1Object obj) { reason = ((Number) obj.getValue()).intValue(); }
  public ASN1Object toASN1Object() { return new ENUMERATED(reason); }
  public String toString() { return String.valueOf(reason); }
}
