/*
 * Serves as the shared base for signature verifiers. It holds per-verification state that
 * subclasses fill in and read: the signing certificate, collected certificates, CRL and OCSP
 * response collections, the data format, the signature policy and status flags. It also supplies a
 * timestamp-certificate check, which turns the policy into revocation requirements for end-entity
 * and CA certificates, chosen by whether the signature is qualified, and hands them to the
 * certification-path verifier at the given time. Failures come back as UniETSIVerifyException for
 * certificate status problems and as PKIException for the other security-library errors.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

abstract class SignatureVerifierBase {
    protected boolean timeStampAdded = false;
    protected X509Certificate signingCertificate;
    
    /**
     * Starts as an empty list rather than null, so subclasses can add to it directly; the CRL and
     * OCSP lists below hold one collection per entry rather than single items.
     */
    protected List<java.security.cert.X509Certificate> certVals = new ArrayList<java.security.cert.X509Certificate>();
    protected List<Collection<X509CRL>> crlVals = new ArrayList<Collection<X509CRL>>();
    protected List<Collection<OCSPResponse>> ocspVals = new ArrayList<Collection<OCSPResponse>>();
    protected ValidationDataFormat validationDataFormat = null;
    protected SignaturePolicy signaturePolicy = null;
    /**
     * This class never sets this flag or timeStampAdded, so both stay false unless a subclass or
     * same-package code changes them.
     */
    protected boolean signingCertificateVerified = false;
    
    /**
     * Created once per verifier, and getCheckList returns this same object each time, so whatever
     * callers record in it belongs to this verifier instance.
     */
    private SigVerCheckList checkList = new SigVerCheckList();
    
    /**
     * Logger klasy
     */
    private static final Logger logger = LoggerFactory.getLogger(SignatureVerifierBase.class);

    /**
     * The body is empty, so on a class that doesn't override it, verification does nothing and
     * throws nothing.
     */
    public void verify( SignedDataStream sds, Object signerInfo, Object parent, X509Certificate signingCert, MessageDigest contentHash) throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {
            
    }

    /**
     * Weryfikuje certyfikat znacznika czasu
     * 
     * @param timeStampCert
     *            certyfikat znacznika czasu
     * @param signaturePolicy
     *            szczegoly walidacji sygnatury
     * @param qualified
     *            czy podpis jest kwalifikowany
     * @param verifyTime
     *            czas weryfikacji
     * @throws UniETSIVerifyException
     */
    protected void verifyTimeStampCertificate(java.security.cert.X509Certificate timeStampCert, SignaturePolicy signaturePolicy, boolean qualified, Date verifyTime) throws UniETSIVerifyException, PKIException, IOException {
        // Both arguments are checked up front with an unchecked IllegalArgumentException, before
        // the log line and the policy lookup use them.
        if (null == timeStampCert) {
            throw new IllegalArgumentException("'timeStampCert' mustn't be null");
        }

        if (null == signaturePolicy) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }

        try {
            logger.debug("Weryfikacja certyfikatu znacznika czasu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(timeStampCert) + "; signaturePolicy: " + signaturePolicy + "; qualified: " + qualified + "; verifyTime: " + verifyTime);

            ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
            // The qualified flag picks which revocation requirements apply to the timestamp
            // authority certificate and to its CA certificates; both come from the same policy
            // info.
            EnuRevReq endEnurevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, qualified);
            EnuRevReq caEnurevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, qualified);

            UniX509Factory.getInstance().verifyCertificationPath(timeStampCert, endEnurevReq, caEnurevReq, verifyTime, null);
        } catch (UniX509StatusException e) {
            // The status exception's error code and parameters are carried over, so callers see
            // the same code under the ETSI verify exception type.
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        } catch (InvalidKeyException e) {
            // Each remaining security-library failure is wrapped the same way, with
            // EXTERNAL_EXCEPTION and the original class name as the parameter; IOException is not
            // caught and passes through as declared.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    protected SigVerCheckList getCheckList() {
        return checkList;
    }
}
