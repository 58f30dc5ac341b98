// Stand-in for the crypto library's iaik.x509.X509Extensions: the Extensions of a certificate/CRL and the registry of extension classes.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.*;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import java.io.IOException;
import java.util.Set;
import org.bouncycastle.asn1.ASN1OctetString;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class X509Extensions {
  private static final Map<ObjectID, Class<? extends V3Extension>> registered = new HashMap<>();
  protected final Map<ObjectID, V3Extension> extensions = new LinkedHashMap<>();

  static {
    Class<?>[] known = { AuthorityInfoAccess.class, AuthorityKeyIdentifier.class, BasicConstraints.class,
        CRLDistributionPoints.class, CRLNumber.class, CertificatePolicies.class, DeltaCRLIndicator.class,
        ExtendedKeyUsage.class, HoldInstructionCode.class, InvalidityDate.class, IssuingDistributionPoint.class,
        KeyUsage.class, PolicyConstraints.class, ReasonCode.class, SubjectAltName.class,
        SubjectDirectoryAttributes.class, SubjectKeyIdentifier.class, NetscapeCertType.class, QCStatements.class,
        SMIMECapabilities.class, AcceptableResponses.class };
    for (Class<?> c : known) {
      try {
        register((ObjectID) c.getField("oid").get(null), c.asSubclass(V3Extension.class));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public X509Extensions() { }
  public X509Extensions(ASN1Object obj) throws X509ExtensionException { decode(obj); }

  public static void register(ObjectID oid, Class<? extends V3Extension> cls) {
    synchronized (registered) { registered.put(oid, cls); }
  }

  /** A new, empty extension object of the class registered for oid (null if none is). */
  public static V3Extension create(ObjectID oid) throws InstantiationException {
    Class<? extends V3Extension> c;
    synchronized (registered) { c = registered.get(oid); }
    if (c == null) return null;
    try {
      return c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException(c + ": " + e);
    }
  }

  /** The extension with the given id, critical flag and DER encoded value (extnValue's contents). */
  public static V3Extension create(ObjectID oid, boolean critical, byte[] value) throws X509ExtensionInitException {
    try {
      V3Extension ext = create(oid);
      if (ext == null) ext = new Unknown(oid);
      ext.setCritical(critical);
      ext.init(DerCoder.decode(value));
      return ext;
    } catch (Exception e) {
      throw new X509ExtensionInitException(oid, "Cannot parse extension " + oid.getID() + ": " + e.getMessage(), critical);
    }
  }

  /** The extension with the given id of a JDK certificate/CRL/CRL entry, as its iaik.x509 class (null if absent). */
  public static V3Extension of(java.security.cert.X509Extension holder, ObjectID oid) throws X509ExtensionInitException {
    byte[] v = holder.getExtensionValue(oid.getID());
    if (v == null) return null;
    Set<String> crit = holder.getCriticalExtensionOIDs();
    boolean critical = crit != null && crit.contains(oid.getID());
    try {
      v = ASN1OctetString.getInstance(ASN1OctetString.fromByteArray(v)).getOctets();
    } catch (IOException e) {
      throw new X509ExtensionInitException(oid, e.getMessage(), critical);
    }
    return X509Extensions.create(oid, critical, v);
  }

  public void decode(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object e = obj.getComponentAt(i);
        ObjectID oid = (ObjectID) e.getComponentAt(0);
        boolean critical = e.countComponents() == 3 && (Boolean) e.getComponentAt(1).getValue();
        byte[] value = (byte[]) e.getComponentAt(e.countComponents() - 1).getValue();
        addExtension(create(oid, critical, value));
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Bad extensions: " + e.getMessage());
    }
  }

  public boolean addExtension(V3Extension e) { return extensions.put(e.getObjectID(), e) == null; }
  public V3Extension getExtension(ObjectID oid) { return extensions.get(oid); }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    for (V3Extension e : extensions.values()) {
      SEQUENCE s = new SEQUENCE();
      s.addComponent(e.getObjectID());
      if (e.isCritical()) s.addComponent(new BOOLEAN(true));
      s.addComponent(new OCTET_STRING(DerCoder.encode(e.toASN1Object())));
      seq.addComponent(s);
    }
    return seq;
  }

  /** An extension of a type with no registered class: kept as its value. */
  static final class Unknown extends V3Extension {
    private final ObjectID oid;
    private ASN1Object value;

    Unknown(ObjectID oid) { this.oid = oid; }
    public ObjectID getObjectID() { return oid; }
    public void init(ASN1Object obj) { value = obj; }
    public ASN1Object toASN1Object() { return value; }
  }
}
