// Stand-in for the crypto library's iaik.asn1.structures.DistributionPoint: a CRL distribution point (RFC 5280); loads the CRL from its URIs.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DistributionPoint implements ASN1Type {
  private ASN1Type distributionPointName;
  private int reasonFlags = -1;
  private GeneralNames crlIssuer;

  public DistributionPoint() { }
  public DistributionPoint(String[] uris) {
    GeneralNames n = new GeneralNames();
    for (String u : uris) n.addName(new GeneralName(GeneralName.uniformResourceIdentifier, u));
    distributionPointName = n;
  }
  public DistributionPoint(ASN1Object obj) throws CodingException { decode(obj); }

  /** GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer); null if absent. */
  public ASN1Type getDistributionPointName() { return distributionPointName; }
  public void setDistributionPointName(ASN1Type name) { distributionPointName = name; }
  /** The reason bits (bit 0 = first named bit, as the leftmost bit of the first byte), -1 if absent. */
  public int getReasonFlags() { return reasonFlags; }
  public GeneralNames getCrlIssuer() { return crlIssuer; }

  public String[] getDistributionPointNameURIs() {
    List<String> l = new ArrayList<String>();
    if (distributionPointName instanceof GeneralNames)
      for (Enumeration e = ((GeneralNames) distributionPointName).getNames(); e.hasMoreElements(); ) {
        GeneralName n = (GeneralName) e.nextElement();
        if (n.getType() == GeneralName.uniformResourceIdentifier) l.add((String) n.getName());
      }
    return l.toArray(new String[0]);
  }

  public boolean containsUriDpName() { return getDistributionPointNameURIs().length > 0; }

  /** Downloads the CRL from the first URI that answers. */
  public iaik.x509.X509CRL loadCrl() throws java.security.cert.CRLException, java.io.IOException {
    java.io.IOException last = new java.io.IOException("No URI in distribution point");
    for (String u : getDistributionPointNameURIs()) {
      try (InputStream in = new URL(u).openStream()) {
        return new iaik.x509.X509CRL(in);
      } catch (java.io.IOException e) {
        last = e;
      }
    }
    throw last;
  }

  public void decode(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
      switch (cs.getAsnType().getTag()) {
        case 0:
          CON_SPEC name = (CON_SPEC) cs.getValue();
          if (name.getAsnType().getTag() == 0) distributionPointName = new GeneralNames(name.forceImplicitlyTagged(ASN.SEQUENCE));
          else distributionPointName = new RDN(name.forceImplicitlyTagged(ASN.SET));
          break;
        case 1:
          byte[] b = (byte[]) cs.forceImplicitlyTagged(ASN.BIT_STRING).getValue();
          reasonFlags = 0;
          for (int j = 0; j < Math.min(b.length, 4); j++) reasonFlags |= (Integer.reverse(b[j] & 0xff) >>> 24) << (8 * j);
          break;
        default: crlIssuer = new GeneralNames(cs.forceImplicitlyTagged(ASN.SEQUENCE));
      }
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    if (distributionPointName != null)
      s.addComponent(new CON_SPEC(0, new CON_SPEC(distributionPointName instanceof RDN ? 1 : 0, distributionPointName.toASN1Object(), true)));
    if (reasonFlags != -1) {
      boolean[] bits = new boolean[32];
      for (int j = 0; j < 32; j++) bits[j] = (reasonFlags & (1 << j)) != 0;
      s.addComponent(new CON_SPEC(1, new BIT_STRING(bits), true));
    }
    if (crlIssuer != null) s.addComponent(new CON_SPEC(2, crlIssuer.toASN1Object(), true));
    return s;
  }

  public String toString() { return java.util.Arrays.toString(getDistributionPointNameURIs()); }
}
