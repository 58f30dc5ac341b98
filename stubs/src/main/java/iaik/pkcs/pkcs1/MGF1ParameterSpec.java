// Stand-in for the crypto library's iaik.pkcs.pkcs1.MGF1ParameterSpec: the hash algorithm (and optionally its engine) of MGF1.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

public class MGF1ParameterSpec implements AlgorithmParameterSpec {
  private final AlgorithmID hashAlgorithm;
  private MessageDigest hashEngine;

  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }

  public AlgorithmID getHashAlgorithm() { return hashAlgorithm; }
  public MessageDigest getHashEngine() { return hashEngine; }
  public void setHashEngine(MessageDigest hashEngine) { this.hashEngine = hashEngine; }
}
