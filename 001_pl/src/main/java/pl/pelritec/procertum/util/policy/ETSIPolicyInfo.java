/*
 * Adapts one parsed ETSI signature policy to the PolicyInfo contract by walking from the policy's
 * SignPolicyInfo through the signature validation policy to its common rules, reading one subtree
 * per method. The wrapped policy is fixed at construction and is the only state; no method here
 * changes it, so calls may come in any order. Methods differ in how they treat an absent branch:
 * some throw PKIException with SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, some return a
 * default or null, and the URL and attribute readers require every link of their chain to exist.
 * The hasXxx predicates let a caller test for a trust condition before calling a getter that would
 * throw.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa implementujaca interfejs PolicyInfo dla Poiltyk Bezpieczenstwa zgodnej z ETSI
 * @see PolicyInfo
 */
public class ETSIPolicyInfo implements PolicyInfo
{
    /**
     * The wrapped policy that every method reads; it is non-null after construction because the
     * constructor rejects null.
     */
    private SignaturePolicy signaturePolicy = null;
    

    /**
     * Konstruktor
     * @param signaturePolicy - obiekt reprezentujacy Polityke Bezpieczenstwa zgodna z ETSI
     * @throws IllegalArgumentException - rzucany gdy jeden z parametrow ma wartosc null
     *
     */
    public ETSIPolicyInfo(SignaturePolicy signaturePolicy)
    {
    	// Rejecting null here lets every method call signaturePolicy.getSignPolicyInfo() without
    	// testing the field again.
    	if (signaturePolicy == null)
    		throw new IllegalArgumentException("Parameter signaturePolicy is null");
    	this.signaturePolicy = signaturePolicy;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getPolicyURL()
    {
        // Stays null when the issuer name has no dNSName entry, so callers get null rather than an
        // exception in that case.
        String policyURL = null;
        Enumeration enumeration;
        
        // Precondition: SignPolicyInfo and its policy issuer name must both be present, since
        // neither is checked before the enumeration is taken.
        enumeration = signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();
        while (enumeration.hasMoreElements()) {
            GeneralName generalName = (GeneralName)enumeration.nextElement();
            // typ 2 = dNSName
            if (generalName.getType() == 2) {
                // Only the first dNSName is used; the break ignores later ones. Example: issuer
                // names [directoryName, dNSName a, dNSName b] gives a.
                policyURL = generalName.getName().toString();
                break;
            }
        }

        return policyURL;
    }

    /**
     * {@inheritDoc}
     */
    public String getPolicyId()
    {
        // The identifier is not read from the policy; every call returns the same empty string.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public int getCAEnuRevReqTTS() throws PKIException 
    {
        // Each link down to ttsRevReq is checked and any missing one raises the exception naming
        // the field path; the caCerts branch and its enumerated value below ttsRevReq must be
        // present for the return to succeed.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition()!= null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null)
            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        else
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TimestampTrustCondition::ttsRevReq::caCerts");
    }


    /**
     * {@inheritDoc}
     */
    public int getEndEnuRevReqTTS() throws PKIException 
    {
        // Same guard as getCAEnuRevReqTTS, but the value is taken from the endCertRevReq branch,
        // which must be present below ttsRevReq.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition()!= null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null)
            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        else
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TimestampTrustCondition::ttsRevReq::endCertRevReq");
    }

    /**
     * {@inheritDoc}
     */
    public int getCAEnuRevReqSigner() throws PKIException
    {
    	// Unlike the timestamp getters, a missing signer revocation requirement does not throw:
    	// the method falls back to the constant 3, the same default getEndEnuRevReqSigner uses.
    	if(signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition()!= null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null)
        	return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        else
        	return 3;
    }

    
    /**
     * {@inheritDoc}
     */
    public int getEndEnuRevReqSigner() throws PKIException 
    {
        // Reads the endCertRevReq branch of the signer requirement; any missing link up to
        // signerRevReq yields the default 3 instead of an exception.
        if(signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition()!= null &&
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null)
            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        else
        	return 3;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSignedPropertyRequired(ObjectID objectID)
    {
        // Linear search over the mandated signed attribute OIDs; every link of the chain must
        // exist. Example: list [A, B] with query B returns true on the second comparison; an empty
        // list returns false.
        Vector mandrated = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
        for (Object anObjectID : mandrated) {
            ObjectID id = (ObjectID) anObjectID;
            if(objectID.equals(id))
                return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUnsignedPropertyRequired(ObjectID objectID)
    {
        // Same search as isSignedPropertyRequired, over the mandated unsigned attributes instead.
        Vector mandrated = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
        for (Object aMandrated : mandrated) {
            ObjectID id = (ObjectID) aMandrated;
            if (objectID.equals(id))
                return true;
        }
        return false;
    }

    /**
     * Returns the mandated signed OIDs straight from the policy node with no filtering; the
     * declared List type is narrower than the interface's Collection. Every link of the chain must
     * exist.
     */
    public java.util.List<ObjectID> getMandatedSignedAttr() {
        return signaturePolicy.getSignPolicyInfo()
                              .getSignatureValidationPolicy()
                              .getCommonRules()
                              .getSignerAndVerifierRules()
                              .getSignerRules()
                              .getMandatedSignedAttr()
                              .getObjectsIDs();
    }

    /**
     * Unsigned counterpart of getMandatedSignedAttr, under the same requirement that every link
     * exists.
     */
    public Collection<ObjectID> getMandatedUnsignedAttr() {
        return signaturePolicy.getSignPolicyInfo()
                              .getSignatureValidationPolicy()
                              .getCommonRules()
                              .getSignerAndVerifierRules()
                              .getSignerRules()
                              .getMandatedUnsignedAttr()
                              .getObjectsIDs();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Collection<X509Certificate> getSignerTrustPoints() throws PKIException
    {
        Vector certificateTrustPoints;
        
        // Every link down to the certificate trust points is required; if any is missing the call
        // throws before any certificate is read.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition()!= null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints() != null) {
            certificateTrustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints();
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"signerTrustTrees-CertificateTrustTrees-trustpoint");
        }
        // Null entries are skipped, but an entry without a certificate aborts the whole call, so
        // the result is either complete or an exception. Example: [p1, null, p2] with certificates
        // gives two; [p1, p3 lacking one] throws.
        Collection<X509Certificate> trustPoints = new ArrayList<X509Certificate>(certificateTrustPoints.size());
        for (Object certificateTrustPoint : certificateTrustPoints) {
            CertificateTrustPoint point = (CertificateTrustPoint) certificateTrustPoint;
            if (null == point) continue;
            iaik.x509.X509Certificate iaikTrustPoint = point.getTrustPoint();
            if (null != iaikTrustPoint) {
                // The library certificate is added as a java.security.cert.X509Certificate, so
                // callers receive standard certificate objects.
                trustPoints.add(iaikTrustPoint);
            } else {
                throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"signerTrustTrees-CertificateTrustTrees-trustpoint");
            }
        }
        return trustPoints;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Collection<X509Certificate> getTtsTrustPoints() throws PKIException
    {
        Vector certificateTrustPoints;
        
        // Only the path to TimestampTrustCondition is mandatory here; the inner check below
        // returns null when the condition has no TTS trust trees or trust points, so callers must
        // treat null apart from an empty collection.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null) {
            if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees() != null &&
                signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints() != null)
                certificateTrustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints();
            else
                return null;
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TtsTrustTrees-CertificateTrustTrees-trustpoint");
        }
        // Same loop rules as getSignerTrustPoints: null entries are skipped and an entry lacking a
        // certificate throws.
        Collection<X509Certificate> trustPoints = new ArrayList<X509Certificate>(certificateTrustPoints.size());
        for (Object certificateTrustPoint : certificateTrustPoints) {
            CertificateTrustPoint point = (CertificateTrustPoint) certificateTrustPoint;
            if (null == point) continue;
            iaik.x509.X509Certificate iaikTrustPoint = point.getTrustPoint();
            if (null != iaikTrustPoint) {
                trustPoints.add(iaikTrustPoint);
            } else {
                throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TtsTrustTrees-CertificateTrustTrees-trustpoint");
            }
        }
        return trustPoints;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getContent() throws PKIException {
    	// The whole policy is re-encoded through getEncoded; a CodingException is wrapped as
    	// CODING_ERROR with the original kept as cause.
    	try {
    		return signaturePolicy.getEncoded();
    	}catch (CodingException e) {
			throw new PKIException(e, PKIErrorCode.CODING_ERROR,"SignaturePolicy");
		}
    }

    /**
     * {@inheritDoc}
     */
    public DeltaTime getCautionPeriodTTS() throws PKIException
    {
        // Returns null when any link or the caution period itself is absent; no path here throws,
        // despite the declared PKIException.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition()!= null &&
            signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod() != null)
            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod();
        else
            return null;
    }

    /**
     * Walks the chain one link at a time and answers false at the first missing one. True means
     * getSignerTrustPoints passes the trust-condition part of its guard, though it can still throw
     * when the trust trees or points are absent.
     */
    public boolean hasSigningCertTrustCondition() {
        SignPolicyInfo sigPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if (null == sigPolicyInfo) return false;
        SignatureValidationPolicy sigValPolicy = sigPolicyInfo.getSignatureValidationPolicy();
        if (null == sigValPolicy) return false;
        CommonRules commonRules = sigValPolicy.getCommonRules();
        if (null == commonRules) return false;
        return null != commonRules.getSigningCertTrustCondition();
    }

    /**
     * Mirrors hasSigningCertTrustCondition for the timestamp branch; true means getTtsTrustPoints
     * will not throw at its first guard, though it may still return null or throw on a trust point
     * without a certificate.
     */
    public boolean hasTimeStampTrustCondition() {
        SignPolicyInfo sigPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if (null == sigPolicyInfo) return false;
        SignatureValidationPolicy sigValPolicy = sigPolicyInfo.getSignatureValidationPolicy();
        if (null == sigValPolicy) return false;
        CommonRules commonRules = sigValPolicy.getCommonRules();
        if (null == commonRules) return false;
        return null != commonRules.getTimestampTrustCondition();
    }

    public boolean hasNonEmptyCommitmentRules() throws UniETSIException {
    	// Commitment rules are located through PolicyInfoUtil rather than by walking the chain
    	// here.
    	Vector commitmentRule = PolicyInfoUtil.getCommitmentRules(signaturePolicy).getCommitmentRules();
    	boolean commitmentRulesNotEmpty = false;
    	// A null rule vector counts as empty, so the result is true only when at least one
    	// commitment rule is present.
    	if (commitmentRule!= null) {
    		commitmentRulesNotEmpty  = !commitmentRule.isEmpty();
    	}
        return commitmentRulesNotEmpty; 
    }
}
