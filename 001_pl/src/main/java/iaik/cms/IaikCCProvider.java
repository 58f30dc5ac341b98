/*
 * Signs and verifies precomputed hashes, overriding the parent provider's handling of RSA. For
 * RSA, signing wraps the hash in a DigestInfo and encrypts it with the private key through a
 * padded RSA cipher; verification reverses this and compares the recovered digest. For RSASSA-PSS,
 * DSA and ECDSA verification, "Raw" signature engines are fed the hash directly. Signing with
 * non-RSA algorithms is handed to the parent class.
 */
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;

public class IaikCCProvider extends IaikProvider {

  public byte[] calculateSignatureFromHash(AlgorithmID algID, 
                                              AlgorithmID hashAlgID, PrivateKey signingKey, byte[] hash)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    String algName = algID.getImplementationName();
    byte[] signatureBytes = null;
    // The DigestInfo carries the hash algorithm alongside the digest, so the verifier can check
    // which hash was used.
    if (SecurityProvider.isRsaAlgorithm(algName, true)) {
      // create DigestInfo
      DigestInfo digestInfo = new DigestInfo(hashAlgID, hash);
      byte[] dInfoBytes = digestInfo.toByteArray();
      try {
        Cipher cipher=getCipher(
          "RSA/ECB/PKCS1Padding/Sign",
          Cipher.ENCRYPT_MODE, (Key) signingKey, (AlgorithmParameters) null);
        signatureBytes = cipher.doFinal(dInfoBytes);
      }
      catch (Exception e) {
        // Errors from cipher lookup or encryption become a SignatureException that keeps only the
        // original message text.
        throw new SignatureException("Cannot calculate RSA siganture: " + e.toString());
      }
    }
    else {
      // Non-RSA signing is handled by the parent provider without change.
      signatureBytes = super.calculateSignatureFromHash(algID, hashAlgID, signingKey, hash);
    }
    return signatureBytes;
  }

  public boolean verifySignatureFromHash(AlgorithmID algID, 
                                            AlgorithmID hashAlgID, PublicKey verificationKey, byte[] hash,
                                            byte[] signature)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    boolean result = false;
    String algName = algID.getImplementationName();
    byte[] digestBytes = null;
    if (SecurityProvider.isRsaAlgorithm(algName, true)) {
      try {
        Cipher cipher=getCipher(
          "RSA/ECB/PKCS1Padding/Verify",
          Cipher.DECRYPT_MODE, (Key) verificationKey, (AlgorithmParameters) null);
        // Decrypting with the public key strips the padding and recovers the encoded DigestInfo
        // bytes.
        digestBytes = cipher.doFinal(signature);
      }
      catch (Exception e) {
        throw new SignatureException("Cannot verify RSA signature: " + e.toString());
      }
      DigestInfo digestInfo;
      try {
        digestInfo = new DigestInfo(digestBytes);
      }
      catch (CodingException ce) {
        throw new SignatureException("Error decoding DigestInfo: " + ce.toString());
      }
      // A signature whose embedded hash algorithm differs from hashAlgID is rejected with an
      // exception, even if the digest bytes would match.
      if (!digestInfo.checkDigestAlgorithm(hashAlgID)) {
        throw new SignatureException("Digest algorithm mismatch!");
      }
      digestBytes = digestInfo.getDigest();
      // A digest mismatch returns false rather than throwing.
      result = CryptoUtils.equalsBlock(hash, digestBytes);
    }
    else if (algName.equals("RSASSA-PSS")) {
      // The raw PSS engine takes the hash as its input; parameters from algID are applied only
      // when present.
      java.security.Signature verifier = getSignature("RawRSASSA-PSS", Cipher.DECRYPT_MODE, verificationKey);
      try {
        AlgorithmParameterSpec params = getAlgorithmParameterSpec(algID);
        if (params != null) {
          SecurityProvider.setSignatureParameters(verifier, params);
        }
      }
      catch (InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: "
                                             + e.toString());
      }
      verifier.update(hash);
      result = verifier.verify(signature);
    }
    else if (algName.equals("SHA-1/DSA") || algName.equals("SHA/DSA")
      || algName.equals("SHA224withDSA") || algName.equals("SHA256withDSA")
      || algName.equals("SHA384withDSA") || algName.equals("SHA512withDSA")
      || algName.equals("DSA")) {
      // Every listed DSA name maps to the same raw engine, because the hash is already computed
      // and the hash part of the name plays no role here.
      Signature verifier = getSignature("RawDSA", Cipher.DECRYPT_MODE, verificationKey);
      verifier.update(hash);
      result = verifier.verify(signature);
    }
    else if (algName.equals("ECDSA")) {
      java.security.Signature verifier = getSignature("RawECDSA", Cipher.DECRYPT_MODE, verificationKey);
      verifier.update(hash);
      result = verifier.verify(signature);
    }
    else {
      // Any other algorithm, including unrecognised names, ends verification with this exception.
      throw new NoSuchAlgorithmException("Algorithm " + algID.getAlgorithm().getName() + " not supported!");
    }
    return result;
  }

}
