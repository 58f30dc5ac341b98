package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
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

/**
 * Weryfikuje podpisy XAdES-X
 *
 */
class XAdesXVerifier extends XAdESCompleteVerifier {
    /**
     * Obiekt loggera
     */
    protected static final Logger logger = LoggerFactory.getLogger(XAdesXVerifier.class);

    /**
     * Dodaje strukturę XAdES-X (RefsOnlyTimeStamp) do podpisu.
     *
     * @param policy    polityka podpisu zawierająca algorytmy użyte do wygenerowania podpisu i odwołania do ujętych w dokumencie struktur
     */
    private void addRefsOnlyTimeStamp(XMLSignaturePolicy policy, boolean operatorVeto, String idSuffix) throws PKIException {
        // The checked exceptions thrown while building the stamp are wrapped as
        // EXTERNAL_EXCEPTION, carrying the class name of the cause.
        try {
            logger.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu");

            //Dodanie do podpisu znacznika czasu zabezpieczającego odwołania do struktur certyfikatów, CRL i OCSP
            SignatureUtil.addRefsOnlyTimeStamp(document, signature, idSuffix, policy, operatorVeto, properties);

            logger.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu zako\u0144czone");

        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Dodaje strukturę XAdES-X (SignAndRefsTimeStamp) do podpisu.
     *
     * @param policy    polityka podpisu zawierająca algorytmy użyte do wygenerowania podpisu i odwołania do ujętych w dokumencie struktur
     */
    private void addSigAndRefsTimeStamp(XMLSignaturePolicy policy, boolean operatorVeto, String idSuffix) throws PKIException {
        // The checked exceptions thrown while building the stamp are wrapped as
        // EXTERNAL_EXCEPTION, carrying the class name of the cause.
        try {
            logger.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu");

            //Dodanie do podpisu znacznika czasu zabezpieczającego podpis oraz odwołania do struktur certyfikatów, CRL i OCSP
            SignatureUtil.addSigAndRefsTimeStamp(document, signature, idSuffix, policy, operatorVeto, properties);

            logger.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu zako\u0144czone");
        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Tworzy strukturę związaną ze znacznikiem czasu wymaganym dla poziomu podpisu XAdES-X.
     * Dla XAdES-X typu 1 jest to znacznik 'id_aa_ets_escTimeStamp', a dla XAdES-X typu 2 jest to znacznik
     * 'id_aa_ets_certCRLTimestamp'.
     *
     * @param policy    polityka podpisu zawierająca algorytmy użyte do wygenerowania podpisu i odwołania do ujętych w dokumencie struktur
     */
    private void createTimeStampStructure(XMLSignaturePolicy policy, boolean operatorVeto) throws PKIException {
        // losowy sufiks identyfikatorow dodawanych elementow
        String idSuffix = "-" + UUID.randomUUID().toString();

        // pobranie listy zadan
        SigVerCheckList checks = getCheckList();

        // A freshly created stamp is marked as both intact and currently valid without validating
        // it. When the format is neither type, nothing is added and no task changes.
        if (isXType1()) {
            // dodawanie struktury XAdES-X Type 1
            addSigAndRefsTimeStamp(policy, operatorVeto, idSuffix);
            // ustawienie zadan jako zakonczone sukcesem
            checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        } else if (isXType2()) {
            // dodawanie struktury XAdES-X Type 2
            addRefsOnlyTimeStamp(policy, operatorVeto, idSuffix);
            // ustawienie zadan jako zakonczone sukcesem
            checks.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            checks.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        }
    }

    /**
     * Weryfikuje wskazaną strukturę reprezentującą znacznik czasu
     *
     * @param refsOnlyTimeStamp struktura reprezentująca zawarty w podpisie znacznik czasu 'id_aa_ets_certCRLTimestamp'
     * @param policy            polityka podpisu
     */
    protected void verifyRefsOnlyTimeStamp(RefsOnlyTimeStamp refsOnlyTimeStamp, XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
        logger.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + time);

        SigVerCheckList checks = getCheckList();

        try {
            // weryfikowana sygnatura znacznika czasu
            logger.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId());
            // Integrity is checked before the TSA certificate. The integrity task is therefore
            // marked SUCCEEDED even when the policy or path check below throws afterwards.
            boolean verified = refsOnlyTimeStamp.validate(validationContext);
            if (!verified) {
                logger.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFS_ONLY_TIME_STAMP_VALIDATION_FAILED, signature.getId(), refsOnlyTimeStamp.getId());
            }

            checks.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

            // czy certyfikat na podstawie którego weryfikowany jest znacznik spelnia wymagania polityki
            XAdESPolicyChecker.checkSignerCertificate(policy, refsOnlyTimeStamp.getTimeStampToken().getTSACertificate(), false);

            // A null time is what the loops in verifyTimeStamps and verifyTimeStampsLeniently
            // pass.
            verifyTimeStampCertificate(refsOnlyTimeStamp, policy, operatorVeto, time);

        } catch (XMLSignatureException exc) {
            throw new PKIException(exc, PKIErrorCode.EXTERNAL_EXCEPTION, exc.getClass().getName());
        } catch (UniX509StatusException exc) {
            // Certificate status failures are turned into verification failures, keeping the
            // original error code and its parameters.
            throw new UniXAdESVerifyException(exc, exc.getErrorCode(), exc.getErrorCodeParams());
        }
        logger.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zako\u0144czona");
        logger.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zako\u0144czona");
    }

    /**
     * Weryfikuje wskazaną strukturę reprezentującą znacznik czasu.
     *
     * @param timeStamp struktura reprezentująca zawarty w podpisie znacznik czasu 'id_aa_ets_escTimeStamp'
     * @param policy    polityka podpisu
     */
    protected void verifySigAndRefsTimeStamp(SigAndRefsTimeStamp timeStamp, XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
        logger.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + timeStamp.getId() + " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + time);
        SigVerCheckList checks = getCheckList();

        try {
            //Weryfikacja zawartego znacznika czasu 'id_aa_ets_escTimeStamp'
            logger.debug("Walidacja elementu SigAndRefsTimeStamp id: " + timeStamp.getId() + " sygnatury id: " + signature.getId());
            // Integrity is checked before the TSA certificate. The integrity task is therefore
            // marked SUCCEEDED even when the policy or path check below throws afterwards.
            boolean verified = timeStamp.validate(validationContext);
            if (!verified) {
                logger.debug("Walidacja elementu SigAndRefsTimeStamp id: " + timeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIG_AND_REFS_TIME_STAMP_VALIDATION_FAILED, signature.getId(), timeStamp.getId());
            }

            checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

            // czy certyfikat na podstawie którego weryfikowany jest znacznik spelnia wymagania polityki
            XAdESPolicyChecker.checkSignerCertificate(policy, timeStamp.getTimeStampToken().getTSACertificate(), false);

            // The operator-veto flag is passed here as the literal false, not the operatorVeto parameter.
            verifyTimeStampCertificate(timeStamp, policy, false, time);
        } catch (XMLSignatureException exc) {
            throw new PKIException(exc, PKIErrorCode.EXTERNAL_EXCEPTION, exc.getClass().getName());
        } catch (UniX509StatusException exc) {
            // Certificate status failures are turned into verification failures, keeping the
            // original error code and its parameters.
            throw new UniXAdESVerifyException(exc, exc.getErrorCode(), exc.getErrorCodeParams());
        }
        logger.debug("Walidacja elementu SigAndRefsTimeStamp id: " + timeStamp.getId() + " sygnatury id: " + signature.getId() + " zako\u0144czona");
        logger.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + timeStamp.getId() + " sygnatury id: " + signature.getId() + " na czas " + time + " zako\u0144czona");
    }

    /**
     * Zwraca czas ze struktury 'SigAndRefsTimeStamp' podpisu, jeżeli jej znacznik czasu
     * spełnia wymagania polityki 'policy'.
     *
     * @param xadesSignature reprezentacja podpisu
     * @param time          czas
     * @param policy        wykorzystywany profil podpisu
     * @return czas znacznika lub null, gdy znacznika brak lub nie jest ważny
     */
    protected Date getSigAndRefsTimeStampTime(XAdESSignature xadesSignature, Date time, XMLSignaturePolicy policy, boolean operatorVeto) {
        Date date = null;
        SigAndRefsTimeStamp sigAndRefsTimeStamp = SignatureUtil.getEarliestSigAndRefsTimeStamp(xadesSignature);

        // Verification failures are logged at debug level only and turned into a null result.
        // Callers must treat null as "no usable time".
        try {
            if (null != sigAndRefsTimeStamp) {
                verifySigAndRefsTimeStamp(sigAndRefsTimeStamp, policy, operatorVeto, time);

                TimeStampToken timeStampToken = sigAndRefsTimeStamp.getTimeStampToken();

                // The time is read only after verification has passed. A verified stamp without a
                // token still yields null.
                if (null != timeStampToken) {
                    date = timeStampToken.getTime();
                }
            }
        } catch (UniXAdESVerifyException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub wa\u017cny", exc);
            }
        } catch (IOException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub wa\u017cny", exc);
            }
        } catch (PKIException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub wa\u017cny", exc);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Pierwszy wa\u017cny czas ze znacznika 'id_aa_ets_escTimeStamp': " + date);
        }
        return date;
    }

    /**
     * Zwraca czas ze struktury 'RefsOnlyTimeStamp' podpisu, jeżeli jej znacznik czasu
     * spełnia wymagania polityki 'policy'.
     *
     * @param xadesSignature reprezentacja podpisu
     * @param time          czas
     * @param policy        wykorzystywany profil podpisu
     * @return czas znacznika lub null, gdy znacznika brak lub nie jest ważny
     */
    protected Date getRefsOnlyTimeStampTime(XAdESSignature xadesSignature, Date time, XMLSignaturePolicy policy, boolean operatorVeto) {
        Date date = null;
        RefsOnlyTimeStamp refsOnlyTimeStamp = SignatureUtil.getEarliestRefsOnlyTimeStamp(xadesSignature);

        // Verification failures are logged at debug level only and turned into a null result.
        // Callers must treat null as "no usable time".
        try {
            if (null != refsOnlyTimeStamp) {
                verifyRefsOnlyTimeStamp(refsOnlyTimeStamp, policy, operatorVeto, time);
                TimeStampToken timeStampToken = refsOnlyTimeStamp.getTimeStampToken();

                if (null != timeStampToken) {
                    date = timeStampToken.getTime();
                }
            }
        } catch (UniXAdESVerifyException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub wa\u017cny", exc);
            }
        } catch (IOException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub wa\u017cny", exc);
            }
        } catch (PKIException exc) {
            if (logger.isDebugEnabled()) {
                logger.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub wa\u017cny", exc);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Pierwszy wa\u017cny czas ze znacznika 'id_aa_ets_certCRLTimestamp': " + date);
        }
        return date;
    }

    /**
     * Weryfikuje listy znaczników czasu będące elementami typu 'RefsOnlyTimeStamp' i 'SigAndRefsTimeStamp'.
     *
     * @param xadesSignatureElement                            element sygnatury
     * @param timeStampList jedna z list znaczników czasu
     * @param policy        polityka podpisu
     */
    private void verifyTimeStamps(Element xadesSignatureElement, List<XMLStructure> timeStampList, XMLSignaturePolicy policy, boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
        logger.debug("Weryfikacja wszystkich element\u00f3w RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());
        SigVerCheckList checks = getCheckList();

        // Elements of any other type are skipped. The CURRENT_VERIFICATION task is set after each
        // verified element, so it reflects the last element that verified.
        for (XMLStructure el : timeStampList) {
            if (el instanceof RefsOnlyTimeStamp) {
                verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) el, policy, operatorVeto, null);
                checks.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            } else if (el instanceof SigAndRefsTimeStamp) {
                verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) el, policy, operatorVeto, null);
                checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            }
        }
        logger.debug("Weryfikacja wszystkich element\u00f3w RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zako\u0144czona");
    }

    /**
     * Weryfikuje wszystkie znaczniki czasu z listy, pomijając te, których weryfikacja się nie powiodła.
     *
     * @param xadesSignatureElem reprezentacja struktury podpisu
     * @param timeStampList      lista struktur znaczników czasu
     * @param policy             polityka
     */
    private void verifyTimeStampsLeniently(Element xadesSignatureElem, List<XMLStructure> timeStampList, XMLSignaturePolicy policy, boolean operatorVeto) {
        logger.debug("Weryfikacja wszystkich element\u00f3w RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());
        SigVerCheckList checks = getCheckList();

        // Each element has its own try block. A failure leaves that element's task untouched and
        // the loop continues with the next element.
        for (XMLStructure el : timeStampList) {
            if (el instanceof RefsOnlyTimeStamp) {
                try {
                    verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) el, policy, operatorVeto, null);
                    checks.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (IOException | PKIException e) {
                    logger.debug("Znacznik RefsOnlyTimeStamp nie mo\u017ce by\u0107 zaufany na czas bie\u017c\u0105cy");
                }
            } else if (el instanceof SigAndRefsTimeStamp) {
                try {
                    verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) el, policy, operatorVeto, null);
                    checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (IOException | PKIException e) {
                    logger.debug("Znacznik SigAndRefsTimeStamp nie mo\u017ce by\u0107 zaufany na czas bie\u017c\u0105cy");
                }
            }
        }
        logger.debug("Weryfikacja wszystkich element\u00f3w RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zako\u0144czona");
    }

    @Override
    protected void verifyElement(Element xadesSignatureElement, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
        // pobranie listy zadan
        SigVerCheckList checks = getCheckList();

        // domyslna wartosc zadan
        checks.putTasks(
                SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,          // elementy SigAndRefsTimeStamp (XAdES-X Type 1)
                SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,             // elementy RefsOnlyTimeStamp (XAdES-X Type 2)
                SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION // weryfikacja na czas ze znacznika escTimeStamp
        );

        // A failure of the base verification is kept here instead of being thrown at once. The
        // time-stamp steps below still run and can record successful tasks before the failure is
        // rethrown.
        PKIException exc = null;

        try {
            // weryfikacja podpisu
            super.verifyElement(xadesSignatureElement, nestedSignature, policy, operatorVeto);
        } catch (PKIException e) {
            exc = e;
        } catch (Exception e) {
            // Exceptions that are not PKIException are wrapped, so every path below rethrows only
            // a PKIException.
            exc = new PKIException(e);
        }

        // Integrity, policy and structure, and signer path building must all have succeeded.
        // Without them there is nothing for an X-level time stamp to protect.
        try {
            // minimalny zakres weryfikacji
            checks.require(
                    Status.SUCCEEDED,
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING
            );
        } catch (TaskStatusRequirementException e) {
            if (null == exc) {
                // A required task failed but the base verification threw nothing. The check list
                // and the exceptions disagree, so this is reported as an internal inconsistency.
                throw new RuntimeException(
                        "One of required tasks did not succeed without throwing an exception",
                        e
                );
            } else {
                throw exc;
            }
        }

        // lista znacznikow czasu typu escTimeStamp
        List<XMLStructure> escTimeStampsList = SignatureUtil.getTimeStamps(signature, ObjectID.id_aa_ets_escTimeStamp);
        // lista znacznikow czasu typu certCRLTimestamp
        List<XMLStructure> certCRLTimestampsList = SignatureUtil.getTimeStamps(signature, ObjectID.id_aa_ets_certCRLTimestamp);

        // Both kinds of time stamp are merged into one list for the lenient pass. Either source
        // list may be null, and that is treated as empty.
        List<XMLStructure> timeStampList = new ArrayList<>();

        if (null != escTimeStampsList) {
            timeStampList.addAll(escTimeStampsList);
        }
        if (null != certCRLTimestampsList) {
            timeStampList.addAll(certCRLTimestampsList);
        }

        // The signer path has no successful status check, either for the current time or for the
        // time of the signature time stamp. In that case the X time stamps are tried as an
        // alternative point in time for proving validity.
        if (
                false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                        &&
                        false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))
                ) {

            // The lenient pass records a CURRENT_VERIFICATION success for each stamp that
            // verifies. Stamps that fail are only logged, so one bad stamp does not stop the
            // others.
            verifyTimeStampsLeniently(xadesSignatureElement, timeStampList, policy, operatorVeto);

            // The signature time stamp must not be trusted at the current time, but it must be
            // intact and have a built path. A SigAndRefsTimeStamp must also be valid now. Only
            // then can the older signature time stamp be checked at the SigAndRefsTimeStamp time.
            if (
                    false == Status.SUCCEEDED.equals(checks.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                            &&
                            true == Status.SUCCEEDED.equals(checks.getTaskInfo(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION))                       // weryfikacja podpisu znacznika czasu
                            &&
                            true == Status.SUCCEEDED.equals(checks.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING))                          // tworzenie ścieżki zaufania
                            &&
                            true == Status.SUCCEEDED.equals(checks.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))               // weryfikacja znaczników czasu na czas bieżący
                    ) {

                // This is null when no SigAndRefsTimeStamp exists or when its verification fails.
                // Both cases skip the chain below.
                Date timeStampTime = getSigAndRefsTimeStampTime(signature, null, policy, operatorVeto);

                if (null != timeStampTime) {

                    checks.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);

                    // The chain goes back in time. The SigAndRefsTimeStamp time is used to verify
                    // the signature time stamp, and that stamp's time is then used to verify the
                    // signer certificate path.
                    Date date = getFirstValidTime(signature, timeStampTime, policy, operatorVeto);

                    if (null != date) {
                        checks.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);

                        // SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION is marked only after this
                        // call returns. If the path check throws, the task keeps its default
                        // value.
                        verifySignerCertificateAtTime(policy, operatorVeto, date);

                        checks.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                }
            }

            // This branch always ends by rethrowing the failure of the base verification, or, when
            // there was none, by reporting the inconsistent check list. The tasks recorded above
            // only enrich the check list that goes with it.
            if (null == exc) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
            }
            throw exc;
        }

        // Formats other than X type 1 and X type 2 only rethrow a stored failure of the base
        // verification. They do not look at X time stamps.
        if (isXType1() || isXType2()) {

            try {
                // Verifying or creating an X time stamp needs a built and intact signature time
                // stamp and correct certificate and revocation references. The X stamp covers
                // exactly those references.
                checks.require(
                        Status.SUCCEEDED,
                        SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                        SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                        SigVerTask.CERT_AND_REV_REFS_OK
                );
            } catch (TaskStatusRequirementException e) {
                if (null == exc) {
                    throw new RuntimeException(
                            "One of required tasks did not succeed without throwing an exception",
                            e
                    );
                } else {
                    throw exc;
                }
            }

            if (isXType1()) {
                // Existing escTimeStamps are verified strictly, so the first failing one ends
                // verification with an exception. When the list is empty or null, a new
                // SigAndRefsTimeStamp is added to the signature.
                if (null != escTimeStampsList && escTimeStampsList.size() > 0) {
                    verifyTimeStamps(xadesSignatureElement, escTimeStampsList, policy, operatorVeto);
                } else {
                    createTimeStampStructure(policy, operatorVeto);
                }
            } else if (isXType2()) {
                // Existing certCRLTimestamps are verified strictly. When the list is empty or
                // null, a new RefsOnlyTimeStamp is added.
                if (null != certCRLTimestampsList && certCRLTimestampsList.size() > 0) {
                    verifyTimeStamps(xadesSignatureElement, certCRLTimestampsList, policy, operatorVeto);
                } else {
                    createTimeStampStructure(policy, operatorVeto);
                }
            }
        } else {
            if (null != exc) {
                throw exc;
            }
        }
    }

    /**
     * Type 1 covers both the plain and the long XAdES-X form; this decides whether
     * SigAndRefsTimeStamp is verified or created.
     */
    private boolean isXType1() {
        return ValidationDataFormat.XADES_X_TYPE_1.equals(format) || ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(format);
    }

    /**
     * Type 2 covers both the plain and the long form; this decides whether RefsOnlyTimeStamp is
     * verified or created. Type 1 is always tested first, so a format matching both would be
     * treated as type 1.
     */
    private boolean isXType2() {
        return ValidationDataFormat.XADES_X_TYPE_2.equals(format) || ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(format);
    }

    /**
     * The format is assigned again after the superclass constructor has run, so isXType1 and
     * isXType2 read the value passed here.
     */
    public XAdesXVerifier(InputStream in, VerifyProperties verifyProperties, ValidationDataFormat format) throws IOException, PKIException {
        super(in, verifyProperties, format);
        this.format = format;
    }
}
