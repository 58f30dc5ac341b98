// Stand-in for the crypto library's iaik.pkcs.pkcs1.RSAPssParameterSpec: RSASSA-PSS parameters (hash, mask generation, salt length) and their engines.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

public class RSAPssParameterSpec implements AlgorithmParameterSpec {
  private final AlgorithmID hashAlgorithm, maskGenAlgorithm;
  private final int saltLength;
  private MessageDigest hashEngine;
  private MaskGenerationAlgorithm mgfEngine;

  /** The defaults of PKCS#1: SHA-1, MGF1 with SHA-1, 20 bytes of salt. */
  public RSAPssParameterSpec() { this(AlgorithmID.sha1, mgf1(AlgorithmID.sha1), 20); }
  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenAlgorithm = maskGenAlgorithm;
    this.saltLength = saltLength;
  }

  private static AlgorithmID mgf1(AlgorithmID hash) {
    AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf.setParameter(hash.toASN1Object());
    return mgf;
  }

  public AlgorithmID getHashAlgorithm() { return hashAlgorithm; }
  public void setHashEngine(MessageDigest hashEngine) { this.hashEngine = hashEngine; }
  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) { this.mgfEngine = mgfEngine; }
}
