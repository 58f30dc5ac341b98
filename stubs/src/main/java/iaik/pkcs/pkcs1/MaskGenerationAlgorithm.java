// Stand-in for the crypto library's iaik.pkcs.pkcs1.MaskGenerationAlgorithm: base of the mask generation functions of PKCS#1 (OAEP, PSS).
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class MaskGenerationAlgorithm {
  public abstract void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;
  /** Writes maskLen mask bytes for the seed into out at outOff. */
  public abstract void mask(byte[] seed, int seedOff, int seedLen, int maskLen, byte[] out, int outOff);
}
