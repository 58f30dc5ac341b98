package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.Whirlpool;

/**
 * This class implements the signature algorithm "WHIRLPOOLwithRSAandMGF1".
 * It uses MGF1 for mask generation and Whirlpool as hash function.
 */
public class WHIRLPOOLwithRSAandMGF1Signature extends RSASignature {


  public WHIRLPOOLwithRSAandMGF1Signature() {
    super("WHIRLPOOLwithRSAandMGF1");
    
    // Cloned so setting parameters never alters the shared static AlgorithmID constants.
    hashAlgorithm = (AlgorithmID) AlgorithmID.whirlpool.clone();

    maskGenAlgorithm = (AlgorithmID) AlgorithmID.mgf1.clone();
    // The MGF1 parameter names the hash it uses, so the mask generator and the digest agree.
    maskGenAlgorithm.setParameter(hashAlgorithm.toASN1Object());
    
    hash = new iaik.security.md.Whirlpool();

    // MGF1 reuses the same Whirlpool instance and ID as the message hash.
    maskGenerator = new MGF1(hashAlgorithm, hash);
    
    // Whirlpool digest length in bytes
    saltLength = 64;
  }

  /**
   * The inherited RSASignature logic is used; these overrides are not meant to be called.
   */
  protected boolean engineVerify(byte[] signature) {
    throw new java.lang.AbstractMethodError();
  }

  protected byte[] engineSign() {
    throw new java.lang.AbstractMethodError();
  }
}
