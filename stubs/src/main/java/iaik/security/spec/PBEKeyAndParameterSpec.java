// Stand-in for the crypto library's iaik.security.spec.PBEKeyAndParameterSpec: password, salt, iteration count and derived key length for PBKDF2.
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

public class PBEKeyAndParameterSpec implements KeySpec, AlgorithmParameterSpec {
  private final byte[] password, salt;
  private final int iterationCount, derivedKeyLength;

  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    this.password = password; this.salt = salt; this.iterationCount = iterationCount; this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() { return password; }
  public byte[] getSalt() { return salt; }
  public int getIterationCount() { return iterationCount; }
  public int getDerivedKeyLength() { return derivedKeyLength; }
}
