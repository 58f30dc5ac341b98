// Stand-in for the crypto library's iaik.x509.extensions.AuthorityKeyIdentifier: the AuthorityKeyIdentifier extension.
package iaik.x509.extensions;

import iaik.asn1.*;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class AuthorityKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");
  private byte[] keyIdentifier;
  private GeneralNames issuer;
  private BigInteger serial;

  public AuthorityKeyIdentifier() { }

  public ObjectID getObjectID() { return oid; }
  public byte[] getKeyIdentifier() { return keyIdentifier; }
  public GeneralNames getAuthorityCertIssuer() { return issuer; }
  public BigInteger getAuthorityCertSerialNumber() { return serial; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        int tag = c.getAsnType().getTag();
        if (tag == 0) keyIdentifier = (byte[]) c.forceImplicitlyTagged(ASN.OCTET_STRING).getValue();
        else if (tag == 1) issuer = new GeneralNames(c.forceImplicitlyTagged(ASN.SEQUENCE));
        else if (tag == 2) serial = (BigInteger) c.forceImplicitlyTagged(ASN.INTEGER).getValue();
      }
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      SEQUENCE s = new SEQUENCE();
      if (keyIdentifier != null) s.addComponent(new CON_SPEC(0, new OCTET_STRING(keyIdentifier), true));
      if (issuer != null) s.addComponent(new CON_SPEC(1, issuer.toASN1Object(), true));
      if (serial != null) s.addComponent(new CON_SPEC(2, new INTEGER(serial), true));
      return s;
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public String toString() {
    return (keyIdentifier == null ? "" : "keyIdentifier: " + new BigInteger(1, keyIdentifier).toString(16))
        + (issuer == null ? "" : " issuer: " + issuer) + (serial == null ? "" : " serial: " + serial);
  }
}
