// Stand-in for the crypto library's iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec: the digest algorithm for a raw RSASSA-PKCS1-v1_5 signature over a given hash.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.spec.AlgorithmParameterSpec;

public class RSASSAPkcs1v15ParameterSpec implements AlgorithmParameterSpec {
  private final AlgorithmID hashAlgorithm;

  public RSASSAPkcs1v15ParameterSpec(AlgorithmID hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }
  public AlgorithmID getHashAlgorithm() { return hashAlgorithm; }
}
