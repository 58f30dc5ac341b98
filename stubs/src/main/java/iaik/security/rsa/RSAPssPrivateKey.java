// Stand-in for the crypto library's iaik.security.rsa.RSAPssPrivateKey: an RSASSA-PSS private key, carrying its PSS parameters.
package iaik.security.rsa;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssPrivateKey extends RSAPrivateKey {
  private final AlgorithmParameterSpec params;

  public RSAPssPrivateKey(java.security.interfaces.RSAPrivateKey key, AlgorithmParameterSpec params) {
    super(key);
    this.params = params;
  }

  public AlgorithmParameterSpec getParams() { return params; }
  public String getAlgorithm() { return "RSASSA-PSS"; }
}
