// Stand-in for the crypto library's iaik.pkcs.pkcs1.MGF1: the MGF1 mask generation function of PKCS#1 over a JCA digest.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public class MGF1 extends MaskGenerationAlgorithm {
  private AlgorithmID hashAlgorithm;
  private MessageDigest hash;

  public MGF1() { }
  public MGF1(AlgorithmID hashAlgorithm, MessageDigest hash) { this.hashAlgorithm = hashAlgorithm; this.hash = hash; }

  public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof MGF1ParameterSpec)) throw new InvalidAlgorithmParameterException("MGF1ParameterSpec expected");
    MGF1ParameterSpec p = (MGF1ParameterSpec) params;
    hashAlgorithm = p.getHashAlgorithm();
    try {
      hash = p.getHashEngine() != null ? p.getHashEngine() : MessageDigest.getInstance(hashAlgorithm.getAlgorithm().getID());
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  public AlgorithmID getHashAlgorithm() { return hashAlgorithm; }

  public void mask(byte[] seed, int seedOff, int seedLen, int maskLen, byte[] out, int outOff) {
    for (int counter = 0, done = 0; done < maskLen; counter++) {
      hash.reset();
      hash.update(seed, seedOff, seedLen);
      hash.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
      byte[] h = hash.digest();
      int n = Math.min(h.length, maskLen - done);
      System.arraycopy(h, 0, out, outOff + done, n);
      done += n;
    }
  }
}
