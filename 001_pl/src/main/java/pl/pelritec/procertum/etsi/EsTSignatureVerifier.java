/*
 * Verifies a CMS signature at the ES-T level, where a signature time stamp (an unsigned attribute
 * holding a time-stamp token over the signature value) can stand in for a signer certificate that
 * no longer checks out at the current time. verify runs the base verification first and then reads
 * the task statuses it left in the shared SigVerCheckList. If the current-status check failed, it
 * re-verifies the signer certificate at the time of a trusted time stamp. Otherwise it adds a time
 * stamp when none is trusted. The lookup methods pick the verified token with the latest
 * generation time and record the TSA certificate tasks in the same checklist.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Weryfikacja podpisów na poziomie ES-T (znacznik czasu sygnatury).
 */
class EsTSignatureVerifier extends EtsiSignatureVerifier {
    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(EsTSignatureVerifier.class);

    EsTSignatureVerifier(boolean verifyQualified, VerifyProperties verifyProperties) {
        super(verifyQualified, verifyProperties);
        // Set after the super call, so the base class and the level checks below treat this
        // verifier as ES-T.
        validationDataFormat = ValidationDataFormat.ES_T;
    }

    /** {@inheritDoc} */
    @Override
    public void verify(
            SignedDataStream signedDataStream,
            Object signer,
            Object parent,
            X509Certificate certificate,
            MessageDigest messageDigest
            ) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        // Holds the failure of the base verification so that the checklist, not the exception,
        // decides whether verification goes on; it is rethrown only when a required task failed or
        // no trusted time stamp can rescue the signature.
        PKIException superException = null;

        // Registers the time-stamp-time task before the base verification runs; it is marked
        // SUCCEEDED only after the signer certificate verifies at the time-stamp time.
        getCheckList().putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION);

        try {
            // Exceptions from the base class are caught rather than propagated, because a failed
            // current-status check of the signer certificate may still be acceptable at ES-T;
            // non-PKI exceptions are wrapped so that a single type can be rethrown.
            super.verify(signedDataStream, signer, parent, certificate, messageDigest);
        } catch (PKIException e) {
            superException = e;
        } catch (Exception e) {
            superException = new PKIException(e);
        }

        try {
            // Only integrity, policy/structure and path building are mandatory here; the
            // current-status verification is deliberately left out because it is handled by the
            // branch below.
            getCheckList().require(Status.SUCCEEDED, new SigVerTask[]{
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING
            });
        } catch (TaskStatusRequirementException e) {
            // A required task that failed without any exception from the base class is treated as
            // an inconsistent state rather than a verification result.
            if (null == superException) {
                throw new RuntimeException("One of required tasks did not succeed " +
                        "without throwing an exception", e);
            } else {
                throw superException;
            }
        }

        // The current-status check did not succeed, so the signer certificate gets a second chance
        // at the generation time of a trusted signature time stamp.
        if (!Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) ) {
            // sprawdzamy, czy mamy czas podpisu ze znacznika czasu i weryfikujemy certyfikat podpisującego na ten czas

            Date signatureTimeDate = getFirstValidSignatureTimeStampDate(signer, null);
            if (null == signatureTimeDate) {
                // With no trusted time stamp the original base failure is rethrown. If the base
                // call raised nothing, that is reported like the other unmet task requirements.
                if (null == superException) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                }
                throw superException;
            } else {
                try {
                    // Verifies the signer certificate as of the token's generation time instead of
                    // now; each checked key or provider exception is logged with the certificate's
                    // subject and serial number and mapped to UniETSIException with
                    // EXTERNAL_EXCEPTION.
                    verifySigningCertificate(signer, signaturePolicy, verifyQualified, signatureTimeDate);

                    getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);

                } catch (InvalidKeyException e) {
                    log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
                    throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
                } catch (KeyStoreException e) {
                    log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
                    throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
                } catch (NoSuchProviderException e) {
                    log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
                    throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
                } catch (NoSuchAlgorithmException e) {
                    log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
                    throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
                }
            }
        } else {
            // A target level below ES-T needs no signature time stamp, so nothing is added.
            if (validationDataFormat.getLevel() < ValidationDataFormat.ES_T.getLevel()) {
                return;
            }

            // The certificate is valid now but no trusted time stamp exists, so one is added to
            // upgrade the signature to ES-T.
            if (null == getFirstValidSignatureTimeStampDate(signer, null)) {
                log.info("Oznaczanie czasem sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));

                try {
                    addSignatureTimeStamp(signer);
                } catch (UniETSIException e) {
                    log.error("Błąd podczas dodawania znacznika czasu podpisu", e);
                    throw e;
                } catch (Exception e) {
                    log.error("Błąd podczas dodawania znacznika czasu podpisu", e);
                    throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
                }

                // The return value is ignored; the lookup is repeated so the freshly added token
                // is searched for and, when found, the TSA certificate tasks are recorded in the
                // checklist and its time is logged.
                getFirstValidSignatureTimeStampDate(signer, null);

                log.info("Oznaczanie czasem sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + " zakończone");
            }
        }
    }

    /**
     * Znajduje uznany za zaufany znacznik czasu podpisu (przy kilku - o najpóźniejszej dacie wystawienia).
     * Jeśli nie znajduje zaufanego znacznika czasu to zwraca wartość null.
     */
    protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signer, Date verificationDate) {
        // result and timeStampDate together track the best verified token so far; timeStampDate
        // changes only when a token passes every check.
        TimeStampToken result = null;

        Date timeStampDate = null;

        Attribute[] attributes = null;

        // For any other signer type attributes stays null, the loop is skipped and null is
        // returned.
        if (signer instanceof SignerInfo) {
            attributes = ((SignerInfo) signer).getUnsignedAttributes();
        } else if (signer instanceof CounterSignature) {
            attributes = ((CounterSignature) signer).getUnsignedAttributes();
        }

        if (null != attributes) {

            for (Attribute attribute : attributes) {
                if (null != attribute) {
                    boolean foundOne = false;
                    // Only attributes whose type equals SignatureTimeStampToken.oid are
                    // considered; all other unsigned attributes are ignored.
                    if (SignatureTimeStampToken.oid.equals(attribute.getType())) {
                        if (foundOne) {
                            throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
                        } else {
                            foundOne = true;
                        }
                        // A token that cannot be decoded (CMSParsingException or CodingException)
                        // is logged and skipped, and the search goes on with the next attribute.
                        try {
                            SignatureTimeStampToken signatureTimeStampToken = (SignatureTimeStampToken) attribute.getAttributeValue();
                            TimeStampToken candidateToken = new TimeStampToken(signatureTimeStampToken.toASN1Object());
                            Date candidateTSTDate = candidateToken.getTSTInfo().getGenTime();

                            // A candidate is checked only if it is later than the best verified
                            // one. Example: tokens at 10:00 (valid), 12:00 (invalid), 11:00
                            // (valid) give 10:00, then 12:00 fails and the best stays 10:00, then
                            // 11:00 passes, so the result is 11:00.
                            if (null == timeStampDate || candidateTSTDate.after(timeStampDate)) {
                                try {

                                    // Three checks in order: the imprint and signature of the
                                    // token, its conformity with the signature policy, then the
                                    // TSA certificate at verificationDate; a failure in any of
                                    // them skips this candidate.
                                    verifyTimeStampSignature(candidateToken, signer);

                                    EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, candidateToken);
                                    verifyTimeStampCertificate(UniTSTUtils.getSigningCertificate(candidateToken), signaturePolicy, false, verificationDate);

                                    // Reached only when all checks passed, so result never holds
                                    // an unverified token.
                                    result = candidateToken;

                                    timeStampDate = candidateTSTDate;
                                } catch (UniETSIVerifyException e) {
                                    log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                } catch (PKIException e) {
                                    log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                } catch (RuntimeException e) {
                                    // Runtime exceptions are not treated as an untrusted token;
                                    // they abort the whole search.
                                    throw e;
                                } catch (Exception e) {
                                    log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                }
                            }
                        } catch (CMSParsingException e) {
                            log.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
                        } catch (CodingException e) {
                            log.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
                        }
                    }
                }
            }
        }

        // A trusted token was found, so its TSA certificate path building and status verification
        // are recorded as succeeded in the shared checklist.
        if (null != result) {
            java.security.cert.X509Certificate signingCertificate = null;
            try {
                // The TSA certificate is needed here only for the log message; if it cannot be
                // read, the message shows null instead of failing the lookup.
                signingCertificate = UniTSTUtils.getSigningCertificate(result);
            } catch (Exception e) {
                log.debug("", e);
            }

            SigVerCheckList checkList = getCheckList();
            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);

            log.info("Znaleziono w podpisie najstarszy zaufany znacznik czasu z podpisu " +
                    "(cert TSA: " + (signingCertificate != null ? CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate) : null) + ")");

        } else {
            log.info("Nie znaleziono w podpisie zaufanego znacznika czasu z podpisu");
        }

        return result;
    }

    /**
     * Zwraca datę wystawienia znacznika czasu zwróconego przez getFirstValidSignatureTimeStampToken.
     * Jeśli nie znajduje zaufanego znacznika czasu to zwraca wartość null.
     */
    protected Date getFirstValidSignatureTimeStampDate(Object signer, Date verificationDate) {

        Date returnValue = null;
        TimeStampToken firstSignatureTimeStampToken = getFirstValidSignatureTimeStampToken(signer, verificationDate);

        // The date is the genTime of the chosen token, that is the latest verified one, or null
        // when none was trusted.
        if (firstSignatureTimeStampToken != null) {
            returnValue = firstSignatureTimeStampToken.getTSTInfo().getGenTime();
        }

        if (null != returnValue) {
            log.info("Pierwsza zaufany czas podpisu odczytany ze znacznika czasu: " + returnValue);
        }

        return returnValue;
    }

    /**
     * Verifies every timeStampToken attribute of the signer, each time binding it to the signature
     * value and verifying its signature. Up to the ES-A and ES-X-L levels it also checks the TSA
     * certificate and the signer certificate; at higher levels those checks are left to later
     * stages. Any failure propagates as an exception.
     */
    protected void verifySignatureTimeStamps(Object signer, SignaturePolicy signaturePolicy) throws CodingException, UniTSTException, NoSuchAlgorithmException, PKIException, IOException, CMSException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
        log.info("Weryfikacja atrybutu SignatureTimeStamp");

        Attribute[] attributes = null;
        TimeStampToken tsToken = null;

        if (signer instanceof SignerInfo) {
            attributes = ((SignerInfo) signer).getUnsignedAttributes();
        } else if (signer instanceof CounterSignature) {
            attributes = ((CounterSignature) signer).getUnsignedAttributes();
        } else {
            // Unlike the lookup method, an unsupported signer type is an argument error here
            // rather than an empty result.
            throw new java.lang.IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        for (int i = 0; i < attributes.length; i++) {
            Attribute attr = attributes[i];
            // Matched by ObjectID.timeStampToken; each matching attribute is verified, not just
            // the first.
            if (attr.getType().equals(ObjectID.timeStampToken)) {

                // attribute is a SignatureTimeStamp attribute
                SignatureTimeStampToken signatureTimeStampToken =
                        (SignatureTimeStampToken) attr.getAttributeValue();

                tsToken = new TimeStampToken(signatureTimeStampToken.toASN1Object());

                // sprawdza skrót i podpis znacznika czasu
                verifyTimeStampSignature(tsToken, signer);


                // Failing to extract the TSA certificate propagates from here, whereas the lookup
                // method treats it as an untrusted token.
                java.security.cert.X509Certificate tspCert = UniTSTUtils.getSigningCertificate(tsToken);

                // Below ES-A, no archive time stamp will later protect the TSA certificate, so it
                // must be valid now; at ES-A and above the check is deferred.
                if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
                    log.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu" +
                            "znacznika czasu na czas bieżący");

                    Date verificationTime = null;
                    EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, tsToken);

                    // A null time is what the log above calls the current time.
                    verifyTimeStampCertificate(tspCert, signaturePolicy, false, verificationTime);
                } else {
                    log.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu" +
                            "znacznika czasu zostanie przeprowadzonana późniejszym etapie weryfikacji");
                }
            }
        }
        // Below ES-X-L no revocation data will be embedded later, so the signer certificate is
        // verified here against the time-stamp time.
        if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG.getLevel()) {
            // take the date of the earliest timeStampToken contained in SignatureTimeStamp
            Date verificationTime = getFirstSignatureTimeStampDate(signer);
            log.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikację certyfikatu" +
                    "podpisującego na czas najwcześniej wystawionego znacznika czasu: " + verificationTime);
            verifySigningCertificate(signer, signaturePolicy, verifyQualified, verificationTime);
        } else {
            log.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu" +
                    "podpisującego przeprowadzona zostanie na późniejszym etapie weryfikacji");
        }

        log.info("Weryfikacja atrybutu SignatureTimeStamp zakończona");
    }

    /**
     * Checks that the token covers this signer's signature: the token's message imprint must equal
     * the hash of the signature value, computed with the imprint's own algorithm. It then verifies
     * the token's signature with the certificate carried in the token, and reports each failure as
     * UniETSIVerifyException.
     */
    private void verifyTimeStampSignature(TimeStampToken tsToken, Object signer) throws UniETSIVerifyException, NoSuchAlgorithmException, IOException {
        byte[] hashedMessage = tsToken.getTSTInfo().getMessageImprint().getHashedMessage();

        byte[] signatureValue = null;

        if (signer instanceof SignerInfo) {
            signatureValue = ((SignerInfo) signer).getSignatureValue();
        } else if (signer instanceof CounterSignature) {
            signatureValue = ((CounterSignature) signer).getSignatureValue();
        } else {
            throw new java.lang.IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        // The hash is taken over the raw signature value bytes, not over the signed content; e.g.
        // a SHA-256 imprint must equal SHA-256 of exactly those bytes.
        byte[] digest =
                Digest.digest(new ByteArrayInputStream(signatureValue), tsToken.getTSTInfo().getMessageImprint().getHashAlgorithm());

        if (!Arrays.equals(hashedMessage, digest)) {
            log.error("Błąd weryfikacji znacznika czasu SignatureTimeStamp. "
                    + "Skrót w znaczniku różni się od skrótu z danych");

            // signingCertificate, a field inherited from the base class, is used only to name the
            // certificate in the error.
            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
            );
        }

        java.security.cert.X509Certificate tspCert = null;
        try {
            // Any failure to obtain the TSA certificate is reported with the same error code as an
            // imprint mismatch.
            tspCert = UniTSTUtils.getSigningCertificate(tsToken);
        } catch (Exception e) {
            log.error("", e);
            throw new UniETSIVerifyException(
                    e,
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
            );
        }

        try {
            // Checks the token's signature against the certificate taken from the token itself.
            tsToken.verifyTimeStampToken(tspCert);
        } catch (TspVerificationException e) {
            log.error("Błąd weryfikacji znacznika czasu SignatureTimeStamp. "
                    + "Naruszona integralność podpisu znacznika");

            throw new UniETSIVerifyException(e,
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
            );
        }
    }


    /**
     * Adds a signature time stamp to the signer. Below ES-X-L the signer certificate is first
     * verified at the current time, so a failure stops the process before any token is added.
     */
    protected void addSignatureTimeStamp(Object signer) throws CodingException, PKIException, NoSuchAlgorithmException, IOException, CMSException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException {
        if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG_TYPE_1.getLevel()) {
            log.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikację certyfikatu" +
                    "podpisującego na czas bieżący");

            Date verficationTime = null;
            verifySigningCertificate(signer, signaturePolicy, verifyQualified, verficationTime);
        } else {
            log.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu" +
                    "podpisującego przeprowadzona zostanie na późniejszym etapie weryfikacji");
        }

        // Delegates the actual attribute creation, passing the current signature policy and
        // verifyProperties.
        EtsiSignatureAttributes.addSignatureTimeStamp(
                signer,
                signaturePolicy,
                false,
                verifyProperties);
    }
}
