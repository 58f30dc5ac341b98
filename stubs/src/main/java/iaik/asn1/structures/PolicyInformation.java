// Stand-in for the crypto library's iaik.asn1.structures.PolicyInformation: PolicyInformation ::= SEQUENCE { policyIdentifier, policyQualifiers OPTIONAL }.
package iaik.asn1.structures;

import iaik.asn1.*;

public class PolicyInformation implements ASN1Type {
  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] qualifiers;

  public PolicyInformation() { }
  public PolicyInformation(ASN1Object obj) throws CodingException { decode(obj); }

  public ObjectID getPolicyIdentifier() { return policyIdentifier; }
  public PolicyQualifierInfo[] getPolicyQualifiers() { return qualifiers; }

  public void decode(ASN1Object obj) throws CodingException {
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    qualifiers = obj.countComponents() > 1
        ? (PolicyQualifierInfo[]) ASN.parseSequenceOf(obj.getComponentAt(1), PolicyQualifierInfo.class) : null;
  }
  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(policyIdentifier);
    if (qualifiers != null && qualifiers.length > 0) {
      SEQUENCE q = new SEQUENCE();
      for (PolicyQualifierInfo qualifier : qualifiers) q.addComponent(qualifier.toASN1Object());
      s.addComponent(q);
    }
    return s;
  }
  public String toString() { return policyIdentifier.getNameAndID(); }
}
