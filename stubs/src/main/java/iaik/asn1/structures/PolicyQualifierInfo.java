// Stand-in for the crypto library's iaik.asn1.structures.PolicyQualifierInfo: a CPS URI or UserNotice qualifier of a certificate policy (RFC 5280).
package iaik.asn1.structures;

import iaik.asn1.*;
import java.math.BigInteger;

public class PolicyQualifierInfo implements ASN1Type {
  public static final ObjectID cps = new ObjectID("1.3.6.1.5.5.7.2.1", "cps");
  public static final ObjectID unotice = new ObjectID("1.3.6.1.5.5.7.2.2", "unotice");

  private ObjectID qualifierId;
  private ASN1Object qualifier;
  private String cpsUri;
  private ASN1Object organization, explicitText;
  private int[] noticeNumbers;

  public PolicyQualifierInfo() { }

  public String getCPSuri() { return cpsUri; }
  /** The notice reference's organization (a DisplayText string object), null if absent. */
  public ASN1Object getOrganization() { return organization; }
  public int[] getNoticeNumbers() { return noticeNumbers; }
  /** The DisplayText string object, null if absent. */
  public ASN1Object getExplicitText() { return explicitText; }

  public void decode(ASN1Object obj) throws CodingException {
    qualifierId = (ObjectID) obj.getComponentAt(0);
    qualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    if (qualifier == null) return;
    if (qualifierId.equals(cps)) cpsUri = String.valueOf(qualifier.getValue());
    else if (qualifierId.equals(unotice)) {
      for (int i = 0; i < qualifier.countComponents(); i++) {
        ASN1Object c = qualifier.getComponentAt(i);
        if (!c.isA(ASN.SEQUENCE)) { explicitText = c; continue; }
        organization = c.getComponentAt(0);
        ASN1Object nums = c.getComponentAt(1);
        noticeNumbers = new int[nums.countComponents()];
        for (int j = 0; j < noticeNumbers.length; j++) noticeNumbers[j] = ((BigInteger) nums.getComponentAt(j).getValue()).intValue();
      }
    }
  }
  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(qualifierId);
    if (qualifier != null) s.addComponent(qualifier);
    return s;
  }
  public String toString() {
    if (cpsUri != null) return cpsUri;
    if (organization == null && explicitText == null) return qualifierId.getName();
    return (organization == null ? "" : organization.getValue() + " ") + (explicitText == null ? "" : explicitText.getValue());
  }
}
