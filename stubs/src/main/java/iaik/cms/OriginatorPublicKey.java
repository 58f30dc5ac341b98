// Stand-in for the crypto library's iaik.cms.OriginatorPublicKey: OriginatorPublicKey ::= SEQUENCE { algorithm, publicKey BIT STRING } (a SubjectPublicKeyInfo).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.security.PublicKey;
import java.util.Arrays;

public class OriginatorPublicKey implements KeyIdentifier {
  private PublicKey publicKey;
  private final SecurityProvider provider;

  public OriginatorPublicKey(PublicKey publicKey) { this.publicKey = publicKey; this.provider = null; }
  public OriginatorPublicKey(ASN1Object obj, SecurityProvider provider) throws CodingException {
    this.provider = provider;
    decode(obj);
  }

  private SecurityProvider sp() { return provider != null ? provider : SecurityProvider.getSecurityProvider(); }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      publicKey = sp().getOriginatorPublicKey(obj);
    } catch (CMSException e) {
      throw new CodingException("Cannot decode originator public key: " + e.getMessage());
    }
  }

  public PublicKey getPublicKey() { return publicKey; }
  public int getKeyIdType() { return ORIGINATOR_PUBLIC_KEY; }
  public String getKeyIdTypeName() { return "OriginatorPublicKey"; }
  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(publicKey.getEncoded()); }

  public boolean equals(Object o) {
    return o instanceof OriginatorPublicKey && Arrays.equals(publicKey.getEncoded(), ((OriginatorPublicKey) o).publicKey.getEncoded());
  }
  public int hashCode() { return Arrays.hashCode(publicKey.getEncoded()); }
  public String toString() { return "OriginatorPublicKey: " + publicKey.getAlgorithm(); }
}
