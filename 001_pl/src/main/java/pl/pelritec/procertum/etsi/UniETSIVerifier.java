/*
 * Verifies a CMS signature to the ES-C level by running the inherited ES-T verification and then
 * handling the CompleteCertificateRefs and CompleteRevocationRefs unsigned attributes. verify lets
 * the superclass fill the shared SigVerCheckList and keeps any exception it throws. Each later
 * step is gated on required task statuses, and the stored exception is rethrown when a gate fails.
 * Once those gates pass, the refs are either added, built from the inherited certVals, crlVals and
 * ocspVals, or checked for presence if the signature already carries them. Each successful path
 * marks CERT_AND_REV_REFS_OK as succeeded.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;

class UniETSIVerifier extends EsTSignatureVerifier {

    private static final Logger logger3 = LoggerFactory.getLogger(UniETSIVerifier.class);

    /**
     * Sets the target format to ES_C so that verify reaches the refs handling unless the format's
     * level later ranks below ES_C.
     */
    UniETSIVerifier(boolean verifyQualified, VerifyProperties vp) {
        super(verifyQualified, vp);
        validationDataFormat = ValidationDataFormat.ES_C;
    }

    @Override
    public void verify(final SignedDataStream signedDataStream, final Object signerInfo, final Object parent, final X509Certificate signingCertificate, final MessageDigest cmpMessageDigest)
            throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {

        // The checklist is shared with the superclass, so the task statuses read below are the
        // ones super.verify recorded.
        final SigVerCheckList check = getCheckList();
        PKIException exc = null;

	    // Registers the refs task up front so the checklist tracks it even when verification stops
	    // before any step marks it succeeded.
	    check.putTasks(
	            SigVerTask.CERT_AND_REV_REFS_OK);

        // Exceptions are captured rather than propagated so the checklist can decide which failure
        // is reported; non-PKI exceptions are wrapped so a single PKIException variable holds
        // either kind.
        try {
            super.verify(signedDataStream, signerInfo, parent, signingCertificate, cmpMessageDigest);
        } catch (PKIException e) {
            exc = e;
        } catch (Exception e) {
	        exc = new PKIException(e);
        }

        try {
            // Integrity, policy/structure and signer path building are hard prerequisites; if any
            // did not succeed, the stored exception from super.verify is the one reported.
            check.require(Status.SUCCEEDED,
		            SigVerTask.INTEGRITY_VERIFICATION,
		            SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
		            SigVerTask.SIGNER_CERT_PATH_BUILDING);
        } catch (TaskStatusRequirementException e) {
	        // A failed requirement with no stored exception means a task failed silently, which is
	        // surfaced as an unchecked error instead of being swallowed.
	        if (null == exc) {
		        throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
	        }
	        throw exc;
        }

        // Passes only if neither the current-time nor the timestamp-time status check of the
        // signer's path succeeded; one confirmed status is enough to continue.
        if (!Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && !Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
            // signer's certificate status is unconfirmed: check the refs, then always report the earlier failure
            try {
                verifyCompleteRefs(signedDataStream, signerInfo, signaturePolicy);
            } catch (final Exception ex) {
                // Errors from the refs check are only logged here because the finally block below
                // replaces them with the earlier failure.
                logger3.error("", ex);
            } finally {
                // exc may be null here when super.verify finished without throwing yet left both
                // status tasks unsucceeded; that is reported like the other unmet task requirements.
                if (null == exc) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                }
                throw exc;
            }
        }

        // Below ES_C nothing about the refs is checked, so the method ends here and reports the
        // stored failure, if any.
        if (validationDataFormat.getLevel() < ValidationDataFormat.ES_C.getLevel()) {
            if (null != exc) {
                throw exc;
            }
            return;
        }

        try {
            // The signature timestamp's path must also be built and confirmed at current time
            // before refs can be added or trusted.
            check.require(Status.SUCCEEDED,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);
        } catch (TaskStatusRequirementException e) {
            if (null == exc) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }
            throw exc;
        }

        try {
            final CompleteCertificateRefs completeCertificateRefs = UniETSIUtils.getCompleteCertificateRefs(signerInfo);
            final CompleteRevocationRefs completeRevocationRefs = UniETSIUtils.getCompleteRevocationRefs(signerInfo);

            // Only a signature with neither attribute gets refs added; for example, one with
            // CompleteCertificateRefs but no CompleteRevocationRefs goes to verifyCompleteRefs,
            // which then throws for the missing revocation refs.
            if ((null == completeCertificateRefs) && (null == completeRevocationRefs)) {
                addCompleteRefs(signedDataStream, signerInfo, signaturePolicy);
            } else {
                verifyCompleteRefs(signedDataStream, signerInfo, signaturePolicy);
            }

        } catch (final InvalidKeyException ex) {
            // Each of these four crypto or keystore failures is logged with the signer's subject
            // and serial number, then wrapped in a UniETSIException that carries the exception's
            // class name.
            logger3.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
        } catch (final NoSuchAlgorithmException ex) {
            logger3.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
        } catch (final KeyStoreException ex) {
            logger3.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
        } catch (final NoSuchProviderException ex) {
            logger3.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
        }
    }

    /**
     * When enabled, the signing certificate is verified again at the first signature timestamp's
     * date before the refs are written, so the revocation data used for the refs matches that
     * time. If that check or either add fails, the task is not marked.
     */
    protected void addCompleteRefs(
        final SignedDataStream signedDataStream, final Object signerInfo, final SignaturePolicy signaturePolicy
    )
    throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
    UniCertificateStoreManagerException, NoSuchProviderException, CodingException, IOException, PKIException, SignatureException, CMSException {
        if (isAddCompleteRefsEnabled()) {
            logger3.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
            // Runs before the two adds because addCompleteCertificateRefs and
            // addCompleteRevocationRefs read the inherited certVals, crlVals and ocspVals rather
            // than fetching data themselves.
            verifySigningCertificate(signerInfo,signaturePolicy,verifyQualified, getFirstSignatureTimeStampDate(signerInfo));
            addCompleteCertificateRefs(signedDataStream, signerInfo, signaturePolicy);
            addCompleteRevocationRefs(signedDataStream, signerInfo, signaturePolicy);

            getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            logger3.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
        } else {
            getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            return;
        }

    }

    /**
     * Hook for subclasses; this class always enables adding refs.
     */
    protected boolean isAddCompleteRefsEnabled() {
        return true;
    }

    /**
     * Writes certificate refs for every entry of certVals except the first. An empty certVals
     * makes subList throw because the start index 1 exceeds the size 0.
     */
    protected void addCompleteCertificateRefs(final SignedDataStream signedDataStream, final Object signerInfo, final SignaturePolicy signaturePolicy)
    throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
    UniCertificateStoreManagerException, NoSuchProviderException, CodingException, IOException, PKIException {
        logger3.debug("Dodawanie CompleteCertificateRefs");

        final List<X509Certificate> problematicCertificates = new ArrayList<X509Certificate>();

        EtsiSignatureAttributes.addCertificateRefs(signedDataStream,
                                                   signerInfo,
                                                   signaturePolicy,
                                                   certVals.subList(1, certVals.size()));

        logger3.debug("Dodawanie CompleteCertificateRefs zakończone");
    }

    /**
     * Checks only that both attributes exist, certificate refs first. The first one missing
     * throws, and the task is then not marked succeeded.
     */
    protected void verifyCompleteRefs(SignedDataStream signedDataStream, Object signerInfo, SignaturePolicy signaturePolicy)
    throws CodingException, UniETSIVerifyException {

        checkCompleteCertificateRefs(signedDataStream, signerInfo, signaturePolicy);
        checkCompleteRevocationRefs(signedDataStream, signerInfo, signaturePolicy);
        getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);

    }

    /**
     * A CodingException while reading the attribute is logged and treated the same as an absent
     * attribute, so it ends in the missing-property error.
     */
    private void checkCompleteRevocationRefs(final SignedDataStream signedDataStream, final Object signerInfo, final SignaturePolicy signaturePolicy) throws UniETSIVerifyException {
        CompleteRevocationRefs completeRevocationRefs = null;
        try {
            completeRevocationRefs = UniETSIUtils.getCompleteRevocationRefs(signerInfo);
        } catch (CodingException e) {
            logger3.error("", e);
        }

        if (completeRevocationRefs == null) {
            throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteRevocationRefs");
        }
    }

    /**
     * Same rule as for revocation refs: a decoding error or an absent attribute both lead to the
     * missing-property exception naming CompleteCertificateRefs.
     */
    private void checkCompleteCertificateRefs(final SignedDataStream signedDataStream, final Object signerInfo, final SignaturePolicy signaturePolicy) throws UniETSIVerifyException {
        CompleteCertificateRefs cer = null;
        try {
            cer = UniETSIUtils.getCompleteCertificateRefs(signerInfo);
        } catch (CodingException e) {
            logger3.error("", e);
        }

        if (cer == null) {
            throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteCertificateRefs");
        }
    }

    private void addCompleteRevocationRefs(final SignedDataStream signedDataStream, final Object signerInfo, final SignaturePolicy signaturePolicy)
            throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException,
            UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException,
            UniCertificateStoreManagerException, UniCRLException, UniOCSPException,
            UniX509StatusException, IOException, PKIException, CMSException {
        logger3.debug("Dodawanie atrybutu CompleteRevocationRefs");
        // Builds the attribute from the inherited CRL and OCSP values, encodes it to ASN.1 and
        // tags it with the ETSI revocation-refs object identifier.
        CompleteRevocationRefs completeRevocationRefs = new CompleteRevocationRefs(crlVals, ocspVals);
        Attribute attribute = new Attribute(
                ObjectID.id_aa_ets_revocationRefs,
                new ASN1Object[]{ completeRevocationRefs.toASN1Object() });

        // Only SignerInfo and CounterSignature receive the attribute; for any other signerInfo
        // type nothing is added and no error is raised.
        if (signerInfo instanceof SignerInfo) {
            ((SignerInfo)signerInfo).addUnSignedAttribute(attribute);
        } else if (signerInfo instanceof CounterSignature) {
            ((CounterSignature)signerInfo).addUnsignedAttributes(new Attribute[]{ attribute });
        }
        logger3.debug("Dodawanie atrybutu CompleteRevocationRefs zakończone");
    }

}
