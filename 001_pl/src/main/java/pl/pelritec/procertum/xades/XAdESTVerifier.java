package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * This verifier adds XAdES-T time-stamp handling on top of XAdESVerifier. A valid signature time
 * stamp can supply the time at which the signer certificate is checked, and a signature without a
 * stamp can be given one.
 */
class XAdESTVerifier extends XAdESVerifier {

    private static final Logger log = LoggerFactory.getLogger(XAdESTVerifier.class);

    /**
     * This method adds signature time stamp structure
     * @param policy A not null signature policy
     * @param operatorVeto The operator-veto flag passed on to the time stamp trust check
     */
    private void createTimeStampStructure(XMLSignaturePolicy policy,
                                          boolean operatorVeto) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
    /* * Create a new Signature TimeStamp and add it to the signature */
        try
        {
            log.debug("Tworzenie struktury XAdES-T podpisu");
            /** Add a new Signature TimeStamp to XAdES signature */
            SignatureUtil.addSignatureTimeStamp(document,
                    signature,
                    "-"+UUID.randomUUID().toString(),
                    policy,
                    operatorVeto,
                    properties);
            log.debug("Tworzenie struktury XAdES-T podpisu zakończone");
        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * This method checks the stamp's own signature and hashes first, then the TSA certificate's
     * trust tree and the stamp against the policy. A UniX509StatusException is turned into
     * UniXAdESVerifyException with the same error code and parameters.
     */
    protected void verifyTimeStamp(final XAdESTimeStamp timeStamp,
                                   final XAdESSignature signature,
                                   final XMLSignaturePolicy policy,
                                   final boolean operatorVeto,
                                   final Date signatureCreationTime) throws IOException, UniXAdESVerifyException, PKIException {
        validateTimeStampSignature(signature, timeStamp);

        // Weryfikacja danych znacznika czasu
        /*  timeStamp.validate(verificationContext); jest używane tylko do weryfikacji podpisu znacznika czasu i hashów;
            z tego powodu wymagane jest wykonanie checkTrustTrees() i checkTimeStamp() */
        try {
            log.debug("Weryfikacja znacznika czasu id: "+timeStamp.getId()+" sygnatury id: "+signature.getId());

            // timeStamp.validate does not check trust, so the TSA certificate's trust tree has to
            // be checked separately against the policy.
            XAdESPolicyChecker.checkTrustTrees(policy, timeStamp.getTimeStampToken().getTSACertificate(), false);
            checkTimeStamp(timeStamp, policy, false, signatureCreationTime);

        } catch (UniX509StatusException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }

        log.debug("Weryfikacja znacznika czasu sygnatury id: "+signature.getId()+" zakończona");
    }

    /** The same for a time stamp of the signature being verified. */
    protected void verifyTimeStamp(XAdESTimeStamp timeStamp, XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
        verifyTimeStamp(timeStamp, signature, policy, operatorVeto, time);
    }

    /**
     * Metoda sprawdza integralność znacznika czasu
     * Metoda aktualizuje checkListę w zależności od wyniku weryfikacji podpisu znacznika
     *
     * @param signature Podpis którego dotyczy znacznik
     * @param timeStamp Znacznik czasu do weryfikacji
     * @throws UniXAdESVerifyException jeżeli znacznik jest niezgodny.
     */
    private void validateTimeStampSignature(final XAdESSignature signature,
                                            final XAdESTimeStamp timeStamp) throws UniXAdESVerifyException {
        try {
            log.debug("Walidacja podpisu znacznika czasu id: "+timeStamp.getId()+" sygnatury id: "+signature.getId());

            // A false result and an XMLSignatureException are both reported as
            // UNI_TST_TIME_STAMP_VERIFY_ERROR with the stamp id. The checklist is updated only on
            // success.
            if(!timeStamp.validate(verificationContext))
            {
                log.error("Walidacja podpisu znacznika czasu id: "+timeStamp.getId()+" sygnatury id: "+signature.getId()+" nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
            }

            log.debug("Walidacja podpisu znacznika czasu id: "+timeStamp.getId()+" sygnatury id: "+signature.getId()+" zakończona");
            getCheckList().putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);

        } catch (XMLSignatureException e) {
            log.error("Walidacja podpisu znacznika czasu id: "+timeStamp.getId()+" sygnatury id: "+signature.getId()+" nieudana", e);
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
        }
    }

    @Override
    protected void verifyElement(Element element, boolean nestedSignature, XMLSignaturePolicy policy,
                                 boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
        //może zostać zwrócony inny wyjątek niż UniXADESVerifyException, bo w nadklasie mogą być wykonywane w obie pętle
        //muszę go zesterować żeby checklista nie wyrzucił wyjątku kiedy ma zapisać failed przed weryfikacją znacznika
        //zamiast tego muszę prze weryfikować znacznik i jeśli jest prawidłowy wydobyć certyfikat i weryfikować go na ten czas
        PKIException exceptionThrown = null;

        SigVerCheckList chkList = getCheckList();
        // These tasks are registered before the base verification runs, so each of them has an
        // entry in the checklist before later code marks it succeeded or reads it.
        chkList.putTasks(
                SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
                SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION
        );

        try {
            // Failures from the base verification are held back rather than thrown, so the
            // time-stamp path can still run and save a signature whose signer certificate status
            // check failed. Any other exception is wrapped so that one PKIException can be
            // rethrown later.
            super.verifyElement(element, nestedSignature, policy, operatorVeto);
        }  catch (PKIException e) {
            exceptionThrown = e;
        } catch (Exception e) {
            exceptionThrown = new PKIException(e);
        }

        try {
            // Integrity, policy and structure, and signer path building must have succeeded
            // whatever the time stamp says; if one did not, the held exception is rethrown. The
            // RuntimeException covers a checklist that shows a failure although nothing was
            // thrown.
            chkList.require(Status.SUCCEEDED,
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING);

        } catch (TaskStatusRequirementException e) {
            if(null == exceptionThrown)
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            else
                throw exceptionThrown;
        }

        // When the signer certificate's current status verified, the time stamp is only checked,
        // or created, for formats at XAdES-T level or above. XAdES-A is excluded as well.
        if(Status.SUCCEEDED.equals(chkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
        {
            if(this.dataFormat.getLevel() < ValidationDataFormat.XADES_T.getLevel() || ValidationDataFormat.XADES_A.equals(this.dataFormat))
            {
                return;
            }

            /** Get the signature time stamp for signature */
            SignatureTimeStamp timeStamp = SignatureUtil.getEarliestSignatureTimeStamp(signature);

            // Jeśli podpis nie zawiera znacznika czasu, tworzona jest struktura XAdES-T.
            if(null == timeStamp){ 
                // The new time stamp is read back from the signature, because
                // createTimeStampStructure adds it to the document and returns nothing.
                createTimeStampStructure(policy, operatorVeto);
                timeStamp = SignatureUtil.getEarliestSignatureTimeStamp(signature);
                chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
                chkList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            }
            // Passing null as the creation time verifies the stamp without comparing it to a
            // signature creation time.
            verifyTimeStamp(timeStamp, signature, policy, operatorVeto, null);
            chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
            chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
            chkList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            return;
        }
        else
        {
            // When the current status did not verify, the signer certificate is checked again at
            // the time taken from a valid signature time stamp. If no valid time can be found, the
            // result is the same as a failed check: the held exception is rethrown.
            Date timeFromTimestamp = getFirstValidTime(signature, null, policy, operatorVeto);

            if(null == timeFromTimestamp)
            {
                if(null == exceptionThrown)
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                else
                    throw exceptionThrown;
            }
            // These time-stamp tasks are set to succeeded before the signer is checked at the
            // stamp time. If that check then fails, they stay succeeded while the held exception
            // is thrown.
            chkList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,  Status.SUCCEEDED);
            chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,  Status.SUCCEEDED);
            chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION,  Status.SUCCEEDED);
            try {
                verifySignerCertificateAtTime(policy, operatorVeto, timeFromTimestamp);
                chkList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,  Status.SUCCEEDED);
            } catch (Exception e) {
                log.error("Błąd podczas weryfikacji certyfikatu na czas ze znacznika czasu", e);
                // The original exception from the base verification is rethrown, and the failure
                // from the check at the stamp time is only logged.
                throw exceptionThrown;
            }
        }
    }

    /**
     * Wydobywa ze znacznika czasu z podpisu pierwszy ważny czas znacznika czasu. Jeśli nie uda się wyciągnąć ważnego czasu to zwracana jest wartość null.
     * @param signature podpis z którego ma zostać pobrany czas
     * @param signatureCreationTime czas utworzenia podpisu
     * @return pierwszy ważny czas znacznika czasu
     */
    protected Date getFirstValidTime(final XAdESSignature signature,
                                     final Date signatureCreationTime,
                                     final XMLSignaturePolicy policy,
                                     final boolean operatorVeto) {
        Date timestampTime = null;

        /** Get the signature time stamp for signature */
        SignatureTimeStamp timeStamp = SignatureUtil.getEarliestSignatureTimeStamp(signature);
        if(null != timeStamp)
        {
            try
            {
                // The integrity check runs here and again inside verifyTimeStamp. Only the failure
                // here makes the method return null without logging.
                validateTimeStampSignature(signature, timeStamp);
            }
            catch(UniXAdESVerifyException e)
            {
                return null;
            }
            try {
                verifyTimeStamp(timeStamp, signature, policy, operatorVeto, signatureCreationTime);
                TimeStampToken timestamp = timeStamp.getTimeStampToken();
                if(null != timestamp) {
                    timestampTime = timestamp.getTime();
                }
            }
            catch (Exception e)
            {
                log.error("Znacznik czasu z podpisu nie jest zaufany lub ważny",e);
            }
        }
        if(log.isDebugEnabled()){
            log.debug("Pierwszy ważny czas ze znacznika czasu z podpisu: {}",timestampTime);
        }
        return timestampTime;
    }


    public XAdESTVerifier(InputStream is,
                          VerifyProperties properties,
                          ValidationDataFormat dataFormat) throws IOException, PKIException {
        super(is, properties);
        // dataFormat decides whether the verifier checks or creates a time stamp in verifyElement.
        this.dataFormat = dataFormat;
    }
}
