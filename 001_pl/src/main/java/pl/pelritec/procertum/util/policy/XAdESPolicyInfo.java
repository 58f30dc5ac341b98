/*
 * Adapts an XML signature policy to the PolicyInfo interface by walking its nested SignPolicyInfo,
 * SignatureValidationPolicy and CommonRules elements on every call, with the wrapped policy as its
 * only state. Getters for revocation requirements, trust points and the caution period first call
 * hasTimeStampTrustCondition or hasSigningCertTrustCondition. Those checks return false instead of
 * throwing when a link is missing. Only after a true result do the getters chain down to the
 * condition element. The other lookups check each link themselves and throw PKIException with
 * SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, naming the first absent element; an absent
 * SignerAndVerifierRules section means nothing is mandated.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.CertificateRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustPointType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustTreesType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRuleType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRulesListType;
import pl.pelritec.procertum.unixades.policy.xml.CommonRulesType;
import pl.pelritec.procertum.unixades.policy.xml.DeltaTimeType;
import pl.pelritec.procertum.unixades.policy.xml.EnuRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.IdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.ObjectIdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.QPropertiesListType;
import pl.pelritec.procertum.unixades.policy.xml.RevocationReqType;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.unixades.policy.xml.SignatureValidationPolicyType;
import pl.pelritec.procertum.unixades.policy.xml.SignerAndVerifierRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SignerRulesType;

/**
 * Reprezentuje polityke podpisu w postaci XML (XAdES).
 */
public class XAdESPolicyInfo implements PolicyInfo {

	/**
	 * Set once in the constructor and never null afterwards, so every method dereferences it
	 * directly without a check.
	 */
	private XMLSignaturePolicy signaturePolicy;
	
	public XAdESPolicyInfo(XMLSignaturePolicy pSignaturePolicy) {
		// Rejecting null here is what lets every later method call
		// signaturePolicy.getSignPolicyInfo() without guarding against a null wrapper.
		if (pSignaturePolicy == null) {
			throw new IllegalArgumentException("Parameter pSignaturePolicy is null");
		}
		this.signaturePolicy = pSignaturePolicy;
	}
	
	@Override
	public String getPolicyURL() {
		// Returns a constant rather than reading any element of the XML tree.
		return "";
	}

	@Override
	public String getPolicyId() throws PKIException {
		// Each level is checked separately so the exception names the exact missing element; a
		// policy with SignPolicyInfo but no SignPolicyIdentifier fails with the field name
		// SignPolicyIdentifier.
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}
		ObjectIdentifierType identifier = policyInfo.getSignPolicyIdentifier();
		if (null == identifier) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyIdentifier");
		}
		IdentifierType internalIdentifier = identifier.getIdentifier();
		if (null == internalIdentifier) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "identifier");
		}
		// The identifier value is returned exactly as stored, without the isOID check that the
		// attribute getters apply.
		return internalIdentifier.getValue();
	}
	
	@Override
	public int getCAEnuRevReqTTS() throws PKIException {
		// Returns -1 when the policy has no TimeStampTrustCondition at all; the default branch of
		// the switch below returns the same -1.
		if (!hasTimeStampTrustCondition()) {
			return -1;
		}
		// No link in this chain can be null here, because hasTimeStampTrustCondition has just
		// verified SignPolicyInfo, SignatureValidationPolicy, CommonRules and
		// TimeStampTrustCondition; only TtsRevReq and the elements below it are checked
		// explicitly.
		CertificateRevReqType revReq = signaturePolicy.getSignPolicyInfo()
											.getSignatureValidationPolicy()
											.getCommonRules()
											.getTimeStampTrustCondition()
											.getTtsRevReq();
		if (null == revReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsRevReq");
		}
		RevocationReqType caRevReq = revReq.getCACerts();
		if (null == caRevReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CACerts");
		}
		EnuRevReqType req = caRevReq.getEnuRevReq();
		if (null == req) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		}
		// Maps the enum to a fixed code: CLRCHECK 0, OCSPCHECK 1, BOTHCHECK 2, EITHERCHECK 3,
		// NOCHECK 4, OTHER 5. A policy whose CACerts requirement is EITHERCHECK therefore yields
		// 3. The same table appears in the other three revocation getters; keep all four in step
		// if a code changes.
		switch (req) {
		case CLRCHECK		:	return 0;
		case OCSPCHECK		:	return 1;
		case BOTHCHECK		:	return 2;
		case EITHERCHECK	:	return 3;
		case NOCHECK		:	return 4;
		case OTHER			:	return 5;
		default				:	return -1;
		}
	}

	@Override
	public int getEndEnuRevReqTTS() throws PKIException {
		// Same guard and -1 result as getCAEnuRevReqTTS, since the path runs through the same
		// TimeStampTrustCondition.
		if (!hasTimeStampTrustCondition()) {
			return -1;
		}
		CertificateRevReqType revReq = signaturePolicy.getSignPolicyInfo()
											.getSignatureValidationPolicy()
											.getCommonRules()
											.getTimeStampTrustCondition()
											.getTtsRevReq();
		if (null == revReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsRevReq");
		}
		// Reads the EndRevReq branch of TtsRevReq in place of CACerts; a missing EndRevReq throws
		// even when CACerts is present.
		RevocationReqType endRevReq = revReq.getEndRevReq();
		if (null == endRevReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EndRevReq");
		}
		EnuRevReqType req = endRevReq.getEnuRevReq();
		if (null == req) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		}
		switch (req) {
		case CLRCHECK		:	return 0;
		case OCSPCHECK		:	return 1;
		case BOTHCHECK		:	return 2;
		case EITHERCHECK	:	return 3;
		case NOCHECK		:	return 4;
		case OTHER			:	return 5;
		default				:	return -1;
		}
	}

	@Override
	public int getCAEnuRevReqSigner() throws PKIException {
		// Guarded by hasSigningCertTrustCondition, so the chain down to SigningCertTrustCondition
		// is non-null; SignerRevReq and the elements below it are checked explicitly.
		if (!hasSigningCertTrustCondition()) {
			return -1;
		}
		CertificateRevReqType revReq = signaturePolicy.getSignPolicyInfo()
											.getSignatureValidationPolicy()
											.getCommonRules()
											.getSigningCertTrustCondition()
											.getSignerRevReq();
		if (null == revReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRevReq");
		}
		RevocationReqType caRevReq = revReq.getCACerts();
		if (null == caRevReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CACerts");
		}
		EnuRevReqType req = caRevReq.getEnuRevReq();
		if (null == req) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		}
		// Same enum-to-code table as the time-stamp getters; a signer CACerts requirement of
		// OCSPCHECK gives 1.
		switch (req) {
		case CLRCHECK		:	return 0;
		case OCSPCHECK		:	return 1;
		case BOTHCHECK		:	return 2;
		case EITHERCHECK	:	return 3;
		case NOCHECK		:	return 4;
		case OTHER			:	return 5;
		default				:	return -1;
		}
	}

	@Override
	public int getEndEnuRevReqSigner() throws PKIException {
		// Returns -1 without a PKIException when there is no SigningCertTrustCondition, as the
		// other revocation getters do for their own condition.
		if (!hasSigningCertTrustCondition()) {
			return -1;
		}
		CertificateRevReqType revReq = signaturePolicy.getSignPolicyInfo()
											.getSignatureValidationPolicy()
											.getCommonRules()
											.getSigningCertTrustCondition()
											.getSignerRevReq();
		if (null == revReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRevReq");
		}
		RevocationReqType endRevReq = revReq.getEndRevReq();
		if (null == endRevReq) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EndRevReq");
		}
		EnuRevReqType req = endRevReq.getEnuRevReq();
		if (null == req) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		}
		// A signer EndRevReq of NOCHECK gives 4 through this table.
		switch (req) {
		case CLRCHECK		:	return 0;
		case OCSPCHECK		:	return 1;
		case BOTHCHECK		:	return 2;
		case EITHERCHECK	:	return 3;
		case NOCHECK		:	return 4;
		case OTHER			:	return 5;
		default				:	return -1;
		}
	}

	@Override
	public boolean isSignedPropertyRequired(ObjectID propOID) throws PKIException {
		// A null OID is never required, so false comes back before the policy is inspected, and
		// even a malformed policy does not throw for null input.
		if (null == propOID) {
			return false;
		}
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		}
		SignerAndVerifierRulesType signerAndVerifier = commonRules.getSignerAndVerifierRules();
		// An absent SignerAndVerifierRules section means nothing is mandated, so the result is
		// false. Once the section exists, a missing SignerRules or MandatedSignedQProperties
		// throws instead.
		if (null == signerAndVerifier) {
			return false;
		}
		SignerRulesType sigenrRules = signerAndVerifier.getSignerRules();
		if (null == sigenrRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		}
		QPropertiesListType signedProps = sigenrRules.getMandatedSignedQProperties();
		if (null == signedProps) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedSignedQProperties");
		}
		// A null ID list is treated like an empty one and gives false.
		List<String> ids = signedProps.getQPropertyID();
		if (null == ids) {
			return false;
		}
		for (String id : ids) {
			// Each ID is parsed as an OID while matching. As in getMandatedSignedAttr, IDs that
			// are not dotted OIDs are skipped with isOID first.
			if (pl.pelritec.procertum.ObjectID.isOID(id) && propOID.equals(new ObjectID(id))) {
				return true;
			}
		}
		// Reached when the list is empty or when no ID both passes isOID and equals propOID.
		return false;
	}

	@Override
	public boolean isUnsignedPropertyRequired(ObjectID propOID) throws PKIException {
		if (null == propOID) {
			return false;
		}
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		}
		SignerAndVerifierRulesType signerAndVerifier = commonRules.getSignerAndVerifierRules();
		if (null == signerAndVerifier) {
			return false;
		}
		SignerRulesType signerRules = signerAndVerifier.getSignerRules();
		if (null == signerRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		}
		QPropertiesListType unsignedProps = signerRules.getMandatedUnsignedQProperties();
		// Unlike the signed variant, an absent MandatedUnsignedQProperties returns false instead
		// of throwing.
		if (null == unsignedProps) {
			return false;
		}
		List<String> ids = unsignedProps.getQPropertyID();
		if (null == ids) {
			return false;
		}
		for (String id : ids) {
			// Returns on the first ObjectID equal to propOID, so duplicate IDs in the list have no
			// effect on the result.
			if (pl.pelritec.procertum.ObjectID.isOID(id) && propOID.equals(new ObjectID(id))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException{
		// An empty, modifiable list is returned without an exception when the policy has no
		// SigningCertTrustCondition.
		Collection<X509Certificate> res = new ArrayList<X509Certificate>();
		if (hasSigningCertTrustCondition()) {
			CertificateTrustTreesType trustPoints = signaturePolicy.getSignPolicyInfo()
					.getSignatureValidationPolicy()
					.getCommonRules()
					.getSigningCertTrustCondition()
					.getSignerTrustTrees();
			// Once the condition exists, SignerTrustTrees is required, but a null or empty list of
			// trust points simply yields no certificates.
			if (null == trustPoints) {
				throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::SignerTrustTrees");
			}
			List<CertificateTrustPointType> points = trustPoints.getCertificateTrustPoint();
			if (null != points) {
				for (CertificateTrustPointType pointType : points) {
					byte[] pointData = pointType.getTrustPoint();
					// Trust points with no data are skipped. Each remaining byte array is parsed
					// by the IAIK X509Certificate constructor, and a malformed encoding throws
					// CertificateException, so the method returns no partial list.
					if (null != pointData) {
						res.add(new iaik.x509.X509Certificate(pointData));
					}
				}
			}
		}
		return res;
	}

	@Override
	public Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException {
		// Same pattern as getSignerTrustPoints, but reads TtsCertificateTrustTrees from the
		// TimeStampTrustCondition; an absent condition gives an empty list.
		Collection<X509Certificate> res = new ArrayList<X509Certificate>();
		if (hasTimeStampTrustCondition()) {
			CertificateTrustTreesType trustPoints = signaturePolicy.getSignPolicyInfo()
					.getSignatureValidationPolicy()
					.getCommonRules()
					.getTimeStampTrustCondition()
					.getTtsCertificateTrustTrees();
			if (null == trustPoints) {
				throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsCertificateTrustTrees");
			}
			List<CertificateTrustPointType> points = trustPoints.getCertificateTrustPoint();
			if (null != points) {
				for (CertificateTrustPointType pointType : points) {
					byte[] pointData = pointType.getTrustPoint();
					if (null != pointData) {
						res.add(new iaik.x509.X509Certificate(pointData));
					}
				}
			}
		}
		return res;
	}

	@Override
	public byte[] getContent() {
		// Passes through the wrapped policy's content without touching the parsed XML tree.
		return signaturePolicy.getContent();
	}

	@Override
	public DeltaTime getCautionPeriodTTS() throws PKIException {
		// Returns null, not an exception, when there is no TimeStampTrustCondition; callers must
		// handle a null DeltaTime.
		if (!hasTimeStampTrustCondition()) {
			return null;
		}
		DeltaTimeType dtt = signaturePolicy.getSignPolicyInfo()
										.getSignatureValidationPolicy()
										.getCommonRules()
										.getTimeStampTrustCondition()
										.getCautionPeriod();
		// A missing CautionPeriod also gives null, so this result cannot tell an absent condition
		// from an absent period.
		if (null == dtt) {
			return null;
		}
		// Copies the four fields in the order days, hours, minutes, seconds. DeltaDays 1,
		// DeltaHours 2, DeltaMinutes 0 and DeltaSeconds 30 give DeltaTime(1, 2, 0, 30).
		return new DeltaTime(dtt.getDeltaDays(), dtt.getDeltaHours(), dtt.getDeltaMinutes(), dtt.getDeltaSeconds());
	}

	@Override
	public Collection<ObjectID> getMandatedSignedAttr() throws PKIException{
		// The list is created before the walk so that the early return for a missing section hands
		// back an empty list, not null.
		List<ObjectID> attrs = new ArrayList<ObjectID>();
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		}
		SignerAndVerifierRulesType signerAndVerifier = commonRules.getSignerAndVerifierRules();
		if (null == signerAndVerifier) {
			// nie istnieje sekcja wiec nie ma zadnych mandatowych atrybutow
			return attrs;
		}
		SignerRulesType signerRules = signerAndVerifier.getSignerRules();
		if (null == signerRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		}
		QPropertiesListType qProperties = signerRules.getMandatedSignedQProperties();
		// Once SignerRules exists, MandatedSignedQProperties must be present. A null ID list
		// inside it still gives an empty result rather than an exception.
		if (null == qProperties) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedSignedQProperties");
		}
		List<String> ids = qProperties.getQPropertyID();
		if (null != ids) {
			for (String id : ids) {
				// pomijamy identyfikatory niebedace OID
				if (pl.pelritec.procertum.ObjectID.isOID(id)) {
					// The list keeps the policy's order and any duplicates; IDs "1.2.3" and a
					// string that isOID rejects give a one-element list.
					attrs.add(new ObjectID(id));
				}
			}
		}
		return attrs;
	}

	@Override
	public Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException{
		// Builds its result the same way as getMandatedSignedAttr, including the empty list for an
		// absent SignerAndVerifierRules section.
		List<ObjectID> attrs = new ArrayList<ObjectID>();
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		}
		SignerAndVerifierRulesType signerAndVerifier = commonRules.getSignerAndVerifierRules();
		if (null == signerAndVerifier) {
			// nie istnieje sekcja wiec nie ma zadnych mandatowych atrybutow
			return attrs;
		}
		SignerRulesType signerRules = signerAndVerifier.getSignerRules();
		if (null == signerRules) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		}
		QPropertiesListType qProperties = signerRules.getMandatedUnsignedQProperties();
		// A missing MandatedUnsignedQProperties throws here, while isUnsignedPropertyRequired
		// returns false for the same policy.
		if (null == qProperties) {
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedUnignedQProperties");
		}
		List<String> ids = qProperties.getQPropertyID();
		if (null != ids) {
			for (String id : ids) {
				// pomijamy identyfikatory niebedace OID
				if (pl.pelritec.procertum.ObjectID.isOID(id)) {
					attrs.add(new ObjectID(id));
				}
			}
		}
		return attrs;
	}

	@Override
	public boolean hasSigningCertTrustCondition() {
		// Walks the same path as the getters but returns false at the first null link instead of
		// throwing, so it can be called as a pre-check with no PKIException.
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			return false;
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			return false;
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			return false;
		}
		return null != commonRules.getSigningCertTrustCondition();
	}

	@Override
	public boolean hasTimeStampTrustCondition() {
		// Same walk as hasSigningCertTrustCondition, ending at TimeStampTrustCondition; the
		// time-stamp getters rely on its true result to chain getters without their own null
		// checks.
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == policyInfo) {
			return false;
		}
		SignatureValidationPolicyType validationPolicy = policyInfo.getSignatureValidationPolicy();
		if (null == validationPolicy) {
			return false;
		}
		CommonRulesType commonRules = validationPolicy.getCommonRules();
		if (null == commonRules) {
			return false;
		}
		return null != commonRules.getTimeStampTrustCondition();
	}

	@Override
	public boolean hasNonEmptyCommitmentRules() {
		// A missing SignPolicyInfo, SignatureValidationPolicy, CommitmentRules element or rule
		// list each counts as having no non-empty rules.
		SignPolicyInfoType policyInfo = signaturePolicy.getSignPolicyInfo();
		if (policyInfo == null) {
			return false;
		}
		SignatureValidationPolicyType validationPolicyType = policyInfo.getSignatureValidationPolicy();
		if (validationPolicyType == null) {
			return false;
		}
		CommitmentRulesListType commitmentRulesListType = validationPolicyType.getCommitmentRules();
		if (commitmentRulesListType == null) {
			return false;
		}
		List<CommitmentRuleType> commitmentRules = commitmentRulesListType.getCommitmentRule();
		if (commitmentRules == null) {
			return false;
		}else{
			for(CommitmentRuleType commitmentRule : commitmentRules){
				// A rule counts as non-empty when its SelCommitmentTypes has no Empty element; the
				// first such rule ends the loop with true.
				if(commitmentRule.getSelCommitmentTypes().getEmpty() == null){
					return true;
				}
				// A rule with the Empty element still counts if it carries any of these six
				// optional sections; only rules with Empty and none of the six are passed over.
				if(commitmentRule.getSignerAndVerifierRules() != null ||
						commitmentRule.getSigningCertTrustCondition() != null ||
						commitmentRule.getTimeStampTrustCondition() != null ||
						commitmentRule.getRoleTrustCondition() != null ||
						commitmentRule.getAlgorithmConstraintSet()!= null ||
						commitmentRule.getSignPolExtension() != null
						){
					return true;
				}
			}
		}
		// Reached for an empty rule list, or when every rule has the Empty element and none of the
		// optional sections.
		return false;
	}
}
