// Stand-in for the crypto library's iaik.x509.RevokedCertificate: one entry of a CRL (the JDK's entry), with iaik.x509 extensions.
package iaik.x509;

import iaik.asn1.ObjectID;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class RevokedCertificate extends X509CRLEntry {
  private final X509CRLEntry entry;

  public RevokedCertificate(X509CRLEntry entry) { this.entry = entry; }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException { return X509Extensions.of(entry, oid); }
  public byte[] getEncoded() throws CRLException { return entry.getEncoded(); }
  public BigInteger getSerialNumber() { return entry.getSerialNumber(); }
  public Date getRevocationDate() { return entry.getRevocationDate(); }
  public boolean hasExtensions() { return entry.hasExtensions(); }
  public boolean hasUnsupportedCriticalExtension() { return entry.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return entry.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return entry.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return entry.getExtensionValue(oid); }
  public String toString() { return entry.toString(); }
}
