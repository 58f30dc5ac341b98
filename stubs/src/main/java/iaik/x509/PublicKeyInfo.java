// Stand-in for the crypto library's iaik.x509.PublicKeyInfo: a public key with its SubjectPublicKeyInfo encoding, decoded through the JCA.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PublicKeyInfo implements PublicKey {
  protected PublicKey key;

  protected PublicKeyInfo(PublicKey key) { this.key = key; }
  public PublicKeyInfo(ASN1Object obj) throws InvalidKeyException { this(decode(DerCoder.encode(obj))); }

  public static PublicKey getPublicKey(ASN1Object obj) throws InvalidKeyException { return new PublicKeyInfo(obj); }

  static PublicKey decode(byte[] der) throws InvalidKeyException {
    try {
      String alg = SubjectPublicKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(der)).getAlgorithmId().getObjectId().getId();
      KeyFactory kf;
      try {
        kf = KeyFactory.getInstance(alg);
      } catch (java.security.NoSuchAlgorithmException e) {
        kf = KeyFactory.getInstance(alg, new org.bouncycastle.jce.provider.BouncyCastleProvider());
      }
      return kf.generatePublic(new X509EncodedKeySpec(der));
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot decode public key: " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }
  public String getAlgorithm() { return key.getAlgorithm(); }
  public String getFormat() { return "X.509"; }
  public byte[] getEncoded() { return key.getEncoded(); }
  public boolean equals(Object o) { return o instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded()); }
  public int hashCode() { return Arrays.hashCode(getEncoded()); }
  public String toString() { return key.toString(); }
}
