// Stand-in for the crypto library's iaik.security.rsa.RSASignature: base of the RSASSA-PSS signatures (EMSA-PSS with the subclass's hash and mask generator, raw RSA by the JDK).
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import javax.crypto.Cipher;

public abstract class RSASignature extends SignatureSpi {
  protected final String algorithm;
  protected AlgorithmID hashAlgorithm, maskGenAlgorithm;
  protected MessageDigest hash;
  protected MaskGenerationAlgorithm maskGenerator;
  protected int saltLength;
  private Key key;
  private SecureRandom random;

  protected RSASignature(String algorithm) { this.algorithm = algorithm; }

  protected void engineInitVerify(PublicKey k) { key = k; hash.reset(); }
  protected void engineInitSign(PrivateKey k) { engineInitSign(k, new SecureRandom()); }
  protected void engineInitSign(PrivateKey k, SecureRandom r) { key = k; random = r; hash.reset(); }
  protected void engineUpdate(byte b) { hash.update(b); }
  protected void engineUpdate(byte[] b, int off, int len) { hash.update(b, off, len); }

  private int emBits() { return ((RSAKey) key).getModulus().bitLength() - 1; }

  private byte[] emsa(byte[] mHash, byte[] salt, int emLen) {
    hash.update(new byte[8]);
    hash.update(mHash);
    return hash.digest(salt);
  }

  protected byte[] engineSign() throws SignatureException {
    byte[] mHash = hash.digest(), salt = new byte[saltLength];
    random.nextBytes(salt);
    int emBits = emBits(), emLen = (emBits + 7) / 8, hLen = mHash.length;
    byte[] h = emsa(mHash, salt, emLen), em = new byte[emLen];
    em[emLen - hLen - saltLength - 2] = 1;
    System.arraycopy(salt, 0, em, emLen - hLen - saltLength - 1, saltLength);
    byte[] mask = new byte[emLen - hLen - 1];
    maskGenerator.mask(h, 0, hLen, mask.length, mask, 0);
    for (int i = 0; i < mask.length; i++) em[i] ^= mask[i];
    em[0] &= 0xff >>> (8 * emLen - emBits);
    System.arraycopy(h, 0, em, emLen - hLen - 1, hLen);
    em[emLen - 1] = (byte) 0xbc;
    return raw(em);
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    byte[] mHash = hash.digest();
    int emBits = emBits(), emLen = (emBits + 7) / 8, hLen = mHash.length;
    byte[] em = new BigInteger(1, raw(signature)).toByteArray();
    em = Arrays.copyOfRange(em, em.length - emLen, em.length);
    if (em[emLen - 1] != (byte) 0xbc || (em[0] & 0xff) >>> (8 - (8 * emLen - emBits)) != 0 && 8 * emLen != emBits) return false;
    byte[] h = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1), db = new byte[emLen - hLen - 1];
    maskGenerator.mask(h, 0, hLen, db.length, db, 0);
    for (int i = 0; i < db.length; i++) db[i] ^= em[i];
    db[0] &= 0xff >>> (8 * emLen - emBits);
    int ps = emLen - hLen - saltLength - 2;
    for (int i = 0; i < ps; i++) if (db[i] != 0) return false;
    if (db[ps] != 1) return false;
    return MessageDigest.isEqual(h, emsa(mHash, Arrays.copyOfRange(db, db.length - saltLength, db.length), emLen));
  }

  private byte[] raw(byte[] in) throws SignatureException {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
      c.init(Cipher.ENCRYPT_MODE, key);
      return c.doFinal(in);
    } catch (GeneralSecurityException e) {
      throw new SignatureException(algorithm + ": " + e.getMessage(), e);
    }
  }

  @Deprecated protected void engineSetParameter(String param, Object value) { throw new InvalidParameterException("No parameters"); }
  @Deprecated protected Object engineGetParameter(String param) { return null; }
}
