// Stand-in for the crypto library's iaik.x509.V3Extension: base of the X.509 v3 extensions, coded through the iaik.asn1 model.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {
  protected boolean critical;

  public abstract ObjectID getObjectID();
  public abstract void init(ASN1Object obj) throws X509ExtensionException;
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() { return critical; }
  public void setCritical(boolean critical) { this.critical = critical; }
  public String getName() { return getObjectID().getName(); }
  public int hashCode() { return getObjectID().hashCode(); }
  public String toString() { return getName() + (critical ? " (critical)" : ""); }
}
