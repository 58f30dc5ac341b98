/*
 * Verifies that a signature policy matches the policy hash recorded in a CAdES signature. The
 * check runs twice: first against the hash the policy itself carries, then against a hash computed
 * from the policy's own encoding with that hash field cleared. A mismatch, or a failure while
 * computing the hash, raises UniETSIException with the same error code.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;

public class CAdESPolicyUtils {

	private static final Logger logger = LoggerFactory.getLogger(CAdESPolicyUtils.class);

	/**
	 * Throws at the first failed comparison after logging both hashes in hex; CodingException can
	 * come from decoding the policy's encoding.
	 */
	public static void validateSignaturePolicyHash(SignaturePolicy spolicy, byte[] hashOfPolicyInSignature)
			throws UniETSIException, CodingException {
		byte[] hashOfPolicy = spolicy.getSignPolicyHash();
		if (false == Arrays.equals(hashOfPolicy, hashOfPolicyInSignature)) {
			logger.error("Skrót pobrany z polityki niezgodny ze skrótem w strukturze podpisu");
			logger.error("Skrót z pobranej polityki:             {}", HexUtil.bytesToHex(hashOfPolicy));
			logger.error("Skrót z zapisany w strukturze podpisu: {}", HexUtil.bytesToHex(hashOfPolicyInSignature));
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
		} else {
			// Rebuilt from spolicy's encoding, so the hash is cleared on a separate object and
			// spolicy keeps its value.
			SignaturePolicy copySpolicy = new SignaturePolicy(DerCoder.decode(spolicy.getEncoded()));
			copySpolicy.setSignPolicyHash(null);

			byte[] hashOfPolicyFromPolicy = null;
			try {
				// Hashes only the value bytes of the re-encoded TLV, without its tag and length,
				// using the hash algorithm that the policy itself names.
				hashOfPolicyFromPolicy = Digest.digest(new ByteArrayInputStream(
						ASN1Utils.getValueFromTLV(DerCoder.encode(copySpolicy.toASN1Object()))),
						copySpolicy.getSignPolicyHashAlg().getImplementationName());
			} catch (Exception e) {
				// Any error here, such as an algorithm that cannot be used, is reported as the
				// same hash mismatch.
				logger.error("Błąd podczas weryfikacji polityki podpisu", e);
				throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
			}

			if (false == Arrays.equals(hashOfPolicyFromPolicy, hashOfPolicyInSignature)) {
				logger.error("Skrót wyliczony z polityki niezgodny ze skrótem w strukturze podpisu");
				logger.error("Skrót z pobranej polityki:             {}", HexUtil.bytesToHex(hashOfPolicyFromPolicy));
				logger.error("Skrót z zapisany w strukturze podpisu: {}", HexUtil.bytesToHex(hashOfPolicyInSignature));
				throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
			}
		}
	}
}
