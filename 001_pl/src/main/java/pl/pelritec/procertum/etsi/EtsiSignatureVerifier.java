/*
 * Verifies one CMS signer or countersigner against an ETSI signature policy after the inherited
 * integrity check, and offers helpers that pick time-stamp tokens out of unsigned attributes.
 * verify runs the parent check first, then checks the signer certificate's usage and path, and
 * chooses a policy: from the signed SignaturePolicyIdentifier (cached, configured or downloaded)
 * or a default BES policy file. It then checks that signed and unsigned attributes are supported,
 * runs the policy checker, adds attributes the policy mandates, and checks revocation. Progress is
 * recorded as SigVerTask statuses in the inherited check list, and downloaded policies go into a
 * static map shared by all instances.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.itext.ext.SigningCertificateUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.policy.CAdESPolicyUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.util.transport.HttpTransport;

import pelritec.x509.attr.SigPolicyQualifierInfo;
import pelritec.x509.attr.SignaturePolicyId;

class EtsiSignatureVerifier extends SignatureVerifier {

    private static final Logger log = LoggerFactory.getLogger(EtsiSignatureVerifier.class);

    /**
     * Used when the qualified-policy property is blank; getDefaultBESVerificationPolicy looks for
     * it on the class path first and then as a file path relative to the working directory.
     */
    private static final String DEFAULT_QUALIFIED_POLICY_PATH = "policy/default_bes_verification_qualified.spol";

    /**
     * Non-qualified counterpart of the path above, with the same class-path-then-file lookup when
     * the non-qualified property is blank.
     */
    private static final String DEFAULT_POLICY_PATH = "policy/default_bes_verification.spol";

    /**
     * Shared by every instance of this class. Keys are hex renderings of a policy hash. Only
     * downloadSignaturePolicy adds entries, getSignaturePolicy reads them, and nothing in this
     * class removes them, so a downloaded policy stays for the life of the class.
     */
    protected static Map<String, SignaturePolicy> policyCache = new HashMap<String, SignaturePolicy>();

    /**
     * Właściwości weryfikacji
     */
    protected VerifyProperties verifyProperties = new VerifyProperties();

    /**
     * Obtained from the factory when the verifier is created. The methods in this class call
     * UniCertificateStoreManagerFactory.getInstance() directly rather than reading this field.
     */
    protected UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();

    /**
     * @param verifyQualified     Czy weryfikacja dotyczy podpisu kwalifikowanego?
     * @param verifyProperties    Właściwości
     */
    public EtsiSignatureVerifier(boolean verifyQualified,
                                 VerifyProperties verifyProperties) {

        super();

        // The flag decides, in verify and in both countersignature checks, between a
        // qualified-path check and a plain digital-signature key-usage check plus path building.
        // It also selects which default BES policy is loaded.
        this.verifyQualified = verifyQualified;
        // Replaces the empty VerifyProperties from the field initializer. verify reads the
        // verifySignatureFormat property from it, so a null argument makes verify throw
        // NullPointerException at that lookup.
        this.verifyProperties = verifyProperties;
        this.validationDataFormat = ValidationDataFormat.ES;

    }

    /**
     * @param stream Strumień
     * @param signerinfo InformacjaOPodpisującym
     * @param parent Podpis, który kontrasygnata kontrasygnuje
     * @param signingCertificate CertyfikatSłużącyDoPodpisywania
     * @throws UniETSIException
     */
    @Override
    public void verify(SignedDataStream stream, Object signerinfo, Object parent, X509Certificate signingCertificate, MessageDigest messageDigest)
        throws CodingException, IOException,
               CertificateException, PKIException,
               CMSException, SignatureException {

        // Keeps the integrity failure, if any, so it can be rethrown later, but only when the
        // check list shows the integrity task did not succeed.
        PKIException integrityVerificationException = null;
        // Try to verify signature integrity.
        // In this format, we want to execute all post-integrity verification tasks,
        // therefore exceptions will be recorded instead of passing immediately.
        try {
            super.verify(stream, signerinfo, parent, signingCertificate, messageDigest);
        } catch (PKIException e) {
            integrityVerificationException = e;
        } catch (Exception e) {
            // Non-PKI exceptions are wrapped so that one PKIException type can be rethrown after
            // the check list is consulted.
            integrityVerificationException = new PKIException(e);
        }

        try {
            // The check list decides whether to stop, not the exception. If INTEGRITY_VERIFICATION
            // succeeded, any exception recorded above is dropped and the later checks still run.
            // If it did not succeed, the recorded exception is rethrown, or a RuntimeException
            // when the parent left the task unsuccessful without throwing.
            getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {
                    SigVerTask.INTEGRITY_VERIFICATION});
        } catch (TaskStatusRequirementException e) {
            if (null == integrityVerificationException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            } else {
                throw integrityVerificationException;
            }
        }

        // Registers the three tasks that this method marks SUCCEEDED one at a time below. An
        // exception thrown before a task is marked leaves that task at whatever status putTasks
        // gave it.
        getCheckList().putTasks(new SigVerTask[] {
                                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                                    SigVerTask.SIGNER_CERT_PATH_BUILDING,
                                    SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION});

        // Qualified verification requires a qualified certification path. Otherwise the
        // certificate needs the digital-signature key usage and a path that the store manager can
        // build.
        if (verifyQualified) {
            CertificateUsage.checkIsInQualifiedPath(signingCertificate);
        }
        else {
            if (!CertificateUsage.isForDigitalSignature(signingCertificate)) {

                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                           CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }

            // Called only for the check it performs, which throws when no path can be built. The
            // returned path is not kept, and verifySigningCertificate builds the path again later.
            UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signingCertificate);

        }

        // Reached only when the usage and path checks above did not throw.
        getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);
        // weryfikacja - wybór polityki podpisu

        // wymagany format podpisu (0 - dowolny, 1 - BES, 2 - EPES)
        int verifySignatureFormat = 0;

        // zdefiniowano właściwość verifySignatureFormat?
        String verifySignatureFormatProp = verifyProperties.getProperty("pl.pelritec.procertum.etsi.verifySignatureFormat");
        // Matched without regard to case: "epes" gives 2, "bes" gives 1, and any other text, such
        // as "ANY", leaves 0. With 0, the policy comes from the signature's policyId attribute
        // when there is one, and otherwise the default BES policy is used.
        if (verifySignatureFormatProp != null) {
            if (verifySignatureFormatProp.equalsIgnoreCase("BES")) {
                verifySignatureFormat = 1;
            }
            else if (verifySignatureFormatProp.equalsIgnoreCase("EPES")) {
                verifySignatureFormat = 2;
            }
        }

        // właściwość verifySignatureFormat = 2 (EPES) ?
        if (2 == verifySignatureFormat) {

            // podpis musi być podpisem EPES

            // podpis lub kontrasygnatura zawierają atrybut podpisany
            // SignaturePolicyIdentifier?

            if (signerinfo instanceof SignerInfo) {
                // EPES mode rejects a SignerInfo or CounterSignature without a policyId signed
                // attribute. getSignaturePolicy can still return null afterwards when that
                // attribute's value is ASN.1 NULL. A signer of any other type skips this test
                // entirely.
                if (null == ((SignerInfo)signerinfo).getSignedAttribute(
                            ObjectID.policyId)) {

                    throw new UniETSIException(
                                                  PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
                }
            } else if (signerinfo instanceof CounterSignature) {
                if (null == ((CounterSignature)signerinfo).getSignedAttribute(
                            ObjectID.policyId)) {

                    throw new UniETSIException(
                                                  PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
                }
            }

            // Pobranie polityki podpisu atrybutu SignaturePolicyIdentifier
            signaturePolicy = getSignaturePolicy(signerinfo);
        }
        // właściwość verifySignatureFormat = 1 (BES) ?
        else if (1 == verifySignatureFormat) {

            // podpis musi być podpisem BES

            // podpis ani kontrasygnatury nie zawierają
            // atrybutu podpisanego SignaturePolicyIdentifier?
            if (signerinfo instanceof SignerInfo) {
                // BES mode rejects a signer carrying a policyId signed attribute. It then always
                // verifies against the default BES policy chosen by the qualified flag, and never
                // uses a policy named in the signature.
                if (((SignerInfo)signerinfo).getSignedAttribute(
                            ObjectID.policyId) != null) {

                    throw new UniETSIException(
                                                  PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
                }
            } else if (signerinfo instanceof CounterSignature) {
                if (((CounterSignature)signerinfo).getSignedAttribute(
                            ObjectID.policyId) != null) {

                    throw new UniETSIException(
                                                  PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
                }
            }

            // Pobranie domyślnej polityki weryfikacji
            signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
        }
        // właściwość nie jest ustawiona
        else {

            // Pobranie polityki podpisu atrybutu SignaturePolicyIdentifier
            signaturePolicy = getSignaturePolicy(signerinfo);

            // polityka podpisu z atr. SignaturePolicyIdentifier jest ustawiona?
            if (null == signaturePolicy) {
                // Pobranie domyślnej polityki weryfikacji
                signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
            }
        }

        // Runs after the policy is chosen but before the policy checker. A signature with an
        // unsupported signed attribute, or with a SigningCertificate that does not name the
        // signer, is therefore rejected without consulting the policy.
        checkSignedAttributes(stream, signerinfo, signingCertificate);
        // Checks that the type of each unsigned attribute of the signer is supported by
        // ETSISignatureAttrSupport; digest algorithms are not examined there.
        checkDigestAlgorithm(signerinfo);

        try {

            // Subclasses override getOtherAttributesValues to pass extra attribute values into the
            // policy checker; the default is an empty map.
            Map<iaik.asn1.ObjectID, Object> otherAttributesValues = getOtherAttributesValues();

            // Throws when the signature does not meet the chosen policy. The steps after it run
            // only for a signature that passed, and in this order: mandated attributes are added,
            // the structure task is marked, and the certificate's current status is checked.
            EtsiSignaturePolicyChecker.checkSignaturePolicy(signaturePolicy,
                    stream,
                    signerinfo,
                    signingCertificate,
                    stream.getMode(),
                    null,
                    verifyProperties,
                    otherAttributesValues);


                    // May add a signature time stamp when the policy's verifier rules mandate one,
                    // so the signer can be changed as a side effect of verification.
                    addPolicyMandatedAttributes(signerinfo, signaturePolicy);

                    getCheckList().putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);

                    // A null verifyTime makes checkCautionPeriod measure against the current time
                    // and is passed unchanged to the revocation check.
                    verifySigningCertificate(signerinfo, signaturePolicy, verifyQualified, null);

                    getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);

        } catch (InvalidKeyException e) {
            // Each of the four checked exceptions below is logged with the signer's subject and
            // serial number. It is then rethrown as EXTERNAL_EXCEPTION, with the original
            // exception attached and its type name as the detail.
            log.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
             throw new UniETSIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
        } catch (KeyStoreException e) {
            log.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
        } catch (NoSuchProviderException e) {
            log.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
        } catch (NoSuchAlgorithmException e) {
            log.error("Błąd podczas weryfikacji podpisu: " +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
        }
    }

    /**
     * Note: Override where needed
     */
    protected Map<iaik.asn1.ObjectID, Object> getOtherAttributesValues() {
        // Returns a new mutable map on each call, so a caller can add entries without affecting
        // later calls.
        return new HashMap<iaik.asn1.ObjectID, Object>();
    }

    /**
     * Rejects the signer when any signed attribute type is unsupported. It then requires each
     * SigningCertificate, SigningCertificateV2 or experimental issuer-and-serial attribute to
     * identify signingCertificate. A signer that is neither SignerInfo nor CounterSignature, or
     * that has no signed attributes, passes both checks.
     */
    private void checkSignedAttributes(SignedDataStream stream,
                                       Object signerinfo,
                                       X509Certificate signingCertificate
                                       )
        throws SignatureException, SignatureAttributeSupportException {

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie atrybutów podpisanych...");
        }

        Attribute[] signedAttrs=null;
        if (signerinfo instanceof SignerInfo) {
            signedAttrs = ((SignerInfo)signerinfo).getSignedAttributes();
        } else if (signerinfo instanceof CounterSignature) {
            signedAttrs = ((CounterSignature)signerinfo).getSignedAttributes();
        }

        if (signedAttrs != null) {
            // The set removes duplicate types before the support check, so two signingTime
            // attributes are checked once; removing null keeps attributes without a type out of
            // the array passed on.
            Set<iaik.asn1.ObjectID> signedAttrOids = new HashSet<iaik.asn1.ObjectID>(signedAttrs.length);
            for (int i=0;i < signedAttrs.length; i++) {
                signedAttrOids.add(signedAttrs[i].getType());
            }
            signedAttrOids.remove(null);

            ETSISignatureAttrSupport etsiSigAttrSupport = new ETSISignatureAttrSupport();
            try {
                // Verify that all signed attributes are supported by the lib (i.e. handled by corresponding signature policy)
                etsiSigAttrSupport.checkSignedAttr(signedAttrOids.toArray(new iaik.asn1.ObjectID[] {}));

            } catch (SignatureAttributeSupportException se) {
                if(log.isDebugEnabled()) {
                    log.debug("Podpis zawiera nieobsługiwany atrybut podpisany");
                }

                // Rethrown unchanged, so the caller receives the specific unsupported-attribute
                // exception instead of a wrapped one.
                throw se;
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("Podpis nie zawiera nieobsługiwanych atrybutów podpisanych");
        }

        // Check that the SigningCertificate attribute, if present, matches the signing certificate.
        // SigningCertificate attribute is used to bind the signing certificate
        // to the signer's identifier from the signature.

        if (signedAttrs != null) {
            for (int i=0;i < signedAttrs.length; i++) {

                Attribute attr = signedAttrs[i];

                // Only the first value of each matching attribute is compared with the
                // certificate; any further values in the same attribute are not examined.
                if (attr.getType().equals(iaik.asn1.ObjectID.signingCertificate) ||
                    attr.getType().equals(SigningCertificateV2.oid) ||
                    attr.getType().equals(ObjectID.experimentalIssuerAndSerialNumber)) {

                    boolean matchesSignerCertificate = false;

                    try {
                        if(attr.getType().equals(iaik.asn1.ObjectID.signingCertificate)){
                            SigningCertificate signingCertificateAttr = new SigningCertificate(attr.getValue()[0]);
                            if (signingCertificateAttr.isSignerCertificate(signingCertificate)) {
                                matchesSignerCertificate = true;
                            } else {
                                matchesSignerCertificate = false;
                           }
                        }else if(attr.getType().equals(SigningCertificateV2.oid)){
                            SigningCertificateV2 signingCertificateV2Attr = new SigningCertificateV2(attr.getValue()[0]);
                            // A null ESSCertID from SigningCertificateUtil counts as a mismatch,
                            // and any non-null result counts as a match.
                            if (SigningCertificateUtil.getESSCertID(signingCertificate, signingCertificateV2Attr) == null) {
                                matchesSignerCertificate = false;
                            } else {
                                matchesSignerCertificate = true;
                            }
                        }else {
                            matchesSignerCertificate = matchesIssuerAndSerial(attr, signingCertificate);
                        }
                    } catch (Exception ex) {
                        // Any decoding or matching failure, including an unexpected ASN.1 type
                        // inside the attribute, becomes a SignatureException. A malformed
                        // attribute therefore rejects the signature just as a mismatch would.
                        log.error("Błąd podczas sprawdzania atrybutu SigningCertificate", ex);
                        throw new SignatureException("Błąd podczas sprawdzania atrybutu SigningCertificate", ex);
                    }

                    if (!matchesSignerCertificate) {
                        throw new SignatureException("Atrybut SignerCertificate nie zgadza się z rzeczywistym certyfikatem podpisującym");
                    }
                }
            }
        }
    }

    /**
     * Expects the attribute's first value to be a sequence whose first component is an issuer Name
     * and whose second is an INTEGER serial number. It returns true only when both equal the
     * certificate's issuer and serial.
     */
    private boolean matchesIssuerAndSerial(Attribute attr, X509Certificate signingCertificate) throws CodingException {

        ASN1Object attrValue = attr.getValue()[0];

        // Guards against being called with another attribute type; checkSignedAttributes only
        // calls it for the experimental type.
        if (false == attr.getType().equals(ObjectID.experimentalIssuerAndSerialNumber)) {
            throw new IllegalArgumentException("Illegal attribute type. Expected type: " + ObjectID.experimentalIssuerAndSerialNumber.getNameAndID());
        }

        ASN1Object issuerObj = attrValue.getComponentAt(0);
        ASN1Object serialNumberObj = attrValue.getComponentAt(1);

        if (issuerObj == null || serialNumberObj == null) {
            throw new CodingException("Cannot decode experimentalIssuerAndSerialNumber attribute");
        }

        Name attrIssuer = new Name(issuerObj);
        // A second component that is not an INTEGER throws ClassCastException, which
        // checkSignedAttributes turns into a SignatureException.
        BigInteger attrSerial = (BigInteger)((INTEGER)serialNumberObj).getValue();

        // The certificate's issuer is re-parsed from its DER encoding, so both sides are compared
        // as iaik Name objects rather than as strings.
        Name certIssuer = new Name(signingCertificate.getIssuerX500Principal().getEncoded());
        BigInteger certSerial = signingCertificate.getSerialNumber();

        if (attrIssuer.equals(certIssuer) && attrSerial.equals(certSerial)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects the signer when any unsigned attribute type is not supported by
     * ETSISignatureAttrSupport. Signers without unsigned attributes, or of a type other than
     * SignerInfo or CounterSignature, pass.
     */
    private void checkDigestAlgorithm(Object signerinfo)
            throws SignatureException, SignatureAttributeSupportException {

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie atrybutów niepodpisanych...");
        }

        Attribute[] unsignedAttrs=null;
        if (signerinfo instanceof SignerInfo) {
            unsignedAttrs = ((SignerInfo)signerinfo).getUnsignedAttributes();
        } else if (signerinfo instanceof CounterSignature) {
            unsignedAttrs = ((CounterSignature)signerinfo).getUnsignedAttributes();
        }

        if (unsignedAttrs != null) {
            Set<iaik.asn1.ObjectID> unsignedAttrOids = new HashSet<iaik.asn1.ObjectID>(unsignedAttrs.length);
            for (int i=0;i < unsignedAttrs.length; i++) {
                unsignedAttrOids.add(unsignedAttrs[i].getType());
            }
            unsignedAttrOids.remove(null);


            ETSISignatureAttrSupport etsiSigAttrSupport = new ETSISignatureAttrSupport();

            try {
                // Verify that all unsigned attributes are supported by the lib (i.e. handled by corresponding signature policy)
                etsiSigAttrSupport.checkUnsignedAttr(unsignedAttrOids.toArray(new iaik.asn1.ObjectID[] {}));

            } catch (SignatureAttributeSupportException se) {
                if(log.isDebugEnabled()) {
                    log.debug("Podpis zawiera nieobsługiwany atrybut niepodpisany");
                }

                throw se;
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("Podpis nie zawiera nieobsługiwanych atrybutów niepodpisanych");
        }
    }

    /**
     * Loads the default BES verification policy again on every call, without using policyCache.
     * The path comes from the qualified or non-qualified property and falls back to the built-in
     * path when the property is blank or unset.
     */
    protected SignaturePolicy getDefaultBESVerificationPolicy(boolean verifyQualified) throws IOException, UniETSIException {

        // Pobieranie domyślnej polityki weryfikacji
        SignaturePolicy dspol = null;
        InputStream dspolis = null;
        String dsPolicyPath = null;


        if (verifyQualified) {
            dsPolicyPath = CommonProperties.getInstance().
                                getProperty("pl.pelritec.procertum.etsi.policy.verification.qualified");
            if (StringUtils.isBlank(dsPolicyPath)) {
                dsPolicyPath = DEFAULT_QUALIFIED_POLICY_PATH;
            }

        } else {
            dsPolicyPath = CommonProperties.getInstance().
                                getProperty("pl.pelritec.procertum.etsi.policy.verification.nonqualified");
            if (StringUtils.isBlank(dsPolicyPath)) {
                dsPolicyPath = DEFAULT_POLICY_PATH;
            }
        }
        // The class path is tried first. Only when no resource of that name exists is the same
        // string opened as a file, and FileInputStream throws FileNotFoundException if that fails
        // too.
        dspolis = this.getClass().getClassLoader().
                            getResourceAsStream(dsPolicyPath);

        if (dspolis == null) {
            dspolis = new FileInputStream(dsPolicyPath);
        }
        try {
            // The stream is read as one ASN.1 object and wrapped as a SignaturePolicy. A decoding
            // error is logged and reported as UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED, without
            // the original cause.
            ASN1 asn = new ASN1(dspolis);
            ASN1Object signPolicyASN = asn.toASN1Object();
            dspol = new SignaturePolicy(signPolicyASN);
            if (log.isDebugEnabled()) {
                log.debug("Ustawiono domyślną politykę weryfikacji podpisu: " +
                              PolicyInfoUtil.getPolicyURL(dspol) + " ("
                              + dspol.getSignPolicyInfo().getSignPolicyIdentifier().getID() +
                              ")");
            }
            return dspol;
        } catch (CodingException e) {
            log.error("Błąd podczas pobierania domyślnej polityki weryfikacji podpisu", e);
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
        } finally {
            // Runs on success and on failure. dspolis cannot be null here, because a missing file
            // already threw when it was opened.
            dspolis.close();
        }
    }


    /**
     *
     * Weryfikuje kontrasygnaturę
     *
     * @param stream Strumień z SignedData
     * @param counterSignature Kontrasygnatura
     * @param counterSignerCert Certyfikat kontrasygnującego
     * @param signerInfo Informacja o podpisującym
     */
    @Override
    protected void verifyCounterSignature(SignedDataStream stream,
            CounterSignature counterSignature,
            java.security.cert.X509Certificate counterSignerCert,
            SignerInfo signerInfo) throws SignatureException,
            CodingException, CMSException, CertificateException,
            IOException, InvalidKeyException, NoSuchProviderException,
            KeyStoreException, NoSuchAlgorithmException, PKIException {

        // Checks the countersignature value against the SignerInfo it countersigns, using the
        // countersigner's public key. A false result is logged and reported with the
        // countersigner's identifier.
        if (false == counterSignature.verify(counterSignerCert.getPublicKey(), signerInfo)) {

            log.error("Błąd podczas weryfikacji kontrasygnaty: " + counterSignature.getSignerIdentifier());
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                              counterSignature.getSignerIdentifier().toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("Poprawnie zweryfikowano kontrasygnatę: " + counterSignature.getSignerIdentifier());
        }

        // sprawdzenie, czy kontrasygnata nie została zakontrasygnowana

        // Pobranie atrybutów niepodpisanych kontrasygnatury
        Attribute[] unsignedAttrs = counterSignature.getUnsignedAttributes();
        // Then walks nested countersignatures. Each one found among this countersignature's
        // unsigned attributes gets its certificate from the stream and the same usage and path
        // checks as the main signer. It is then checked recursively through the CounterSignature
        // overload, so chains of any depth are verified.
        if (unsignedAttrs != null) {

            // przeglądanie atrybutów niepodpisanych w celu znalezienia atrybutu countersignature
            for (int i = 0; i < unsignedAttrs.length; i++) {
                if (unsignedAttrs[i].getType().equals(iaik.asn1.ObjectID.countersignature)) {

                    CounterSignature cs = (CounterSignature) unsignedAttrs[i].getAttributeValue();
                    CertificateIdentifier signerId = cs.getSignerIdentifier();
                    X509Certificate csPubCert = UniETSIUtils.getCertificate(stream, signerId);

                    if (null == csPubCert) {

                        // A countersigner whose certificate cannot be found in the stream cannot
                        // be verified, and the whole check fails.
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, signerId.toString());
                    }

                    if (verifyQualified) {
                        CertificateUsage.checkIsInQualifiedPath(csPubCert);
                    }
                    else {
                        if (!CertificateUsage.isForDigitalSignature(csPubCert)) {

                            throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                                       CertificateInfoUtil.getSubjectAndSerialNumberString(csPubCert));
                        }

                        UniCertificateStoreManagerFactory.getInstance().getCertificationPath(csPubCert);

                    }

                    try {
                        // Resolves to the CounterSignature overload because counterSignature has
                        // that static type. A SignatureException from deeper levels is wrapped
                        // again with this level's signer identifier.
                        verifyCounterSignature(stream, cs, csPubCert, counterSignature);
                    } catch (SignatureException e) {
                        log.error("Błąd podczas weryfikacji kontrasygnaty: " + signerId.toString());
                        throw new UniETSIException(e,
                                                      PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                                      signerId.toString());
                    }
                }
            }
        }
    }

    /**
     * Weryfikuje kontrasygnaturę
     *
     * @param stream Strumień z SignedData
     * @param counterSignature Kontrasygnatura
     * @param counterSignerCert Certyfikat kontrasygnującego
     * @param previousSignerCounterSignature Kontrasygnatura, którą kontrasygnowano
     */
    @Override
    protected void verifyCounterSignature(SignedDataStream stream,
            CounterSignature counterSignature,
            java.security.cert.X509Certificate counterSignerCert,
            CounterSignature previousSignerCounterSignature) throws SignatureException,
            CodingException, CMSException, CertificateException,
            IOException, InvalidKeyException, NoSuchProviderException,
            KeyStoreException, NoSuchAlgorithmException, PKIException {

        // Same steps as the SignerInfo overload, except that the value checked is the previous
        // countersignature, so each level is verified against the one it directly countersigns.
        if (false == counterSignature.verify(counterSignerCert.getPublicKey(), previousSignerCounterSignature)) {

            log.error("Błąd podczas weryfikacji kontrasygnaty: " + counterSignature.getSignerIdentifier());
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                              counterSignature.getSignerIdentifier().toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("Poprawnie zweryfikowano kontrasygnatę: " + counterSignature.getSignerIdentifier());
        }

        // sprawdzenie, czy kontrasygnata nie została zakontrasygnowana

        // Pobranie atrybutów niepodpisanych kontrasygnatury
        Attribute[] unsignedAttrs = counterSignature.getUnsignedAttributes();
        if (unsignedAttrs != null) {

            // przeglądanie atrybutów niepodpisanych w celu znalezienia atrybutu countersignature
            for (int i = 0; i < unsignedAttrs.length; i++) {
                if (unsignedAttrs[i].getType().equals(iaik.asn1.ObjectID.countersignature)) {

                    CounterSignature cs = (CounterSignature) unsignedAttrs[i].getAttributeValue();
                    CertificateIdentifier signerId = cs.getSignerIdentifier();
                    X509Certificate csPubCert = UniETSIUtils.getCertificate(stream, signerId);

                    if (null == csPubCert) {

                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, signerId.toString());
                    }

                    if (verifyQualified) {
                        CertificateUsage.checkIsInQualifiedPath(csPubCert);
                    }
                    else {
                        if (!CertificateUsage.isForDigitalSignature(csPubCert)) {

                            throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                                       CertificateInfoUtil.getSubjectAndSerialNumberString(csPubCert));
                        }

                        UniCertificateStoreManagerFactory.getInstance().getCertificationPath(csPubCert);

                    }

                    try {
                        // Recursion goes one level deeper per nested countersignature. It stops
                        // when a countersignature has no unsigned attributes, or none of them is a
                        // countersignature.
                        verifyCounterSignature(stream, cs, csPubCert, counterSignature);
                    } catch (SignatureException e) {
                        log.error("Błąd podczas weryfikacji kontrasygnaty: " + signerId.toString());
                        throw new UniETSIException(e,
                                                      PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                                      signerId.toString());
                    }
                }
            }
        }
    }




    /**
     * Dodaje atrybuty wymagane przez podaną politykę podpisu.
     *
     * @param signerInfo InformacjaOPodpisującym SignerInfo lub CounterSignature
     * @param signaturePolicy Polityka podpisu
     * @throws UniETSIException W przypadku wystąpienia błędu.
     */

    private void addPolicyMandatedAttributes(Object signerInfo, SignaturePolicy signaturePolicy)
                throws CodingException, PKIException {

        // Acts only on the mandated unsigned attributes in the policy's verifier rules. When any
        // link in the chain leading to that list is null, nothing is added and the method returns
        // quietly.
        log.info("Dodawanie wymaganych przez politykę podpisu atrybutów");

        if (null == signaturePolicy || null == signaturePolicy.getSignPolicyInfo()


         || null == signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy()

         || null == signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
         || null == signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().
                                        getSignerAndVerifierRules()
         || null == signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().
                                        getSignerAndVerifierRules().getVerifierRules().
                                        getMandatedUnsignedAttr()) {

            return;
        }

        for (iaik.asn1.ObjectID attrID : signaturePolicy.getSignPolicyInfo().
                                                    getSignatureValidationPolicy().getCommonRules().
                                                    getSignerAndVerifierRules().
                                                    getVerifierRules().
                                                    getMandatedUnsignedAttr().getObjectsIDs()) {

            // Only the signature time stamp is handled. Any other mandated OID is logged and
            // skipped, and verification does not fail because of it.
            if (attrID.equals(iaik.asn1.ObjectID.timeStampToken))  {

                log.debug("Polityka wymaga dodania przez weryfikatora znacznika czasu podpisu (SignatureTimeStampToken)");

                // A signature time stamp that is already present satisfies the rule, so at most
                // one time stamp is added per call.
                if (null == EtsiSignatureAttributes.getUnsignedAttribute(signerInfo,
                                                                        iaik.asn1.ObjectID.timeStampToken)) {

                    EtsiSignatureAttributes.addSignatureTimeStamp(signerInfo,
                                                                  signaturePolicy,
                                                                  false,
                                                                  verifyProperties);
                        // Records that verification changed the signature by adding a time stamp.
                        timeStampAdded = true;
            }
                else {

                    log.info("Znacznik czasu podpisu już istnieje");
                }
            }
            else {

                log.info("Brak obsługi atrybutu " + attrID + " w polityce podpisu");
            }
        }
    }

    /**
     * Returns null when the signer has no policyId signed attribute or its value is empty or ASN.1
     * NULL. Otherwise it looks the policy up in policyCache by the hex of the attribute's hash,
     * then tries the URL configured for the policy OID, then the first SPuri qualifier. It throws
     * IllegalArgumentException when none of these yields a policy.
     */
    protected SignaturePolicy getSignaturePolicy(Object signerInfo)
            throws CodingException, UnknownHostException, MalformedURLException, IOException, UniETSIException {

        // Pobieranie polityki podpisu z atrybutu signaturePolicyID

        // Ustawiona polityka podpisu z atr. SignaturePolicyIdentifier
        SignaturePolicy spPol = null;

        Attribute attrSigPol = null;

        if (signerInfo instanceof SignerInfo) {

            attrSigPol = ((SignerInfo)signerInfo).getSignedAttribute(
                            ObjectID.policyId);

        } else if (signerInfo instanceof CounterSignature) {

            attrSigPol = ((CounterSignature)signerInfo).getSignedAttribute(
                            ObjectID.policyId);
        }

        if (attrSigPol != null) {

            // Pobranie obiektu z atr. SignaturePolicyId
            AttributeValue attrVal = attrSigPol.getAttributeValue();
            ASN1Object asnObj=attrVal.toASN1Object();
            // pusta wartość lub NULL - brak jawnie wskazanej polityki
            if (asnObj.getValue() == null || asnObj.getValue() instanceof NULL) {
                return null;
            }
            SignaturePolicyId signaturePolicyId = new SignaturePolicyId(attrVal.toASN1Object());

            byte[] hashValue = null;

            try {
                hashValue = signaturePolicyId.getHashValue();
            } catch (Exception e1) {

                // A failure reading the hash is rethrown as a CodingException that keeps the
                // original message and stack trace, so callers handle a single decoding exception
                // type.
                CodingException ce = new CodingException(e1.getMessage());
                ce.setStackTrace(e1.getStackTrace());
                throw ce;
            }

            // Wyszukanie polityki w buforze
            String policyIdHex = HexUtil.bytesToHex(hashValue);

            // The key is the attribute's own hash in HexUtil form. downloadSignaturePolicy stores
            // each policy under its getSignPolicyHash, so a cache hit depends on both rendering to
            // the same hex string.
            if (policyCache.containsKey(policyIdHex)) {

                spPol = policyCache.get(policyIdHex);
            }
            else {

                // Pobranie URL polityki z konfiguracji
                String spURL = CommonProperties.getInstance().
                        getProperty("pl.pelritec.procertum.etsi.policy." + signaturePolicyId.getSigPolicyID().getID());
                // The property name is the prefix followed by the policy OID; for example, OID
                // 1.2.3 reads pl.pelritec.procertum.etsi.policy.1.2.3. A configured URL is tried
                // before any URI in the signature, and a failed download there throws instead of
                // falling back.
                if (StringUtils.isNotBlank(spURL)) {

                    log.debug("Pobieranie polityki podpisu z: " + spURL);

                    spPol = downloadSignaturePolicy(spURL, hashValue);
                }

                // Qualifiers are still decoded after a configured download succeeded, but a URI is
                // used only while spPol is null. The loop ends after the first URI download.
                SEQUENCE sigPolQualifiers = signaturePolicyId.getSigPolicyQualifiers();
                if (sigPolQualifiers != null) {
                    for (Enumeration<?> ancest = sigPolQualifiers.getComponents();
                            ancest.hasMoreElements(); ) {
                        SigPolicyQualifierInfo sigPolicyQualifierInfo = null;
                        try {
                            sigPolicyQualifierInfo = new SigPolicyQualifierInfo(
                                    (ASN1Object) ancest.nextElement());
                        } catch (Exception e1) {
                            CodingException ce = new CodingException(e1.getMessage());
                            ce.setStackTrace(e1.getStackTrace());
                            throw ce;
                        }

                        // Only SPuri qualifiers are used; qualifiers of other types are decoded
                        // and then skipped.
                        if (sigPolicyQualifierInfo.
                                getSigPolicyQualifierId().
                                equals(ObjectID.id_spq_ets_sqt_uri)) {

                            if (spPol == null) {
                                IA5String URI_SPQ = sigPolicyQualifierInfo.getSPuri();
                                log.debug("Pobieranie polityki podpisu z: " +
                                          URI_SPQ.getValue());

                                spPol = downloadSignaturePolicy((String) URI_SPQ.
                                        getValue(), hashValue);
                                break;
                            }
                        }

                    }
                }
            }

            // Reached when the policy is not cached, has no configured URL, and has no SPuri
            // qualifier that could be downloaded.
            if (spPol == null) {
                throw new IllegalArgumentException(
                        "Failed to locate signature policy. Policy ID: " +
                        signaturePolicyId.getSigPolicyID().getID());
            }

        } // from attribute

        return spPol;
    }

    /**
     * Fetches the policy with an HTTP GET, decodes it as DER, checks it against the expected hash
     * and caches it. A malformed URL throws MalformedURLException before any request is made.
     * Download and decode failures become UniETSIException with separate error codes, each naming
     * the URL.
     */
    private SignaturePolicy downloadSignaturePolicy(String sURL, byte[] hashValue) throws CodingException, MalformedURLException, UniETSIException {

        SignaturePolicy pol = null;
        URL spURL = null;

        spURL = new URL(sURL);

        byte[] polBytes = null;
        try {
            polBytes = HttpTransport.doGET(spURL);
        } catch (Exception e) {

            log.error("Błąd podczas pobierania polityki podpisu", e);
            throw new UniETSIException(e,PKIErrorCode.SIGNATURE_POLICY_DOWNLOAD_ERROR,spURL.toString());
        }


        try {
            pol = new SignaturePolicy(DerCoder.decode(polBytes));
        }
        catch (Exception ex){

            log.error("Błąd podczas parsowania polityki podpisu", ex);
            throw new UniETSIException(ex,PKIErrorCode.SIGNATURE_POLICY_DECODING_ERROR,spURL.toString());
        }

        // Check if signature policy's hash matches with the provided hash
        CAdESPolicyUtils.validateSignaturePolicyHash(pol, hashValue);


        // Cache signature policy
        byte[]signPolicyHash = pol.getSignPolicyHash();
        // Stored under the hash that the decoded policy reports, in the same hex form that
        // getSignaturePolicy uses for lookups.
        policyCache.put(HexUtil.bytesToHex(signPolicyHash), pol);

        return pol;
    }

    /**
     * @param signerInfo InformacjaOPodpisującym
     * @return Najmłodszy ze znaczników czasu SignatureTimeStampToken
     * @throws CodingException
     * @throws UniETSIException
     */
    protected SignatureTimeStampToken getLatestSignatureTimeStampToken(Object signerInfo)
            throws CodingException, CMSParsingException, UniETSIException {

        // Scans every SignatureTimeStampToken attribute and keeps the one with the latest genTime.
        // Equal times keep the first in attribute order, because after is strict. For example,
        // stamps at 10:00, 12:00 and 11:00 return the 12:00 one, and a signer without such
        // attributes returns null.
        SignatureTimeStampToken latestStampToken = null;
        Date latestGenTime = null;

        Attribute signatureTimeStampTokenAttr = null;
        // Pobranie atrybutów niepodpisanych podpisu
        Attribute[] unsignedAttrs = null;
        if (signerInfo instanceof SignerInfo) {
            unsignedAttrs = ((SignerInfo) signerInfo).getUnsignedAttributes();
        } else if (signerInfo instanceof CounterSignature) {
            unsignedAttrs = ((CounterSignature) signerInfo).getUnsignedAttributes();
        } else {
            // Other signer types are rejected instead of being treated as having no attributes.
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        if (unsignedAttrs == null) {
            return null;
        }
        // wyszukanie żąd. atrybutu
        for (Attribute attr : unsignedAttrs) {
            if (attr.getType().equals(SignatureTimeStampToken.oid)) {

                signatureTimeStampTokenAttr = attr;
                // SignatureTimeStampToken

                SignatureTimeStampToken sigTST = (SignatureTimeStampToken)signatureTimeStampTokenAttr.getAttributeValue();

                // TimeStamp token
                TimeStampToken tst = new TimeStampToken(sigTST.toASN1Object());


                // Czas wystawienia znacznika czasu
                Date genTime = tst.getTSTInfo().getGenTime();

                if (null == latestGenTime || genTime.after(latestGenTime)) {

                    latestGenTime = genTime;
                    latestStampToken = sigTST;
                }
            }
        }
        return latestStampToken;
    }


    /**
     * Pobiera pierwszy ze znaczników czasowych określonego typu.
     *
     * @param objectID OID (typ) szukanego znacznika
     * @return pierwszy ze znaczników czasowych tego typu.
     */
    protected TimeStampToken getFirstTimeStampToken(Object signerInfo, iaik.asn1.ObjectID objectID)
            throws CodingException, CMSParsingException {

        // Returns the token of the given type with the earliest genTime, or null when there is
        // none. Equal times keep the earlier attribute, because before is strict. For example,
        // stamps at 12:00, 09:00 and 09:00 return the first 09:00 token.
        TimeStampToken first = null;
        Date oldestDate = null;

        Attribute timeStampAttr = null;

        Attribute[] unsignedAttrs = null;
        if (signerInfo instanceof SignerInfo) {
            unsignedAttrs = ((SignerInfo) signerInfo).getUnsignedAttributes();
        } else if (signerInfo instanceof CounterSignature) {
            unsignedAttrs = ((CounterSignature) signerInfo).getUnsignedAttributes();
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        if (unsignedAttrs == null) {
            return null;
        }
        // Searching for requested attribute
        for (Attribute attr : unsignedAttrs) {
            if (attr.getType().equals(objectID)) {

                timeStampAttr = attr;
                // TimeStamp token
                TimeStampToken tst = new TimeStampToken(timeStampAttr.getAttributeValue().
                                                        toASN1Object());

                Date genTime = tst.getTSTInfo().getGenTime();

                if ((null == oldestDate) || (genTime.before(oldestDate))) {

                    // Take the oldest of the time-stamp tokens of this type.

                    oldestDate = genTime;
                    first = tst;
                }
            }
        }
        return first;
    }


    /**
     * Pobiera pierwszy ze znaczników czasowych SignatureTimeStampToken.
     *
     * @return pierwszy ze znaczników.
     */
    protected TimeStampToken getFirstSignatureTimeStampToken(Object signerInfo)
            throws CodingException, CMSParsingException {

        // Returns the oldest SignatureTimeStampToken by genTime, which is not necessarily the
        // first one in attribute order.
        return getFirstTimeStampToken(signerInfo, SignatureTimeStampToken.oid);
    }


    /**
     * Zwraca datę najstarszego ze znaczników czasu SignatureTimeStampToken
     *
     * @param signerInfo InformacjaOPodpisującym
     * @return Data znacznika czasu
     * @throws CodingException
     * @throws UniTSTException
     * @throws NoSuchAlgorithmException
     * @throws PKIException
     * @throws IOException
     * @throws CMSException
     */
    protected Date getFirstSignatureTimeStampDate(Object signerInfo) throws
            CodingException,
            UniTSTException, NoSuchAlgorithmException, PKIException,
              IOException, CMSException {

        // Stays null when the signer has no signature time stamp, and callers receive that null.
        Date timeStamp = null;
        TimeStampToken first = getFirstSignatureTimeStampToken(signerInfo);

        // extract first signed time stamp token  date
        if (first != null) {
            timeStamp = first.getTSTInfo().getGenTime();
        }

        return timeStamp;
    }

    /**
     * Returns the generation time of the oldest TimeStampToken
     * with OID id_aa_ets_certCRLTimestamp.
     * @param signerInfo InformacjaOPodpisującym
     * @return Data znacznika czasu lub null
     * @throws CodingException
     * @throws UniTSTException
     * @throws NoSuchAlgorithmException
     * @throws PKIException
     * @throws IOException
     * @throws CMSException
     */
    protected Date getFirstCertCRLTimeStampDate(SignerInfo signerInfo) throws
            CodingException, UniTSTException, NoSuchAlgorithmException,
            PKIException, IOException, CMSException {


        Date timeStamp = null;
        // Null when the signer has no certCRL time stamp.
        TimeStampToken first = getFirstCertCRLTimeStampToken(signerInfo);

        // extract first signed time stamp token  date
        if (first != null) {
            timeStamp = first.getTSTInfo().getGenTime();
        }

        return timeStamp;
    }


    /**
     * Zwraca oldest time-stamp-token ze znacznikiem (atrybutem) certCRL
     *
     * @param signerInfo Informacja o podpisującym
     * @return Oldest timeStampToken
     * @throws CMSParsingException
     * @throws CodingException
     */
    protected TimeStampToken getFirstCertCRLTimeStampToken(SignerInfo signerInfo) throws
            CMSParsingException,
            CodingException {

        return getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_certCRLTimestamp);
    }


    /**
     * Returns the generation time of the oldest TimeStampToken
     * with OID id_aa_ets_escTimeStamp.
     * @param signerInfo InformacjaOPodpisującym
     * @return Data znacznika czasu lub null
     * @throws CodingException
     * @throws UniTSTException
     * @throws NoSuchAlgorithmException
     * @throws PKIException
     * @throws IOException
     * @throws CMSException
     */
    protected Date getFirstESCTimeStampDate(
            SignerInfo signerInfo) throws CodingException,
            UniTSTException, NoSuchAlgorithmException, PKIException,
                IOException, CMSException {

        Date timeStamp = null;
        // Null when the signer has no ES-C time stamp.
        TimeStampToken first = getFirstESCTimeStampToken(signerInfo);

        // extract first signed time stamp token  date
        if (first != null) {
            timeStamp = first.getTSTInfo().getGenTime();
        }

        return timeStamp;
    }


    /**
     * @param signerInfo InformacjaOPodpisującym
     * @return Najstarszy znacznik czasu ES-C (id_aa_ets_escTimeStamp) ze wskazanego SignersInfo.
     * @throws CMSParsingException
     * @throws CodingException
     */
    protected TimeStampToken getFirstESCTimeStampToken(Object signerInfo) throws
            CMSParsingException, CodingException {

        return getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_escTimeStamp);
    }


    /**
     * Zwraca najstarszy ze znaczników RefsTimeStamp.
     *
     * @param signerInfo InformacjaOPodpisującym
     * @return Najstarszy znacznik czasu refs (id_aa_ets_escTimeStamp lub id_aa_ets_certCRLTimestamp) ze wskazanego SignersInfo.
     *
     * @throws CMSParsingException
     * @throws CodingException
     */
    protected TimeStampToken getFirstRefsTimeStamp(Object signerInfo) throws CMSParsingException, CodingException {

        // The oldest stamp of each type is found first, and then the earlier of the two wins.
        // Equal genTimes give the certCRL stamp, because before is strict. When one is null the
        // other is returned, and when both are null the result is null.
        TimeStampToken stamp1 = getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_escTimeStamp);
        TimeStampToken stamp2 = getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_certCRLTimestamp);
        if (stamp1 == null) {
            return stamp2;
        } else if (stamp2 == null) {
            return stamp1;
        } else {
            Date date1 = stamp1.getTSTInfo().getGenTime();
            Date date2 = stamp2.getTSTInfo().getGenTime();

            return (date1.before(date2) ? stamp1 : stamp2);
        }

    }



    /**
     * Returns the generation time of the oldest archive-timeStamp on SignerInfo.
     *
     * @param signerInfo InformacjaOPodpisującym
     * @return Data najstarszego znacznika czasu ES-A ze wskazanego SignersInfo
     * @throws CodingException
     * @throws UniTSTException
     * @throws NoSuchAlgorithmException
     * @throws PKIException
     * @throws IOException
     * @throws CMSException
     */
    protected Date getFirstArchiveTimeStampDate(Object signerInfo) throws
            CodingException, UniTSTException, NoSuchAlgorithmException,
            PKIException, IOException, CMSException {

        Date timeStamp = null;
        // Null when the signer has no archive time stamp.
        TimeStampToken first = getFirstArchiveTimeStampToken(signerInfo);

        // extract first signed time stamp token  date
        if (first != null) {
            timeStamp = first.getTSTInfo().getGenTime();
        }

        return timeStamp;
    }


    /**
     * @param signerInfo InformacjaOPodpisującym
     * @return Najstarszy znacznik czasu ES-A (archive-timestamp) ze wskazanego SignersInfo.
     *
     * @throws CMSParsingException
     * @throws CodingException
     */
    protected TimeStampToken getFirstArchiveTimeStampToken(Object signerInfo) throws CMSParsingException, CodingException {

        return getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_archiveTimestamp);
    }

    /**
     * Pobiera kolejny ze znaczników czasowych archive-timestamp (zawartych w danym SignerInfo), gdy podano już poprzedni.
     *
     * @param  signerInfo SignerInfo zawierający znaczniki czasu.
     * @param archiveTimeStamp Znacznik czasu poprzedzający szukany.
     * @return Znacznik czasu dodany najwcześniej po podanym (null jeśli jest to ostatni z nich).
     */
    protected TimeStampToken getNextArchiveTimeStampToken(SignerInfo signerInfo, TimeStampToken archiveTimeStamp)
            throws CMSParsingException, CodingException {

        // Walks archive stamps in time order: start from getFirstArchiveTimeStampToken and call
        // this repeatedly with the last result until it returns null.
        return getNextTimeStampToken(signerInfo, ObjectID.id_aa_ets_archiveTimestamp, archiveTimeStamp);
    }


    /**
     * Pobiera kolejny ze znaczników czasowych (zawartych w danym SignerInfo) określonego typu, gdy podano już poprzedni.
     *
     * @param  signerInfo SignerInfo zawierający znaczniki czasu.
     * @param  objectID Typ znacznika czasu.
     * @param archiveTimeStamp Znacznik czasu poprzedzający szukany.
     * @return Znacznik czasu dodany najwcześniej po podanym (null jeśli jest to ostatni z nich).
     */
    protected TimeStampToken getNextTimeStampToken(SignerInfo signerInfo, iaik.asn1.ObjectID objectID, TimeStampToken archiveTimeStamp)
            throws CMSParsingException, CodingException {

        TimeStampToken next = null;

        // Picks the token of the given type with the smallest genTime strictly after the given
        // token's. For example, stamps at t1 < t2 < t3 return t2 when given t1, and null when
        // given t3. A stamp with the same genTime as the given one is never returned, so a walk
        // skips stamps with equal times.
        Date lastDate = archiveTimeStamp.getTSTInfo().getGenTime();
        Date nextDate = null;


        // Znajdź znacznik czasu dodany najwcześniej po podanym.

        Attribute[] unsignedAttrs = signerInfo.getUnsignedAttributes();

        for (Attribute attr : unsignedAttrs) {


            if (attr.getType().equals(objectID)) {


                // TimeStamp token z znacznikiem czasu
                TimeStampToken tst = new TimeStampToken(attr.getAttributeValue().toASN1Object());

                Date genTime = tst.getTSTInfo().getGenTime();

                if (genTime.after(lastDate)) { // znacznik czasu późniejszy niż podany


                    // next is null only until the first later stamp is found, so nextDate is
                    // always set before it is compared.
                    if (null == next // pierwszy kolejny znacznik czasu
                     || genTime.before(nextDate)) { // kolejny znacznik czasu dodany wczesniej

                        nextDate = genTime;
                        next  = tst;
                    }
                }

            }
        }

        return next;
    }


    public VerifyProperties getVerifyProperties() {
        return verifyProperties;
    }

    public void setVerifyProperties(VerifyProperties verifyProperties) {
        this.verifyProperties = verifyProperties;
    }

    /**
     * Builds a new path for any certificate through the factory's store manager, independently of
     * the signer checks in verify.
     */
    public CertificationPath buildPath(java.security.cert.X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException
    {
        return UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
    }

    /**
     * Does the full certificate check at most once while signingCertificateVerified stays false.
     * It builds the path of the signingCertificate field, checks the caution period, and checks
     * the path and revocation with the collected certVals, crlVals and ocspVals and
     * this.verifyQualified. Finally it checks the certificate against the policy. The flag is set
     * only after all steps succeed, so after a failure a later call repeats the work.
     */
    protected void verifySigningCertificate(Object signerInfo,
            SignaturePolicy signaturePolicy, boolean verifyQualified, Date verifyTime) throws
            IOException, PKIException, InvalidKeyException,
            CertificateException, KeyStoreException, SignatureException,
            NoSuchProviderException, NoSuchAlgorithmException,
              CodingException, CMSException {

        // Sprawdzenie waznosci certyfikatu tylko za pierwszym przebiegiem.

        if (false == signingCertificateVerified) {

            log.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");

            // zbuduj ścieżkę certyfikacji certyfikatu podpisującego
            log.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");

            CertificationPath certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signingCertificate);

            log.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate) +
                " na listach CRL i OCSP zgodnie z polityką podpisu");

            // Runs before the revocation check, so a signature still within its caution period is
            // rejected before any CRL or OCSP data is examined.
            checkCautionPeriod(signerInfo, signaturePolicy, verifyTime);

            EtsiSignaturePolicyChecker.verifyCertificationPathWithRevocation(signaturePolicy,
                                                                   certificationPath,
                                                                   verifyTime,
                                                                   certVals,
                                                                   crlVals,
                                                                   ocspVals,
                                                                   this.verifyQualified);



            log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
            EtsiSignaturePolicyChecker.checkSigningCertificate(signaturePolicy, CertificateUtils.convert(signingCertificate));

            signingCertificateVerified = true;
        }
        else {

            log.debug("Certyfikat podpisujący został już zweryfikowany");
        }

    }

    /**
     * Sprawdza czy cautionPeriod jeśli istnieje - został zachowany. Jeśli nie - throws exception.
     * Verification time = verifyTime (if not null) or now
     *
     * @param signerInfo SignerInfo
     * @param signaturePolicy Polityka
     * @param verifyTime Czas weryfikacji pozwala zweryfikować podpis dla starszego czasu
     * @throws UniETSIException
     * @throws CodingException
     */
    protected void checkCautionPeriod(Object signerInfo, SignaturePolicy signaturePolicy, Date verifyTime) throws UniETSIException, PKIException, CodingException {

        // Enforces the policy's caution period: the time from the signed signingTime to the
        // verification time must exceed it. A policy without a caution period means no check at
        // all. A caution period with no SigningTime signed attribute is an error.
        log.debug("Sprawdzanie cautionPeriod");
        ETSIPolicyInfo pi = new ETSIPolicyInfo(signaturePolicy);

        // Okres bezpieczeństwa
        DeltaTime cautionPeriod = pi.getCautionPeriodTTS();

        if (cautionPeriod != null) {

            Attribute signingTimeAttr = null;
            if (signerInfo instanceof SignerInfo) {
                signingTimeAttr = ((SignerInfo) signerInfo).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
            } else if (signerInfo instanceof CounterSignature) {

                signingTimeAttr = ((CounterSignature) signerInfo).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
            }

            if (null == signingTimeAttr) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY,
                                           "SigningTime");
            }

            // Czas z signing time
            Date signTime = ((SigningTime) signingTimeAttr.getAttributeValue()).get();

            // A null verifyTime means the current time; only the local parameter is reassigned.
            if (null == verifyTime) {
                verifyTime = new Date();
            }


            if (log.isDebugEnabled()) {
                log.debug("Obliczanie wartości DeltaTime, signingTime=" + signTime + ", verifyTime=" + verifyTime);
            }

            // obliczenie deltaTime
            DeltaTime deltaTime = DeltaTime.calculateDeltaTime(signTime, verifyTime);

            if (log.isDebugEnabled()) {
                log.debug("Weryfikacja DeltaTime, deltaTime=" + deltaTime +
                                ", expectedDeltaTime=" + cautionPeriod);
            }

            // Passes only when compare returns 1 or more. A null deltaTime, or any lower result
            // including 0, throws with the formatted signing time and the required period.
            if (deltaTime == null || DeltaTime.compare(deltaTime, cautionPeriod) < 1) {
                throw new UniETSIException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
                                                  DateFormatUtils.format(signTime, "yyyy-MM-dd HH:mm:ss"),
                                                  DateTimeUtil.formatDeltaTime(cautionPeriod));
            }

            log.debug("Weryfikacja DeltaTime zakończona");

        }
    }
}
