// Stand-in for the crypto library's iaik.x509.extensions.CertificatePolicies: the CertificatePolicies extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class CertificatePolicies extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");
  private PolicyInformation[] policies = new PolicyInformation[0];

  public CertificatePolicies() { }

  public ObjectID getObjectID() { return oid; }
  public PolicyInformation[] getPolicyInformation() { return policies; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      policies = new PolicyInformation[obj.countComponents()];
      for (int i = 0; i < policies.length; i++) policies[i] = new PolicyInformation(obj.getComponentAt(i));
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE s = new SEQUENCE();
    for (PolicyInformation p : policies) s.addComponent(p.toASN1Object());
    return s;
  }

  public String toString() { return java.util.Arrays.toString(policies); }
}
