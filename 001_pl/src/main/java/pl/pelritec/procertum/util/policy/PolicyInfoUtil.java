/*
 * Static helpers that read revocation-check requirements, commitment rules, the issuer name and
 * trust-point certificates out of a signature policy. The int getters take a SignaturePolicy and
 * walk SignPolicyInfo, then SignatureValidationPolicy, then CommonRules, then a trust condition.
 * When a guarded link is missing they throw UniETSIException naming the path. The "Applicable"
 * methods take a PolicyInfo, turn its int values into EnuRevReq and fall back in steps: time-stamp
 * (TTS) requirements fall back to signer requirements, and signer requirements fall back to the
 * constant defaults chosen by isHP. Trust points follow a similar chain. The only state is the
 * logger and four constant defaults.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.structures.GeneralName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

public class PolicyInfoUtil {
	
	
    private final static Logger logger = LoggerFactory.getLogger(PolicyInfoUtil.class);

    /**
     * Defaults used only when the policy yields no signer requirement: the clrCheck pair is taken
     * when isHP is true, the eitherCheck pair otherwise; the end and CA values are kept as
     * separate constants even though each pair holds the same value.
     */
    private final static EnuRevReq endSignerEitherRevReq = EnuRevReq.eitherCheck;
    private final static EnuRevReq caSignerEitherRevReq = EnuRevReq.eitherCheck;
    private final static EnuRevReq endSignerClrRevReq = EnuRevReq.clrCheck;
    private final static EnuRevReq caSignerClrRevReq = EnuRevReq.clrCheck;

    /**
     * Returns the string form of the first issuer general name, in enumeration order, whose type
     * is dNSName, iPAddress or uniformResourceIdentifier. Other name types are skipped. Returns
     * null when no such name exists or the enumeration is empty.
     */
    public static String getPolicyURL(SignaturePolicy policy) {
        String crl_url = null;

        Enumeration enu = policy.getSignPolicyInfo().getPolicyIssuerName().getNames();

        while(enu.hasMoreElements()) {
            GeneralName name = (GeneralName)enu.nextElement();

            // The three branches act the same, so whichever of these types appears first wins; a
            // URI listed after a DNS name is never returned.
            if(name.getType() == GeneralName.dNSName) {
                crl_url = name.getName().toString();
                break;
            } else if(name.getType() == GeneralName.iPAddress) {
                crl_url = name.getName().toString();
                break;
            } else if(name.getType() == GeneralName.uniformResourceIdentifier) {
                crl_url = name.getName().toString();
                break;
            }
        }

        return crl_url;
    }
    
    /**
     * Pobiera z polityki podpisu zasady weryfikacji certyfikatów wystawiajacych
     */
    public static int getCAEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException
    {
        if(signaturePolicy == null) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikat\u00f3w urz\u0119d\u00f3w certyfikacji z CommonRules->TimestampTrustCondition");
        }
        // Each link from SignPolicyInfo down to CommonRules is null-checked before it is
        // dereferenced. If any is null, control falls through to the exception below instead of
        // raising a NullPointerException.
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null && 
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null) {
        	if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
        			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null) {
        		
        		// The result is the raw int inside the caCerts requirement; callers such as
        		// getApplicableCAEnuRevReqTTS convert it with EnuRevReq.fromInt.
        		return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition()
                .getTTSRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        	}
        }
        
           // Reached when any checked link is null; the message text names the policy path that
           // was expected.
           throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
            		"TimestampTrustCondition::ttsRevReq::caCerts");
    }
    
    /**
     * Same walk as getCAEnuRevReqTTS but returns the end-certificate requirement (endCertRevReq)
     * of the TTS revocation rules, with its own path in the exception.
     */
    public static int getEndEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException
    {
    	
        if(signaturePolicy == null) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu ko\u0144cowego TST z CommonRules->TimestampTrustCondition");
        }
        
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null && 
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null) {
        	if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
        			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null) {
        		
        		return  signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition()
        			.getTTSRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        	}
        }
        
           throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
            		"TimestampTrustCondition::ttsRevReq::endCertRevReq");
    }
    
    /**
     * Pobiera z polityki podpisu zasady weryfikacji certyfikatów wystawiajacych
     */
    public static int getCAEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException
    {
        // Same pattern as the TTS getters, but it reads SigningCertTrustCondition and its
        // signerRevReq; the int comes from caCerts.
        if(signaturePolicy == null) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikat\u00f3w urz\u0119d\u00f3w certyfikacji z CommonRules->SigningCertTrustCondition");
        }
        
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null && 
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null) {
        	if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
        			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
        		
        		return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition()
        			.getSignerRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        	}
        }
        
           throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
            		"SigningCertTrustCondition::signerRevReq::caCerts");
    }
    
    /**
     * Signer counterpart for the end certificate: it reads signerRevReq and then endCertRevReq
     * under SigningCertTrustCondition.
     */
    public static int getEndEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException
    {
    	
        if(signaturePolicy == null) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu ko\u0144cowego z CommonRules->SigningCertTrustCondition");
        }
        
        if (signaturePolicy.getSignPolicyInfo() != null && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null && 
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null) {
        	if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
        			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
        		
        		return  signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition()
        			.getSignerRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        	}
        }
        
           throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
            		"SigningCertTrustCondition::signerRevReq::endCertRevReq");
    }
    
    
    /**
     * Unlike the rev-req getters, it checks only down to SignatureValidationPolicy and passes its
     * commitment rules back unchanged. It throws separately for a missing SignPolicyInfo and a
     * missing SignatureValidationPolicy.
     */
    public static CommitmentRules getCommitmentRules(SignaturePolicy signaturePolicy) throws UniETSIException {
    	CommitmentRules res = null;
        if(null == signaturePolicy) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }

        if (signaturePolicy.getSignPolicyInfo() == null)
    		throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
        		"SignPolicyInfo");
        if(signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null) {
        	res =  signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommitmentRules();
        	} else
        throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
        		"SignatureValidationPolicy");
        
        return res;
    }


    /**
     * Resolves the end-certificate requirement for the TSA certificate. The policy's TTS value is
     * used first; failing that, the signer value from getApplicableEndEnuRevReqSigner; failing
     * that, the isHP default. Example: isHP true, TTS lookup throws, signer lookup throws, so the
     * result is clrCheck.
     */
    public static EnuRevReq getApplicableEndEnuRevReqTTS(PolicyInfo policyInfo, boolean isHP) throws PKIException
    {
    	
    	if(policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }
    	
    	// Policies carrying non-empty commitment rules are rejected with an unsupported-field
    	// error before any requirement is read.
    	if (true == policyInfo.hasNonEmptyCommitmentRules()) {
			throw new UniETSIException(
					PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
		}
    	
    	EnuRevReq enuRevReq = null;

    	// A UniETSIException from the policy lookup is logged at warn level and swallowed, so a
    	// missing TTS entry leads to the fallback instead of failing the call.
    	try {
    		enuRevReq = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqTTS());
    	} catch (UniETSIException e) {
    		logger.warn("Nie mozna odczyta\u0107 'endCertRevReq' z polityki podpisu z TimestampTrustCondition.",e);
    	}

    	// Triggered both when the lookup threw and when fromInt yielded null; the delegated call
    	// passes the same isHP through.
    	if(null == enuRevReq) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Wymaganie 'endEnuRevReq' dla cert. TSA nie jest okre\u015blone w polityce podpiu lub jest 'noCheck'; odczytuj\u0119 z zasad dla podpisuj\u0105cego");
    		}
    		enuRevReq=getApplicableEndEnuRevReqSigner(policyInfo, isHP);
    	}

    	if(logger.isDebugEnabled()) {
			logger.debug("Przyj\u0119to wymaganie 'endEnuRevReq' dla cert. TSA: " + enuRevReq);
		}
    	
    	return enuRevReq;
    }
    
    /**
     * CA-certificate counterpart of getApplicableEndEnuRevReqTTS, with the same commitment-rules
     * rejection and the same fallback chain through getApplicableCAEnuRevReqSigner.
     */
    public static EnuRevReq getApplicableCAEnuRevReqTTS(PolicyInfo policyInfo, boolean isHP) throws PKIException
    {
    	
    	if(policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }
    	
    	if (true == policyInfo.hasNonEmptyCommitmentRules()) {
			throw new UniETSIException(
					PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
		}
    	
    	EnuRevReq enuRevReq = null;

    	try {
    		enuRevReq = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqTTS());
    	} catch (UniETSIException e) {
    		logger.warn("Nie mozna odczyta\u0107 zasad weryfikacji 'caCert' z polityki podpisu z TimestampTrustCondition.", e);
    	}

    	if(null == enuRevReq) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Wymaganie 'CAEnuRevReq' dla cert. TSA nie jest okre\u015blone w polityce podpiu lub jest 'noCheck'; odczytuj\u0119 z zasad dla podpisuj\u0105cego");
    		}
    		enuRevReq=getApplicableCAEnuRevReqSigner(policyInfo, isHP);
    	}

    	if(logger.isDebugEnabled()) {
			logger.debug("Przyj\u0119to wymaganie 'CAEnuRevReq' dla cert. TSA: " + enuRevReq);
		}
    	
    	return enuRevReq;
    }



    /**
     * Last step of the end-certificate fallback chain. If the policy gives no usable value, a
     * constant default is chosen, so when the method returns normally the result comes from
     * fromInt or from one of the constants.
     */
    public static EnuRevReq getApplicableEndEnuRevReqSigner(PolicyInfo policyInfo, boolean isHP) throws PKIException
    {
    	if(policyInfo == null) {
            throw new IllegalArgumentException("'signaturePolicy' can't be null");
        }

    	EnuRevReq enuRevReq = null;

    	try {
    		enuRevReq = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqSigner());
    	} catch (UniETSIException e) {
    		logger.warn("Nie mozna odczyta\u0107 'endCertRevReq' z polityki podpisu z SigningCertTrustCondition.",e);
    	}

    	if(null == enuRevReq) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Wymaganie 'EndEnuRevReq' dla cert. podpisuj\u0105cego nie jest okre\u015blone w polityce podpisu");
    		}
    		// Example: with no signer entry in the policy, isHP true gives clrCheck and isHP false
    		// gives eitherCheck.
    		if(isHP) {
    			enuRevReq = endSignerClrRevReq;
    		}
    		else {
    			enuRevReq = endSignerEitherRevReq;
    		}
    	}

    	if(logger.isDebugEnabled()) {
    		logger.debug("Przyj\u0119to wymaganie 'EndEnuRevReq' dla cert. podpisuj\u0105cego: " + enuRevReq);
    	}

    	return enuRevReq;
    }

    /**
     * Same logic as getApplicableEndEnuRevReqSigner for the CA-certificate requirement, using the
     * caSigner defaults.
     */
    public static EnuRevReq getApplicableCAEnuRevReqSigner(PolicyInfo policyInfo, boolean isHP) throws PKIException
    {
    	if(policyInfo == null) {
    		throw new IllegalArgumentException("'policyInfo' can't be null");
    	}

    	EnuRevReq enuRevReq = null;

    	try {
    		enuRevReq = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqSigner());
    	} catch (UniETSIException e) {
    		logger.warn("Nie mozna odczyta\u0107 zasad weryfikacji 'caCert' z polityki podpisu z SigningCertTrustCondition.",e);
    	}

    	if(null == enuRevReq) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Wymaganie 'CAEnuRevReq' dla cert. podpisuj\u0105cego nie jest okre\u015blone w polityce podpisu");
    		}
    		if(isHP) {
    			enuRevReq = caSignerClrRevReq;
    		}
    		else {
    			enuRevReq = caSignerEitherRevReq;
    		}
    	}

    	if(logger.isDebugEnabled()) {
    		logger.debug("Przyj\u0119to wymaganie 'caEnuRevReq' dla cert. podpisuj\u0105cego: " + enuRevReq);
    	}

    	return enuRevReq;
    }
    
    /**
     * Returns the signer trust-point certificates. Both CertificateException and PKIException from
     * PolicyInfo are logged at debug level and swallowed. A null result is replaced with an empty
     * ArrayList, so this method never returns null.
     */
    public static Collection<X509Certificate> getApplicableTrustPointsSigner(PolicyInfo policyInfo) throws PKIException
    {
    	if(policyInfo == null) {
    		throw new IllegalArgumentException("'policyInfo' can't be null");
    	}

    	Collection<X509Certificate> trustPoints = null;

    	try {
    		trustPoints = policyInfo.getSignerTrustPoints();
    	} catch (CertificateException e) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Nie uda\u0142o si\u0119 odczyta\u0107 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
    		}
    	} catch (PKIException e) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Nie uda\u0142o si\u0119 odczyta\u0107 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
    		}
    	}
    	
    	// Only null is replaced here; an empty collection from PolicyInfo is returned as is.
    	if(null == trustPoints) {
    		trustPoints = new ArrayList<X509Certificate>();
    		if(logger.isDebugEnabled()) {
    			logger.debug("W polityce podpisu 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' nie wyst\u0119puje lub jest puste.");
    		}
    	}

    	return trustPoints;
    }
    
    /**
     * Returns the time-stamp trust points. If reading them fails, or yields null or an empty
     * collection, the signer trust points are used instead. The result is therefore never null,
     * but it may be empty when both sources are empty.
     */
    public static Collection<X509Certificate> getApplicableTrustPointsTts(PolicyInfo policyInfo) throws PKIException
    {
    	if(policyInfo == null) {
    		throw new IllegalArgumentException("'policyInfo' can't be null");
    	}

    	Collection<X509Certificate> trustPoints = null;

    	try {
    		trustPoints = policyInfo.getTtsTrustPoints();
    	} catch (CertificateException e) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Nie uda\u0142o si\u0119 odczyta\u0107 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; pr\u00f3buje odczyta\u0107 z SigningCertTrustCondition", e);
    		}
    	} catch (PKIException e) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Nie uda\u0142o si\u0119 odczyta\u0107 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; pr\u00f3buje odczyta\u0107 z SigningCertTrustCondition", e);
    		}
    	}
    	
    	// The isEmpty check makes an empty TTS list fall back as well, which the signer method
    	// does not do for its own list.
    	if(null == trustPoints || trustPoints.isEmpty()) {
    		trustPoints = getApplicableTrustPointsSigner(policyInfo);
    	}

    	return trustPoints;
    }
    
}
