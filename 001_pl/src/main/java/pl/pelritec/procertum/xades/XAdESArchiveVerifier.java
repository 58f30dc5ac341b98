/*
 * Extends the XL verifier to the archive level. After the inherited checks, it decides whether the
 * signer's certificate path can be supported only through archive time stamps. If so, it verifies
 * every ArchiveTimeStamp, re-verifies the older sig-and-refs, refs-only and signature stamps at
 * the earliest archive time, and passes the resulting times to the caution period check. Failures
 * from the inherited pass are held locally and rethrown only when a required task on the shared
 * SigVerCheckList did not succeed. When the format is XADES_A and the signature is not a
 * countersignature, a new archive time stamp is appended to the document.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESTimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509StatusException;

class XAdESArchiveVerifier extends XAdESXLVerifier {
    private static final Logger logger8 = LoggerFactory.getLogger(XAdESArchiveVerifier.class);

    private void createArchiveStructure(XMLSignaturePolicy policy, boolean operatorVeto, String baseUri,
            URIDereferencer uriDereferencer) throws PKIException {
        // The random UUID suffix gives the Id attributes of the added elements a value that does
        // not repeat between calls, so archiving an already archived signature again does not
        // clash with the Ids already present.
        String idSuffix = "-" + UUID.randomUUID().toString();

        try {
            logger8.debug("Tworzenie struktury XAdES-A podpisu");
            SignatureUtil.addArchiveTimeStamp(super.document, super.signature, idSuffix, policy, operatorVeto, baseUri, uriDereferencer, properties);
        } catch (XPathExpressionException e) {
            // Each of the three checked exceptions is wrapped the same way: EXTERNAL_EXCEPTION,
            // with the exception's class name as the only message parameter.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        }
    }

    /**
     * Checks one archive stamp in a fixed order: XML validation through the validate context, then
     * the TSA certificate against the policy trust trees, then the token through verifyTimeStamp
     * at date. A null date means the current time, as the first log line shows. operatorVeto is
     * accepted, but both the trust and the token checks here are called with false.
     */
    private void validateArchiveTimeStamp(DOMValidateContext valContext, ArchiveTimeStamp archiveTimeStamp,
            XMLSignaturePolicy policy, boolean operatorVeto, Date date) throws PKIException, IOException {
        logger8.debug("Weryfikacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " +
                super.signature.getId() + ". Weryfikacja na: " +
                (null == date ? "czas bieżący" : date.toString()) + "");

        try {
            logger8.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " +
                    super.signature.getId());
            // A false result becomes UniXAdESVerifyException carrying the signature Id and the
            // stamp Id, so the trust and token checks never run on a stamp that failed validation.
            if (!archiveTimeStamp.validate(valContext)) {
                logger8.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " +
                        super.signature.getId() + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_ARCHIVE_TIME_STAMP_VALIDATION_FAILED,
                        new String[]{super.signature.getId(), archiveTimeStamp.getId()});
            }

            logger8.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
            XAdESPolicyChecker.checkTrustTrees(policy, archiveTimeStamp.getTimeStampToken().getTSACertificate(), false);
            this.verifyTimeStamp(archiveTimeStamp, policy, false, date);
        } catch (XMLSignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
        }

        logger8.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " +
                super.signature.getId() + " zakończona");
    }

    /**
     * Each stamp is verified at the token time of the entry that follows it in the list, and the
     * final entry at the current time. Example with stamps A, B, C in that order: C is checked
     * now, B at C's time and A at B's time. A one-element list gives a single check at the current
     * time, and an empty list gives none. The inherited context field supplies the validate
     * context.
     */
    private void verifyTimeStamps(Element sigElem, List<ArchiveTimeStamp> timeStamps,
            XMLSignaturePolicy policy, boolean operatorVeto)
            throws UniXAdESVerifyException, PKIException, IOException {
        logger8.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + this.signature.getId());

        // Weryfikacja wszystkich znaczników czasu
        for (int i = 0; i < timeStamps.size(); i++) {
            // i + 1 == size marks the last index, which is what lets the else branch read get(i +
            // 1) without going out of range.
            if (timeStamps.size() == i + 1) {
                // Weryfikacja najnowszego ArchiveTimeStamp na bieżący czas
                this.validateArchiveTimeStamp(context, timeStamps.get(i), policy, operatorVeto, null);
            } else { // Weryfikacja na czas wygenerowania nowszego znacznika
                this.validateArchiveTimeStamp(context, timeStamps.get(i), policy, operatorVeto,
                        timeStamps.get(i + 1).getTimeStampToken().getTime());
            }
        }

        logger8.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + this.signature.getId() + " zakończona");
    }

    /**
     * Checks every value stored under ObjectID.timeStampToken: the TSA certificate against the
     * trust trees, then the token at date, both with operatorVeto false. A UniX509StatusException
     * is re-raised as UniXAdESVerifyException, keeping its error code and parameters.
     */
    private void validateSignatureTimeStamps(XMLSignaturePolicy policy, boolean operatorVeto,
            Date date) throws IOException, UniXAdESVerifyException, PKIException {
        try {
            List<SignatureTimeStamp> signatureTimeStamps =
                    (List<SignatureTimeStamp>) SignatureUtil.getUnsignedPropertyValues(super.signature, ObjectID.timeStampToken);

            for (SignatureTimeStamp signatureTimeStamp : signatureTimeStamps) {
                XAdESPolicyChecker.checkTrustTrees(policy, signatureTimeStamp.getTimeStampToken().getTSACertificate(), false);
                this.verifyTimeStamp(signatureTimeStamp, policy, false, date);
            }

        } catch (UniX509StatusException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }

    private void validateEscAndCrlTimeStamps(XMLSignaturePolicy policy, boolean operatorVeto,
            Date date) throws IOException, UniXAdESVerifyException, PKIException {
        List<XAdESTimeStamp> timeStamps;

        try {
            timeStamps = (List<XAdESTimeStamp>) SignatureUtil.getUnsignedPropertyValues(super.signature, ObjectID.id_aa_ets_escTimeStamp);

            for (XAdESTimeStamp escTimeStamp : timeStamps) {
                XAdESPolicyChecker.checkTrustTrees(policy, escTimeStamp.getTimeStampToken().getTSACertificate(), false);
                this.verifyTimeStamp(escTimeStamp, policy, false, date);
            }
        } catch (PKIException e) {
            logger8.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_escTimeStamp", e);
            throw e;
        }

        try {
            timeStamps = (List<XAdESTimeStamp>) SignatureUtil.getUnsignedPropertyValues(super.signature, ObjectID.id_aa_ets_certCRLTimestamp);

            for (XAdESTimeStamp escTimeStamp : timeStamps) {
                // Unlike the other stamp checks, the CRL time stamp passes operatorVeto
                // through to the trust tree check and the verification.
                XAdESPolicyChecker.checkTrustTrees(policy, escTimeStamp.getTimeStampToken().getTSACertificate(), operatorVeto);
                this.verifyTimeStamp(escTimeStamp, policy, operatorVeto, date);
            }
        } catch (PKIException e) {
            logger8.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_certCRLTimestamp", e);
            throw e;
        }
    }

    @Override
    protected void verifyElement(Element signatureElement, boolean nestedSignature,
            XMLSignaturePolicy policy, boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
        SigVerCheckList checkList = this.getCheckList();
        // These four tasks are registered before the inherited pass runs, so this method can later
        // read their status and set them to SUCCEEDED itself.
        checkList.putTasks(new SigVerTask[]{
            SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
            SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
            SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
            SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION
        });
        PKIException pki = null;

        // The inherited failure is kept in pki instead of escaping, so the checklist can decide
        // below whether it matters. Any non-PKIException is wrapped, which leaves a single
        // exception type to rethrow.
        try {
            super.verifyElement(signatureElement, nestedSignature, policy, operatorVeto);
        } catch (PKIException e) {
            pki = e;
        } catch (Exception e) {
            pki = new PKIException(e);
        }

        try {
            // Integrity, policy and structure, and signer path building are preconditions for
            // everything below. If any did not succeed, the held failure is rethrown; a
            // RuntimeException is thrown only when a task failed while the inherited pass raised
            // nothing.
            checkList.require(Status.SUCCEEDED, new SigVerTask[]{
                SigVerTask.INTEGRITY_VERIFICATION, SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                SigVerTask.SIGNER_CERT_PATH_BUILDING
            });
        } catch (TaskStatusRequirementException e) {
            if (null == pki) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }

            throw pki;
        }

        // The archive path is entered only when the signer path status was verified neither at the
        // current time, nor at the time-stamp time, nor at that time on embedded values. Otherwise
        // one of the else branches at the end handles the signature.
        if (false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))
                && false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION))) {
            List archiveTimeStamps = SignatureUtil.getArchiveTimeStamps(super.signature);
            // Without any archive stamp there is nothing to verify the signer path through, so the
            // held failure from the inherited pass becomes the result.
            if (null == archiveTimeStamps || archiveTimeStamps.isEmpty()) {
                if (null == pki) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                }
                throw pki;
            }
            this.verifyTimeStamps(signatureElement, archiveTimeStamps, policy, operatorVeto);
            // Reached only after a non-empty archive list was found. The earliest archive stamp
            // becomes the reference time for re-checking older stamps and a candidate caution
            // time.
            ArchiveTimeStamp earliestStamp = SignatureUtil.getEarliestArchiveTimeStamp(super.signature);

            SigAndRefsTimeStamp sigAndRefsTst = SignatureUtil.getEarliestSigAndRefsTimeStamp(super.signature);
            RefsOnlyTimeStamp refsOnlyTimeStamp = SignatureUtil.getEarliestRefsOnlyTimeStamp(super.signature);
            // Older stamps are re-verified only when the signature time stamp's path was verified
            // neither now nor at the X-T1 time. Each of the two checks below records its own task
            // and stores its failure only if pki is still empty, so the first failure is the one
            // kept.
            if (false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                    && false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))) {
                try {
                    if (null != sigAndRefsTst) {
                        // SigAndRefs is verified at the earliest archive stamp's time instead of
                        // now; RefsOnly below is handled the same way.
                        this.verifyTimeStamp(sigAndRefsTst, policy, operatorVeto, earliestStamp.getTimeStampToken().getTime());
                        checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                } catch (PKIException e) {
                    if (null == pki) {
                        pki = e;
                    }
                }

                try {
                    if (null != refsOnlyTimeStamp) {
                        this.verifyTimeStamp(refsOnlyTimeStamp, policy, operatorVeto, earliestStamp.getTimeStampToken().getTime());
                        checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                } catch (PKIException e) {
                    if (null == pki) {
                        pki = e;
                    }
                }

                // Signature time stamps are verified at the SigAndRefs time when that stamp was
                // just confirmed, and otherwise at the earliest archive time. The task recorded
                // differs accordingly: X_T1 in the first case, ARCHIVE_TST in the second.
                if (Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
                    try {
                        if (SignatureUtil.getEarliestSignatureTimeStamp(super.signature) != null) {
                            this.validateSignatureTimeStamps(policy, operatorVeto, sigAndRefsTst.getTimeStampToken().getTime());
                            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                        }
                    } catch (PKIException e) {
                        if (null == pki) {
                            ;
                        }
                    }
                } else {
                    try {
                        if (SignatureUtil.getEarliestSignatureTimeStamp(super.signature) != null) {
                            this.validateSignatureTimeStamps(policy, operatorVeto, earliestStamp.getTimeStampToken().getTime());
                            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                        }
                    } catch (PKIException e) {
                        if (null == pki) {
                            ;
                        }
                    }
                }
            }

            Date earliestTst = null;
            Date caution;
            // earliestTst is chosen by priority. It is the signature time if the signature stamp's
            // path was verified by any route, else the SigAndRefs time if that stamp was verified,
            // else the earliest archive time.
            if (Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                    || Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))
                    || Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
                earliestTst = SignatureUtil.getEarliestSignatureTime(super.signature);
            } else if (Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))
                    || Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
                earliestTst = sigAndRefsTst.getTimeStampToken().getTime();
            } else {
                earliestTst = earliestStamp.getTimeStampToken().getTime();
            }

            // caution ends up as the minimum of the verified SigAndRefs time, the verified
            // RefsOnly time and the earliest archive time. Example: SigAndRefs at 10:00, RefsOnly
            // at 09:00 and archive at 12:00 gives 09:00; with neither of the first two verified it
            // is the archive time.
            caution = null;
            if (Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))
                    || Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
                caution = sigAndRefsTst.getTimeStampToken().getTime();
            }

            if (Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))
                    || Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))) {
                Date refsOnlyTime = refsOnlyTimeStamp.getTimeStampToken().getTime();
                if (null == caution || caution.after(refsOnlyTime)) {
                    caution = refsOnlyTime;
                }
            }

            Date archiveTime = earliestStamp.getTimeStampToken().getTime();
            if (null == caution || caution.after(archiveTime)) {
                caution = archiveTime;
            }

            // The certificate and revocation values are read from the signature itself and checked
            // together with both times under the policy and operatorVeto.
            this.validateCautionPeriod(SignatureUtil.getCertificateValues(super.signature),
                    SignatureUtil.getRevocationValues(super.signature), policy, operatorVeto, earliestTst, caution);

            // Only an XADES_A target appends a new archive stamp, and never to a countersignature,
            // which returns early.
            if (ValidationDataFormat.XADES_A.equals(this.format)) {
                if (nestedSignature) {
                    logger8.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
                    return;
                }

                this.createArchiveStructure(policy, operatorVeto, super.context.getBaseURI(), super.context.getURIDereferencer());
            }

        } else if (!ValidationDataFormat.XADES_A.equals(this.format)) {
            // The signer path was verified directly here, so below XADES_A the only outcome is
            // rethrowing a held failure; with none, the method returns normally.
            if (null != pki) {
                throw pki;
            }
        } else if (nestedSignature) {
            logger8.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
        } else {
            try {
                // Appending an archive stamp also requires CERT_AND_REV_VALUES_OK, with the same
                // rethrow rules as the first require.
                checkList.require(Status.SUCCEEDED, new SigVerTask[]{SigVerTask.CERT_AND_REV_VALUES_OK});
            } catch (TaskStatusRequirementException e) {
                if (null == pki) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
                }

                throw pki;
            }

            this.createArchiveStructure(policy, operatorVeto, super.context.getBaseURI(), super.context.getURIDereferencer());
        }
    }

    public XAdESArchiveVerifier(InputStream in, VerifyProperties properties, ValidationDataFormat format)
            throws IOException, PKIException {
        super(in, properties, format);
        // Sets the format field that verifyElement compares with XADES_A to decide whether to
        // append an archive stamp.
        this.format = format;
    }
}
