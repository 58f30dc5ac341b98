// Stand-in for the crypto library's iaik.x509.extensions.PolicyConstraints: the PolicyConstraints extension.
package iaik.x509.extensions;

import iaik.asn1.*;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class PolicyConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");
  private int requireExplicitPolicy = -1, inhibitPolicyMapping = -1;

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        int v = ((BigInteger) c.forceImplicitlyTagged(ASN.INTEGER).getValue()).intValue();
        if (c.getAsnType().getTag() == 0) requireExplicitPolicy = v; else inhibitPolicyMapping = v;
      }
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    if (requireExplicitPolicy >= 0) s.addComponent(new CON_SPEC(0, new INTEGER(requireExplicitPolicy), true));
    if (inhibitPolicyMapping >= 0) s.addComponent(new CON_SPEC(1, new INTEGER(inhibitPolicyMapping), true));
    return s;
  }
}
