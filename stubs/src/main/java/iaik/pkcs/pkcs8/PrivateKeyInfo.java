// Stand-in for the crypto library's iaik.pkcs.pkcs8.PrivateKeyInfo: a private key with its PKCS#8 encoding, decoded through the JCA.
package iaik.pkcs.pkcs8;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyInfo implements PrivateKey {
  protected final PrivateKey key;

  protected PrivateKeyInfo(PrivateKey key) { this.key = key; }

  public static PrivateKey getPrivateKey(byte[] der) throws InvalidKeyException {
    try {
      String alg = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(der))
          .getAlgorithmId().getObjectId().getId();
      // Gives a plain PrivateKeyInfo wrapper, not the library's algorithm-specific key class such
      // as RSAPrivateKey.
      return new PrivateKeyInfo(KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der)));
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot decode private key: " + e.getMessage(), e);
    }
  }

  public String getAlgorithm() { return key.getAlgorithm(); }
  public String getFormat() { return "PKCS#8"; }
  public byte[] getEncoded() { return key.getEncoded(); }
}
