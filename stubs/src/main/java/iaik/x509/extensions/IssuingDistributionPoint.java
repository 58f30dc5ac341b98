// Stand-in for the crypto library's iaik.x509.extensions.IssuingDistributionPoint: the IssuingDistributionPoint CRL extension.
package iaik.x509.extensions;

import iaik.asn1.*;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.RDN;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class IssuingDistributionPoint extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");
  private ASN1Type dpName;
  private boolean userCerts, caCerts, indirect, attributeCerts;
  private int reasons = -1;

  public ObjectID getObjectID() { return oid; }
  /** The distribution point name: GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer), null if absent. */
  public ASN1Type getDistributionPointName() { return dpName; }
  public boolean getOnlyContainsUserCerts() { return userCerts; }
  public boolean getOnlyContainsCaCerts() { return caCerts; }
  public boolean getOnlyContainsAttributeCerts() { return attributeCerts; }
  public boolean getIndirectCRL() { return indirect; }
  /** The onlySomeReasons flags (bit i = 1 << i), -1 if absent. */
  public int getReasonFlags() { return reasons; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        switch (c.getAsnType().getTag()) {
          case 0:
            CON_SPEC n = (CON_SPEC) c.getValue();
            dpName = n.getAsnType().getTag() == 0 ? new GeneralNames(n.forceImplicitlyTagged(ASN.SEQUENCE))
                : new RDN(n.forceImplicitlyTagged(ASN.SET));
            break;
          case 3:
            KeyUsage bits = new KeyUsage();
            bits.init(c.forceImplicitlyTagged(ASN.BIT_STRING));
            reasons = bits.get();
            break;
          default:
            boolean v = (Boolean) c.forceImplicitlyTagged(ASN.BOOLEAN).getValue();
            int t = c.getAsnType().getTag();
            if (t == 1) userCerts = v; else if (t == 2) caCerts = v; else if (t == 4) indirect = v; else if (t == 5) attributeCerts = v;
        }
      }
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      SEQUENCE s = new SEQUENCE();
      if (dpName != null) s.addComponent(new CON_SPEC(0, new CON_SPEC(dpName instanceof GeneralNames ? 0 : 1, dpName.toASN1Object(), true)));
      boolean[] flags = { userCerts, caCerts, false, indirect, attributeCerts };
      for (int t = 1; t <= 5; t++) {
        if (t == 3 && reasons >= 0) s.addComponent(new CON_SPEC(3, new iaik.x509.extensions.KeyUsage(reasons).toASN1Object(), true));
        else if (t != 3 && flags[t - 1]) s.addComponent(new CON_SPEC(t, new BOOLEAN(true), true));
      }
      return s;
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }
}
