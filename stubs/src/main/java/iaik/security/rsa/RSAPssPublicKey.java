// Stand-in for the crypto library's iaik.security.rsa.RSAPssPublicKey: an RSASSA-PSS public key, carrying its PSS parameters.
package iaik.security.rsa;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssPublicKey extends RSAPublicKey {
  private final AlgorithmParameterSpec params;

  public RSAPssPublicKey(java.security.interfaces.RSAPublicKey key, AlgorithmParameterSpec params) {
    super(key);
    this.params = params;
  }

  public AlgorithmParameterSpec getParams() { return params; }
  public String getAlgorithm() { return "RSASSA-PSS"; }
}
