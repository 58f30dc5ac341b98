/*
 * Extends the T-level verifier to XAdES-C. After the inherited checks, it requires a verified
 * signer certificate path. It then either checks the existing CompleteCertificateRefs and
 * CompleteRevocationRefs or, when both are absent, validates the time stamps and caution period
 * and appends newly built refs. Failures from the inherited pass are held and rethrown only once a
 * required task on the shared SigVerCheckList is found unsuccessful.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

class XAdESCompleteVerifier extends XAdESTVerifier {
    private static final Logger logger = LoggerFactory.getLogger(XAdESCompleteVerifier.class);

    /**
     * Time stamps are checked and the caution period validated at the earliest signature time
     * before anything is added, so a failure there returns before the signature is changed. The
     * refs are then built from the inherited certificates, CRLs and OCSP responses and appended
     * with the signature's digest algorithm, with null for the remaining two arguments.
     */
    private void createTimeStampStructure(XMLSignaturePolicy policy, boolean operatorVeto) throws IOException,
            UniX509Exception, UniXAdESException, PKIException {
        try {
            logger.info("Tworzenie struktury XAdES-C podpisu");
            Date date = SignatureUtil.getEarliestSignatureTime(this.signature);
            this.validateTimeStamps(policy, operatorVeto, date);
            SignatureUtil.validateCautionPeriod(super.crls, super.ocspResponses, date,
                    new XAdESPolicyInfo(policy));
            // A fresh UUID suffix keeps the Ids of the two new refs elements from clashing with
            // Ids already in the signature.
            String idSuffix = "-" + UUID.randomUUID().toString();
            logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
            CompleteCertificateRefs certificateRefs = SignatureUtil.createCompleteCertificateRefsFromCollection(
                    super.properties, this.certificates, this.signerCertificate, idSuffix);
            CompleteRevocationRefs revocationRefs = SignatureUtil.createCompleteRevocationRefs(super.properties, this.crls, this.ocspResponses, idSuffix);
            this.signature.appendValidationRefs(certificateRefs, revocationRefs, null, null, this.digestAlgorithm);
            logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
            logger.info("Tworzenie struktury XAdES-C podpisu zakończone");
        } catch (CertificateEncodingException e) {
            // Every checked exception from building or appending the refs is wrapped as
            // EXTERNAL_EXCEPTION, with its class name as the parameter.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (MarshalException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (XMLSignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (CRLException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        }

    }

    /**
     * Both refs elements must be present, or INCOMPLETE_XADES_C_STRUCTURE is thrown. When both are
     * present, the certificate refs are compared with this.certificates, and for revocation refs
     * only their presence is required.
     */
    private void validateCompleteRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException, PKIException {
        if (null != certificateRefs && null != revocationRefs) {
            this.checkCompleteCertificateRefs(certificateRefs, this.certificates);
        } else {
            logger.error("Brak elementu CompleteCertificateRefs lub CompleteRevocationRefs");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE);
        }
    }

    /**
     * Takes the first value of each refs property and ignores any further occurrences. A missing
     * property stays null, which makes validateCompleteRefs throw.
     */
    private void validateSignatureRefs(XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException, PKIException {
        CompleteCertificateRefs certificateRefs = null;
        CompleteRevocationRefs revocationRefs = null;
        List certificateRefsList = SignatureUtil.getUnsignedPropertyValues(this.signature, ObjectID.id_aa_ets_certificaterefs);
        if (certificateRefsList.size() > 0) {
            certificateRefs = (CompleteCertificateRefs) certificateRefsList.get(0);
        }

        List revocationRefsList = SignatureUtil.getUnsignedPropertyValues(this.signature, ObjectID.id_aa_ets_revocationRefs);
        if (revocationRefsList.size() > 0) {
            revocationRefs = (CompleteRevocationRefs) revocationRefsList.get(0);
        }

        this.validateCompleteRefs(certificateRefs, revocationRefs, policy);
    }

    @Override
    protected void verifyElement(Element signatureElement, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto)
            throws IOException, UniXAdESVerifyException, PKIException {
        PKIException pki = null;
        SigVerCheckList checkList = this.getCheckList();
        // CERT_AND_REV_REFS_OK is registered before the inherited pass, whose failure is held in
        // pki and wrapped if it is not a PKIException.
        checkList.putTasks(new SigVerTask[]{SigVerTask.CERT_AND_REV_REFS_OK});

        try {
            super.verifyElement(signatureElement, nestedSignature, policy, operatorVeto);
        } catch (PKIException e) {
            pki = e;
        } catch (Exception e) {
            pki = new PKIException(e);
        }

        try {
            // These three tasks are preconditions for any refs handling. If one fails, the held
            // failure is rethrown, or a RuntimeException is thrown when the inherited pass raised
            // nothing.
            checkList.require(Status.SUCCEEDED, new SigVerTask[]{SigVerTask.INTEGRITY_VERIFICATION,
                SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                SigVerTask.SIGNER_CERT_PATH_BUILDING});
        } catch (TaskStatusRequirementException e) {
            if (null == pki) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }

            throw pki;
        }

        // When the signer path status was verified neither now nor at the time-stamp time, this
        // level cannot succeed. The refs are still checked so that problems get logged, but the
        // branch always ends by throwing either the held failure or a RuntimeException.
        if (false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
            try {
                this.validateSignatureRefs(policy);
            } catch (Exception e) {
                logger.error("", e);
            }

            if (null == pki) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
            } else {
                throw pki;
            }
        } else if (this.format.getLevel() >= ValidationDataFormat.XADES_C.getLevel() && !ValidationDataFormat.XADES_A.equals(this.format)) {
            // Refs are handled only for formats at or above XADES_C other than XADES_A. They also
            // require the signature time stamp's path to have been built and its current status
            // verified.
            try {
                checkList.require(Status.SUCCEEDED, new SigVerTask[]{SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION});
            } catch (TaskStatusRequirementException e) {
                if (null == pki) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
                }

                throw pki;
            }

            CompleteCertificateRefs certificateRefs = null;
            CompleteRevocationRefs revocationRefs = null;
            // Only the first value of each refs property is read, as in validateSignatureRefs.
            List certificateRefsList = SignatureUtil.getUnsignedPropertyValues(this.signature, ObjectID.id_aa_ets_certificaterefs);
            if (certificateRefsList.size() > 0) {
                certificateRefs = (CompleteCertificateRefs) certificateRefsList.get(0);
            }

            List revocationRefsList = SignatureUtil.getUnsignedPropertyValues(this.signature, ObjectID.id_aa_ets_revocationRefs);
            if (revocationRefsList.size() > 0) {
                revocationRefs = (CompleteRevocationRefs) revocationRefsList.get(0);
            }

            // If neither refs element exists yet, they are created. Any other combination goes to
            // validation, where a single present element fails as an incomplete structure. Both
            // routes then mark CERT_AND_REV_REFS_OK as SUCCEEDED.
            if (null == certificateRefs && null == revocationRefs) {
                this.createTimeStampStructure(policy, operatorVeto);
                checkList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            } else {
                this.validateCompleteRefs(certificateRefs, revocationRefs, policy);
                checkList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            }

        } else if (null == pki) {
        } else {
            // For formats below XADES_C, or for XADES_A, with the signer path verified, a held
            // failure is rethrown here; with none, the method returns normally.
            throw pki;
        }
    }

    public XAdESCompleteVerifier(InputStream in, VerifyProperties properties, ValidationDataFormat format) throws IOException,
            PKIException {
        super(in, properties, format);
        // Sets the format field whose level verifyElement compares with XADES_C and XADES_A.
        this.format = format;
    }
}
