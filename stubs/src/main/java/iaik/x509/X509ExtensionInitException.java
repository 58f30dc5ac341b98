// Stand-in for the crypto library's iaik.x509.X509ExtensionInitException: an extension found in a certificate/CRL could not be parsed.
package iaik.x509;

import iaik.asn1.ObjectID;

public class X509ExtensionInitException extends X509ExtensionException {
  private final ObjectID oid;
  private final boolean critical;

  public X509ExtensionInitException(String msg) { this(null, msg, false); }
  public X509ExtensionInitException(ObjectID oid, String msg, boolean critical) {
    super(msg);
    this.oid = oid;
    this.critical = critical;
  }

  public ObjectID getObjectID() { return oid; }
  public boolean isCriticalExtension() { return critical; }
}
