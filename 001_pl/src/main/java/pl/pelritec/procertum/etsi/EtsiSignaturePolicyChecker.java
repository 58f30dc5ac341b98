/*
 * Checks a CMS signature, its counter signatures and its time stamps against an ETSI signature
 * policy, and throws a coded exception at the first rule that is broken. checkSignaturePolicy runs
 * a fixed sequence. It first rejects policies that carry fields the checks cannot evaluate, then
 * tests the signature form, the mandated signed attributes, the signing certificate references,
 * the embedded certificates and the signer certificate's trust point. Separate static entry points
 * check time stamp tokens, verify certification paths with revocation data, and match digest
 * algorithms, signature algorithms and RSA key sizes against the policy's constraint groups
 * through one shared helper. No state is kept beyond constant tables of supported attribute OIDs.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.smime.ess.utils.ESSUtil;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgAndLength;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.AcceptablePolicySet;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.VerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Signer arguments typed Object are expected to be a SignerInfo or a CounterSignature, and every
 * attribute and certificate lookup branches on those two types.
 */
class EtsiSignaturePolicyChecker {

    private static final Logger LOG = LoggerFactory.getLogger(EtsiSignaturePolicyChecker.class);

    /**
     * Signed attribute OIDs these checks can handle. checkUnsupportedFields rejects any policy
     * whose SignerRules mandate a signed attribute outside this table.
     */
    private static ObjectID[] SIGNED_ATTRIBUTE_OIDS = new ObjectID[]{
            ObjectID.contentType
            , ObjectID.cms_data
            , ObjectID.messageDigest
            , ObjectID.signingTime
            , ObjectID.signingCertificate
            , SigningCertificateV2.oid
            , ObjectID.contentHint
            , pl.pelritec.procertum.ObjectID.policyId   //experimental policy identifier
    };

    /**
     * Only the signature time stamp token may be mandated as a signer-side unsigned attribute. Any
     * other mandated unsigned attribute makes checkUnsupportedFields reject the policy.
     */
    private static ObjectID[] MANDATED_UNSIGNED_ATTRIBUTE_OIDS = new ObjectID[]{
            ObjectID.timeStampToken, //timestamp
    };

    /**
     * The same single-entry whitelist, applied to the mandated unsigned attributes of the
     * VerifierRules.
     */
    private static ObjectID[] VERIFIER_UNSIGNED_ATTRIBUTE_OIDS = new ObjectID[]{
            ObjectID.timeStampToken,
    };


    /**
     * Main entry point; it applies the policy to one signer whose certificate is already resolved.
     * cmsSignatureType uses 1 for implicit and 2 for explicit, as checkExternalSignedData reads
     * it. pkcs7Attributes may supply a signing time Date when the signer lacks that attribute.
     * verProps may turn on the compatibility mode read by the certificate reference and signed
     * attribute checks. Each step throws on failure, so a later step runs only after every earlier
     * one has passed.
     */
    static void checkSignaturePolicy(
            SignaturePolicy policy
            , final SignedDataStream sdStream
            , final Object signerInfoObject  //generic type used to represent signer info and counter signature certs
            , final X509Certificate signingCert
            , final int cmsSignatureType //explicit/implicit
            , SignProperties sigProps
            , VerifyProperties verProps
            , Map<ObjectID, Object> pkcs7Attributes
    ) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException {
        LOG.info("Sprawdzenie zgodności podpisu z polityką podpisu");

        // A policy-condition failure is rethrown unchanged so its error code is kept. Any other
        // exception is wrapped, including a NullPointerException raised when the policy has no
        // SignPolicyInfo, so callers see every structural problem as a
        // SignaturePolicyConditionsException.
        try {
            checkUnsupportedFields(policy);
        } catch (SignaturePolicyConditionsException spce) {
            throw spce;
        } catch (Exception ex) {
            throw new SignaturePolicyConditionsException(ex);
        }

        // The remaining steps run only for a policy that passed the structural whitelist above.
        checkSigningPeriod(policy);
        checkExternalSignedData(policy, cmsSignatureType);
        // A counter signature goes through the same steps as a top-level signer; the exemptions
        // for counter signatures are handled inside each check.
        checkMandatedSignedAttributes(policy, signerInfoObject, sigProps, verProps, pkcs7Attributes);
        checkNoOp(policy, signerInfoObject);
        // The certificate reference step reads the ESS signing certificate attribute, while the
        // next step looks for the signer's certificate in the CMS certificate set. The two can
        // fail independently.
        checkMandatedCertificateRef(policy, sdStream, signerInfoObject, sigProps, verProps);
        checkMandatedCertificateInfo(policy, sdStream, signerInfoObject);
        // Trust point and certificate policy matching runs last because it builds a path from the
        // certificate store rather than from the CMS structure alone.
        checkSigningCertificate(policy, signingCert);
        LOG.info("Sprawdzenie zgodności podpisu z polityką podpisu zakończone");
    }

    /**
     * Every link of the policy chain is null-checked, so a policy without a validation policy or
     * signing period simply passes.
     */
    private static void checkSigningPeriod(SignaturePolicy policy) {
        // okres podpisu jest odczytywany, ale nie jest egzekwowany
        SignPolicyInfo signPolicyInfo = policy.getSignPolicyInfo();
        if (signPolicyInfo != null) {
            SignatureValidationPolicy signatureValidationPolicy =
                    signPolicyInfo.getSignatureValidationPolicy();
            if (signatureValidationPolicy != null) {
                SigningPeriod signingPeriod =
                        signatureValidationPolicy.getSigningPeriod();
                if (signingPeriod != null) {
                    signingPeriod.getNotBefore();
                    signingPeriod.getNotAfter();
                }
            }
        }
    }


    /**
     * Whitelists the shape of the policy: each field the later checks cannot evaluate must be
     * absent, and each mandated attribute list must fit the supported OID tables. Fields not
     * tested here are accepted in any form. SignPolicyInfo is dereferenced without a null check,
     * and the caller wraps the resulting exception.
     */
    private static void checkUnsupportedFields(SignaturePolicy policy) throws SignaturePolicyConditionsException {
        SignPolicyInfo signPolicyInfo = policy.getSignPolicyInfo();

        //nie obslugujemy extension
        if (signPolicyInfo.getSignPolExtensions() != null)
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");

        // Without a SignatureValidationPolicy there is nothing further to test, and the policy is
        // accepted.
        SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
        if (signatureValidationPolicy != null) {
            signatureValidationPolicy.getSigningPeriod();

            if (signatureValidationPolicy.getSignPolExtensions() != null)
                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");

            //w commitmentRules zakladamy tylko antrybut selectedCommitmentTypes zawierający EMPTY

            CommitmentRules commitmentRules = signatureValidationPolicy.getCommitmentRules();
            // Commitment rules pass when they are absent or empty. They also pass when there is
            // exactly one rule whose selected commitment types hold exactly one entry, and that
            // entry is the EMPTY constant, compared by identity. For example, one rule with types
            // [EMPTY, X] fails on size, and two rules fail whatever they contain.
            boolean commitmentRulesCondition = true;

            if (commitmentRules != null && commitmentRules.getCommitmentRules() != null && commitmentRules.getCommitmentRules().size() > 0) {

                Vector/*CommitmentRule*/ commitmentRuleVector = commitmentRules.getCommitmentRules();

                if (commitmentRuleVector.size() == 1) {
                    CommitmentRule commitmentRule = (CommitmentRule) commitmentRuleVector.get(0);
                    Vector selectedCommitmentTypes = commitmentRule.getSelCommitmentTypes().getSelectedCommitmentTypes();
                    if (selectedCommitmentTypes.size() != 1 || !(selectedCommitmentTypes.get(0) == SelectedCommitmentTypes.EMPTY))
                        commitmentRulesCondition = false;
                } else
                    commitmentRulesCondition = false;
            }
            if (commitmentRulesCondition == false)
                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");


            // Without CommonRules none of the attribute, trust or time stamp sections exist, so
            // the policy is accepted at this point.
            CommonRules commonRules = signatureValidationPolicy.getCommonRules();

            if (commonRules != null) {
                AlgorithmConstraintSet algorithmConstraintSet = commonRules.getAlgorithmConstraintSet();

                if (commonRules.getAttributeTrustCondition() != null) {
                    //obslugujemy tylko NULL
                    throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AttributeTrustCondition");
                }

                if (commonRules.getSignPolExtensions() != null) {
                    //nie obslugujemy rozszerzeń
                    throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
                }

                SignerAndVerifierRules signerAndVerifierRules = commonRules.getSignerAndVerifierRules();
                if (signerAndVerifierRules != null) {
                    SignerRules signerRules = signerAndVerifierRules.getSignerRules();
                    if (signerRules != null) {
                        if (signerRules.getSignPolExtensions() != null)
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");

                        signerRules.getMandatedCertificateInfo();
                        signerRules.getMandatedCertificateRef();

                        Boolean externalSignedData = signerRules.getExternalSignedData();

                        // isSubCollection also compares cardinality. Policy attributes
                        // [messageDigest, signingTime] fit the table, but [messageDigest,
                        // messageDigest] do not, because the table holds each OID only once.
                        if (!CollectionUtils.isSubCollection(signerRules.getMandatedSignedAttr().getObjectsIDs(), Arrays.asList(SIGNED_ATTRIBUTE_OIDS))) {
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "MandatedSignedAttr");
                        }

                        // Reported as a signer-side failure, which keeps it distinct from the
                        // verifier-side check below that uses the same table.
                        if (!CollectionUtils.isSubCollection(signerRules.getMandatedUnsignedAttr().getObjectsIDs(), Arrays.asList(MANDATED_UNSIGNED_ATTRIBUTE_OIDS))) {
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignerMandatedUnsignedAttr");
                        }

                    }

                    VerifierRules verifierRules = signerAndVerifierRules.getVerifierRules();
                    if (verifierRules != null) {
                        if (verifierRules.getSignPolExtensions() != null)
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");

                        // The same cardinality-aware subset rule, applied to the verifier's
                        // mandated unsigned attributes and reported under its own field name.
                        if (!CollectionUtils.isSubCollection(verifierRules.getMandatedUnsignedAttr().getObjectsIDs(), Arrays.asList(VERIFIER_UNSIGNED_ATTRIBUTE_OIDS))) {
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "VerifierMandatedUnsignedAttr");
                        }
                    }
                }
                SigningCertTrustCondition signingCertTrustCondition = commonRules.getSigningCertTrustCondition();

                if (signingCertTrustCondition != null) {
                    signingCertTrustCondition.getSignerRevReq();
                    CertificateTrustTrees certificateTrustTrees = signingCertTrustCondition.getSignerTrustTrees();

                    // A signer trust point may carry an acceptable policy set, which
                    // checkSigningCertTrustCondition enforces later. Name constraints and path
                    // length constraints are refused.
                    for (CertificateTrustPoint certificateTrustPoint : certificateTrustTrees.getCertificateTrustPoints()) {
                        certificateTrustPoint.getAcceptablePolicySet();

                        if (certificateTrustPoint.getNameConstraints() != null)
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");

                        if (certificateTrustPoint.getPathLenConstraint() != null)
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");

                        certificateTrustPoint.getTrustPoint();
                    }
                }

                TimestampTrustCondition timestampTrustCondition = commonRules.getTimestampTrustCondition();

                // For time stamp authorities, a signature time stamp delay and TTS name
                // constraints are refused. The caution period and the revocation requirement are
                // accepted.
                if (timestampTrustCondition != null) {
                    timestampTrustCondition.getCautionPeriod();
                    if (timestampTrustCondition.getSignatureTimestampDelay() != null) {
                        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignatureTimestampDelay");
                    }

                    CertificateTrustTrees ttsCertifcateTrustTrees = timestampTrustCondition.getTTSCertifcateTrustTrees();
                    // An absent TTS trust tree is allowed.
                    if (ttsCertifcateTrustTrees != null) {
                        // TSA trust points are stricter than signer trust points: an acceptable
                        // policy set is refused here, as well as name and path length constraints.
                        for (CertificateTrustPoint certificateTrustPoint : ttsCertifcateTrustTrees.getCertificateTrustPoints()) {
                            if (certificateTrustPoint.getAcceptablePolicySet() != null)
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AcceptablePolicySet");

                            if (certificateTrustPoint.getNameConstraints() != null)
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");

                            if (certificateTrustPoint.getPathLenConstraint() != null)
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");

                            certificateTrustPoint.getTrustPoint();
                        }
                    }
                    if (timestampTrustCondition.getTTSNameConstraints() != null) {
                        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "TTSNameConstraints");
                    }
                    timestampTrustCondition.getTTSRevReq();
                }
            }
        }
    }


    /**
     * @param signerInfoObject SignerInfo lub CounterSignature
     */
    private static void checkMandatedCertificateInfo(SignaturePolicy policy, SignedDataStream sdStream, Object signerInfoObject) throws CMSException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
        X509Certificate[] certs = null;
        CertInfoReq certInfoReq = null;
        try {
            certInfoReq = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateInfo();
        } catch (NullPointerException npe) {
            return;
        }

        if (certInfoReq.getCertInfoReq() == 0) {
            //certyfikat podpisujacego nie moze byc w CMS
            X509Certificate signCert = null;

            // An object that is neither type leaves signCert null, and null passes this case.
            if (signerInfoObject instanceof SignerInfo)
                signCert = UniETSIUtils.getCertificate(sdStream, ((SignerInfo) signerInfoObject).getSignerIdentifier());
            else if (signerInfoObject instanceof CounterSignature)
                signCert = UniETSIUtils.getCertificate(sdStream, ((CounterSignature) signerInfoObject).getSignerIdentifier());

            if (signCert != null) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_001);
            }
        } else if (certInfoReq.getCertInfoReq() == 1) {
            //czy tylko certyfikat podpisujacego w CMS
            X509Certificate signCert = null;
            if (signerInfoObject instanceof SignerInfo)
                signCert = UniETSIUtils.getCertificate(sdStream, ((SignerInfo) signerInfoObject).getSignerIdentifier());
            else if (signerInfoObject instanceof CounterSignature)
                signCert = UniETSIUtils.getCertificate(sdStream, ((CounterSignature) signerInfoObject).getSignerIdentifier());

            if (null == signCert) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
            }
        } else {
            //czy ścieżka certyfikatów podpisującego
            X509Certificate signCert = null;
            // Here the certificate comes directly from the SignedDataStream. A lookup failure
            // counts as not found, so it ends in the same SIGNED_DATA_EXCEPTION_002 as a missing
            // certificate.
            try {
                if (signerInfoObject instanceof SignerInfo)
                    signCert = sdStream.getCertificate(((SignerInfo) signerInfoObject).getSignerIdentifier());
                else if (signerInfoObject instanceof CounterSignature)
                    signCert = sdStream.getCertificate(((CounterSignature) signerInfoObject).getSignerIdentifier());
            } catch (CMSException ignore) {
            }

            if (null == signCert) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
            }
            // The path is built from the certificates embedded in the CMS, starting at the
            // signer's certificate. A store-manager failure is reported as
            // SIGNED_DATA_EXCEPTION_003.
            certs = sdStream.getX509Certificates();
            UniCertificateStoreManager oUniCertificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
            CertificationPath certificationPath = null;
            try {
                certificationPath = oUniCertificateStoreManager.getCertificationPath(Arrays.asList(certs), signCert);
            } catch (UniCertificateStoreManagerException ignore) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_003);
            }
        }
    }

    /**
     * Compares the number of ESS certificate identifiers in the signing certificate attribute with
     * certRefReq, and skips the check when any link of the policy chain is missing. Value 1 needs
     * at least one identifier and any other value needs at least two. So an attribute with a
     * single ESSCertID fails for every value except 1.
     */
    private static void checkMandatedCertificateRef(SignaturePolicy policy, SignedDataStream sdStream, Object signerInfoObject, SignProperties sigProps, VerifyProperties verProps) throws
            CodingException, UniETSIException {

        SigningCertificate signingCertificate = null;
        CertRefReq certRefReq = null;
        try {
            certRefReq = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
        } catch (NullPointerException npe) {
            return;
        }

        if (certRefReq.getCertRefReq() == 1) {
            signingCertificate = getSigningCertificate(signerInfoObject);
            if (null == signingCertificate) {
                // Compatibility mode is parsed with BooleanUtils.toBoolean, which also accepts
                // "yes" and "on". Without verProps, or with the mode off, a signer lacking the
                // attribute fails with SIGNER_INFO_EXCEPTION_001.
                if (verProps != null && BooleanUtils.toBoolean(verProps.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
                    //compatibility mode is on and signature doesn't have signing certificate attribute
                    return;
                } else {
                    throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
                }
            }
            if (signingCertificate.getESSCertIDs().length < 1) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_002);
            }
        } else {
            // The same lookup and compatibility handling as above; only the minimum identifier
            // count and the error code differ.
            signingCertificate = getSigningCertificate(signerInfoObject);
            if (null == signingCertificate) {
                if (verProps != null && BooleanUtils.toBoolean(verProps.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
                    //compatibility mode is on and signature doesn't have signing certificate attribute
                    return;
                } else {
                    throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
                }
            }
            if (signingCertificate.getESSCertIDs().length < 2) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_003);
            }
        }


    }

    /**
     * Retrieves from the signerInfoObject SigningCertificate attribute.
     */
    private static SigningCertificate getSigningCertificate(Object signerInfoObject) throws UniETSIException, CodingException {
        SigningCertificate signingCertificate;
        boolean signingCertificateV2 = false;
        Attribute signingCertificateAttribute = null;
        if (signerInfoObject instanceof SignerInfo) {
            signingCertificateAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(ObjectID.signingCertificate);
        } else if (signerInfoObject instanceof CounterSignature) {
            signingCertificateAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(ObjectID.signingCertificate);
        }
        if (signingCertificateAttribute == null) {
            //for SHA-256
            if (signerInfoObject instanceof SignerInfo) {
                signingCertificateAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(SigningCertificateV2.oid);
            } else if (signerInfoObject instanceof CounterSignature) {
                signingCertificateAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(SigningCertificateV2.oid);
            }
            if (signingCertificateAttribute != null) {
                // The flag selects the decoder. If both versions are present, version 1 wins and
                // the flag stays false.
                signingCertificateV2 = true;
            }
        }
        if (signingCertificateAttribute == null) {
            return null;
        }
        // Only the first value is decoded; any further values of the attribute are not looked at.
        iaik.asn1.ASN1Object rawData = signingCertificateAttribute.getValue()[0];
        signingCertificate = null;
        if (signingCertificateV2)
            signingCertificate = new SigningCertificateV2(rawData);
        else
            signingCertificate = new SigningCertificate(rawData);
        return signingCertificate;
    }

    private static void checkNoOp(SignaturePolicy policy, Object signerInfoObject) {
// non operation
    }

    /**
     * @param policy         polityka jako faktyczne wymaganie czego ma być w podpisie tak naprawde
     * @param signerInfoObject obiekt dla ktorego sprawdzamy atrybuty (counter singature lub signerinfo)
     * @param pkcs7Attributes atrybuty PKCS#7; dla signingTime brana jest wartosc typu Date
     * @throws PKIException
     */
    private static void checkMandatedSignedAttributes(SignaturePolicy policy, Object signerInfoObject, SignProperties sigProps,
            VerifyProperties verProps, Map<ObjectID, Object> pkcs7Attributes) throws PKIException {

        // Each signed attribute the policy mandates must be found on the signer, either directly
        // or through a fallback. contentType is never required of a counter signature.
        // signingCertificate is skipped for counter signatures when compatibility mode equals
        // "true" ignoring case, which is a narrower parse than the BooleanUtils one used for
        // certificate references.
        for (ObjectID objectID : new ETSIPolicyInfo(policy).getMandatedSignedAttr()) {
            if ((signerInfoObject instanceof CounterSignature && objectID.equals(ObjectID.contentType)) ||
                    (verProps != null && signerInfoObject instanceof CounterSignature &&
                            verProps.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false").equalsIgnoreCase("true") && objectID.equals(ObjectID.signingCertificate))) {
                //case of the sub-signature -the contentType attribute is not mandatory
                                                        //do not check for signingCertificate due to compatibility mode
                continue;
            }
            Object signedAttribute = null;
            if (signerInfoObject instanceof SignerInfo) {
                signedAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(objectID);
            } else if (signerInfoObject instanceof CounterSignature) {
                signedAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(objectID);
            }

            // Fallbacks apply to two OIDs only. A mandated signingCertificate is satisfied by the
            // experimental issuer-and-serial attribute, then SigningCertificateV2, then
            // SigningCertificate.oid. A mandated signingTime is satisfied by a Date in
            // pkcs7Attributes; a value of any other type there is ignored.
            if (null == signedAttribute) {
                if (objectID.equals(ObjectID.signingCertificate)) {
                    if (signerInfoObject instanceof SignerInfo) {
                        signedAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
                    } else if (signerInfoObject instanceof CounterSignature) {
                        signedAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
                    }
                    if (signedAttribute == null) {
                        //for SHA-256
                        if (signerInfoObject instanceof SignerInfo) {
                            signedAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(SigningCertificateV2.oid);
                            if (null == signedAttribute) {
                                signedAttribute = ((SignerInfo) signerInfoObject).getSignedAttribute(SigningCertificate.oid);
                            }
                        } else if (signerInfoObject instanceof CounterSignature) {
                            signedAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(SigningCertificateV2.oid);
                            if (null == signedAttribute) {
                                //support for backward compatibility
                                signedAttribute = ((CounterSignature) signerInfoObject).getSignedAttribute(SigningCertificate.oid);
                            }
                        }
                    }
                }
                if (objectID.equals(ObjectID.signingTime) && pkcs7Attributes != null) {
                    Object pkcs7SigningTimeObject = pkcs7Attributes.get(ObjectID.signingTime);
                    if (pkcs7SigningTimeObject != null && pkcs7SigningTimeObject instanceof Date) {
                        signedAttribute = pkcs7SigningTimeObject;
                    }
                }
            }
            // An attribute still missing is an error unless it is signingCertificate or the signer
            // carries a pkcs7_data signed attribute. For example, a policy mandating signingTime
            // on a signer without that attribute, and with no Date in pkcs7Attributes, ends here
            // with the OID as the error parameter.
            if (null == signedAttribute) {
                if((!ObjectID.signingCertificate.equals(objectID)) && ((SignerInfo) signerInfoObject).getSignedAttribute(ObjectID.pkcs7_data) == null) {
                    throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, objectID.toString());
                }
            }
        }
    }

    /**
     * Validates a time stamp token against the TSA parts of the policy. The TSA signing
     * certificate must be present in the token and must satisfy the policy's TSA trust trees. The
     * token's digest and signature algorithms, and the TSA key, must meet the TSA algorithm
     * constraints. isMICAlgorithmForTS is passed to the policy condition checker as given.
     */
    static void checkTimeStampToken(SignaturePolicy policy, boolean isMICAlgorithmForTS, TimeStampToken timeStampToken) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
        AbstractPolicyConditionsChecker policyChecker = new AbstractPolicyConditionsChecker(new ETSIPolicyInfo(policy), isMICAlgorithmForTS);
        java.security.cert.X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(timeStampToken);
        if (null == tsaCert) {
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane");
        }
        try {
            // A trust-tree failure is rewrapped as UniETSIVerifyException. The algorithm check
            // after it runs only for a TSA certificate that passed.
            policyChecker.checkTtsCertificateTrustTrees(tsaCert);
        } catch (SignaturePolicyConditionsException e) {
            throw new UniETSIVerifyException(e);
        }
        // The JCA certificate is converted to the IAIK type, because checkAlgorithmConstraints
        // reads the public key from that type.
        checkTsaAlgorithms(policy, timeStampToken.getSignerInfo().getDigestAlgorithm(), timeStampToken.getSignerInfo().getSignatureAlgorithm(), ESSUtil.convertCertificate(tsaCert));
    }

    /**
     * Matches the signature form to externalSignedData. True forbids type 1 (implicit) and false
     * forbids type 2 (explicit); any other type value passes, and an absent flag allows both
     * forms. Every link of the policy chain down to SignerRules is expected to be present.
     */
    static void checkExternalSignedData(SignaturePolicy policy, int cmsSignatureType) throws UniETSIException {
        Boolean externalSignedData = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getExternalSignedData();
        if (null == externalSignedData)
            return;
        if (true == externalSignedData.booleanValue()) {
            if (1 == cmsSignatureType) {
                //polityka nie dopuszcza podpisu implicit
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE);
            }
        } else {
            if (2 == cmsSignatureType) {
                //polityka nie dopuszcza podpisu explicit
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE);
            }
        }
    }

    static void checkSigningCertificate(SignaturePolicy policy, X509Certificate signerCert) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException {
        LOG.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
        checkSigningCertTrustCondition(policy, signerCert);
        LOG.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu zakończone");
    }

    /**
     * Builds the signer's certification path from the certificate store and rejects it if any
     * certificate carries an unsupported critical extension. It then looks for the policy trust
     * point whose certificate equals the path's root. Passing requires that such a trust point
     * exists. When that trust point has an acceptable policy set, every certificate policy OID of
     * the signer's certificate must also be in the set. Trust points for other roots are ignored.
     */
    private static void checkSigningCertTrustCondition(SignaturePolicy policy, X509Certificate signerCert) throws CertificateException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, KeyStoreException, NoSuchAlgorithmException {
        LOG.debug("Weryfikacja zgodności CertificateTrustTrees w SigningCertTrustCondition z polityką podpisu");
        SigningCertTrustCondition signingCertTrustCondition = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition();
        if (signingCertTrustCondition == null) {
            LOG.debug("W polityce brak informacji o certificateTrustPoint");
            return;
        }

        CertificateTrustTrees certificateTrustTrees = signingCertTrustCondition.getSignerTrustTrees();
        Iterator<CertificateTrustPoint> certificateTrustPoints = certificateTrustTrees.getCertificateTrustPoints().iterator();
        boolean condition = false;
        UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();

        CertificationPath certPath = null;

        // Path building and the critical-extension check run even when the policy lists no trust
        // points, so either can fail a signature that no trust point would be compared against.
        certPath = certStoreManager.getCertificationPath(signerCert);
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());

        // condition is always false here, so this branch is taken whenever at least one trust
        // point exists.
        if (condition != certificateTrustPoints.hasNext()) {

            boolean acceptablePolicyFound = false;

            while (certificateTrustPoints.hasNext()) {
                CertificateTrustPoint actualTrustPoint = certificateTrustPoints.next();

                // tylko punkt zaufania zgodny z korzeniem sciezki certyfikacji jest sprawdzany
                if (actualTrustPoint.getTrustPoint().equals(certPath.getRootCertificate())) {
                    AcceptablePolicySet acceptablePolicySet = actualTrustPoint.getAcceptablePolicySet();
                    // A matching root without an acceptable policy set is enough to pass.
                    if (null == acceptablePolicySet) {
                        acceptablePolicyFound = true;
                        LOG.debug("Polityka podpisu nie zawiera AcceptablePolicySet");
                        break;
                    }
                    LOG.debug("Polityka podpisu zawiera AcceptablePolicySet");
                    // Every policy OID in the certificate must be acceptable, not just one. With
                    // certificate policies {A, B} and an acceptable set {A}, B is not found and
                    // the check fails. A null result fails with a missing-attribute error, while
                    // an empty list passes the loop with nothing to compare.
                    Vector<String> certPolicyIds = Certs.getPoliciesOID(signerCert);
                    if (null == certPolicyIds)
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE, CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert), "certificationPolicyID");

                    for (String certPolicyId : certPolicyIds) {
                        ObjectID certPOID = new ObjectID(certPolicyId);
                        boolean certPOIDInPolicyFound = false;
                        for (ObjectID acceptableRequiredObjectID : acceptablePolicySet.getCertPolicyIds()) {
                            if (certPOID.equals(acceptableRequiredObjectID)) {
                                certPOIDInPolicyFound = true;
                                break;
                            }
                        }
                        if (true != certPOIDInPolicyFound) {
                            //error of the CertificationPolicyOID of the signer cert doesn't match AcceptablePolicySet
                            LOG.error("Polityka certyfikacji certyfikatu podpisującego  nie jest zgodna z AcceptablePolicySet polityki podpisu");
                            throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
                        }
                        LOG.info("Polityka certyfikacji certyfikatu podpisującego jest zgodna z AcceptablePolicySet polityki podpisu");
                    } //for po polisach w certyfikacie
                    acceptablePolicyFound = true;
                    break;
                }
            }
            // False here means no trust point's certificate equals the path root. The error code
            // is the same as for a policy OID mismatch.
            if (true == acceptablePolicyFound) {
                LOG.debug("Certyfikat podpisującego jest zgodny z SigningCertTrustCondition polityki podpisu");
            } else {
                LOG.error("Certyfikat podpisującego nie jest zgodny z SigningCertTrustCondition polityki podpisu");
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
            }
        } else
            LOG.debug("W polityce brak informacji o certificateTrustPoint");
        return;
    }

    /**
     * Verifies the certification path with revocation checks at signingTimeStamp, using the
     * policy's end-entity and CA revocation requirements. It returns the CRLs and OCSP responses
     * through the two output lists. Both lists are cleared first, then receive one collection per
     * row returned by the verifier, in the same order, converted from JCA CRLs and raw OCSP bytes
     * into IAIK objects. certsFromCMS is handed to the verifier as given.
     */
    @SuppressWarnings("unchecked")
    static void verifyCertificationPathWithRevocation(SignaturePolicy policy, CertificationPath certificationPath, Date signingTimeStamp,
            List<java.security.cert.X509Certificate> certsFromCMS, List<Collection<X509CRL>> crlsFromCMS, List<Collection<OCSPResponse>> ocspResponsesFromCMS, boolean isMICAlgorithmForCRLDigestCalc)
            throws IOException, UniX509Exception, PKIException {

        ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(policy);
        // End-entity and CA certificates get separate revocation requirements, and both are chosen
        // with the MIC flag.
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, isMICAlgorithmForCRLDigestCalc);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, isMICAlgorithmForCRLDigestCalc);
        try {
            crlsFromCMS.clear();
            ocspResponsesFromCMS.clear();
            List ocspResponses = new ArrayList();
            List crls = new ArrayList();
            // The verifier fills crls and ocspResponses as lists of per-row collections. The casts
            // below expect rows of byte arrays and rows of JCA CRLs respectively.
            UniX509Factory.getInstance().verifyCertificationPath(certificationPath, endCertRevReq, caCertRevReq, signingTimeStamp, null,
                    certsFromCMS, crls, ocspResponses);

            //now replace raw OCSPResponses with iaik ones
            for (Collection<byte[]> ocspResponsesRow : (List<Collection<byte[]>>) ocspResponses) {
                Collection<OCSPResponse> iaikOCSPResponses = new Vector<OCSPResponse>();
                for (Iterator oit = ocspResponsesRow.iterator(); oit.hasNext(); ) {
                    byte[] ocspResponseBytes = (byte[]) oit.next();
                    // An undecodable OCSP response aborts the whole call with a decoding error.
                    // Rows converted before it stay in ocspResponsesFromCMS, and crlsFromCMS is
                    // still empty because CRLs are converted afterwards.
                    try {
                        iaikOCSPResponses.add(new OCSPResponse(ocspResponseBytes));
                    } catch (UnknownResponseException ure) {
                        LOG.error("Błąd dekodowania odpowiedzi OCSP (OCSPResponse)", ure);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
                    } catch (CodingException cex) {
                        LOG.error("Błąd dekodowania odpowiedzi OCSP (OCSPResponse)", cex);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
                    }
                }
                ocspResponsesFromCMS.add(iaikOCSPResponses);
            }
            //now replace JCA CRLs with iaik ones
            for (Collection<java.security.cert.X509CRL> crlsRow : (List<Collection<java.security.cert.X509CRL>>) crls) {
                Collection<X509CRL> iaikCRLs = new Vector<X509CRL>();
                for (Iterator it = crlsRow.iterator(); it.hasNext(); ) {
                    java.security.cert.X509CRL crl = (java.security.cert.X509CRL) it.next();
                    try {
                        // Each CRL is parsed again from its DER encoding into the IAIK class,
                        // rather than cast.
                        iaikCRLs.add(new X509CRL(crl.getEncoded()));
                    } catch (CRLException crle) {
                        LOG.error("Błąd dekodowania listy CRL", crle);
                        throw new UniCRLException(PKIErrorCode.UNI_CRL_DECODE_ERROR);
                    }
                }
                crlsFromCMS.add(iaikCRLs);
            }
        } catch (java.security.NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());

        }
    }

    /**
     * Runs the same revocation-aware path verification, but on revocation data the caller already
     * holds, and adds contentTimeStamp. The lists go to the verifier as raw collections, and no
     * IAIK conversion follows.
     */
    @SuppressWarnings("unchecked")
    public static void verifyCertificationPathOnData(SignaturePolicy policy, CertificationPath certificationPath,
            Date signingTimeStamp, Date contentTimeStamp, List<java.security.cert.X509Certificate> certsFromCMS, List<java.security.cert.X509CRL> crlsFromCMS, List<byte[]> ocspResponsesFromCMS,
            boolean isMICAlgorithmForCRLDigestCalc) throws PKIException, IOException {

        ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(policy);
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, isMICAlgorithmForCRLDigestCalc);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, isMICAlgorithmForCRLDigestCalc);
        try {
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(certificationPath, endCertRevReq, caCertRevReq, signingTimeStamp,
                    contentTimeStamp, (Date) null, (Collection) certsFromCMS, (Collection) crlsFromCMS, (Collection) ocspResponsesFromCMS);
            //it seams we do not have to replace ocsp responses because we have byte arrays already

        } catch (java.security.NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }


    //checkAlgorithmConstraints - specification methods
    private static void checkAlgorithmConstraints(AlgorithmConstraints algorithmConstraints, AlgorithmID digestAlgorithmID, AlgorithmID sigAlgorithmID, X509Certificate certificate) throws PKIException {
        // A null constraint group means the policy sets no limits for this role. Otherwise, a
        // non-null digest algorithm and a non-null signature algorithm must each appear in the
        // group, matched by OID alone. A minimum key length, when given, applies only to the
        // signature entry and requires an RSA key.
        if (algorithmConstraints == null) return;
        if (digestAlgorithmID != null) {
            AlgAndLength digestAlgAndLength = findAlgorithmConstraint(algorithmConstraints, digestAlgorithmID);
            if (null == digestAlgAndLength)
                throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, digestAlgorithmID.toString());
        }
        if (sigAlgorithmID != null) {
            AlgAndLength sigAlgAndLength = findAlgorithmConstraint(algorithmConstraints, sigAlgorithmID);
            if (null == sigAlgAndLength)
                throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, sigAlgorithmID.toString());
            BigInteger minKeyLength = sigAlgAndLength.getMinKeyLength();
            if (null != minKeyLength) {
                PublicKey publicKey = certificate.getPublicKey();
                // Any non-RSA key fails once a minimum length is set, since only RSA moduli are
                // measured.
                if (!(publicKey instanceof RSAPublicKey)) {
                    throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm());
                }
                BigInteger modulus = ((RSAPublicKey) publicKey).getModulus();
                // The key size is the bit length of the modulus. With a minimum of 2048, a
                // 2047-bit or 1024-bit modulus fails and the message names the algorithm and the
                // size, such as RSA 1024b; a 2048-bit modulus passes.
                if (BigInteger.valueOf(modulus.bitLength()).compareTo(minKeyLength) < 0) {
                    throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm() + " " + modulus.bitLength() + "b"); //komunikat zawiera, ile bitów ma klucz
                }
            }
        }
    }

    /**
     * Walks SignPolicyInfo, SignatureValidationPolicy and CommonRules with null checks, and
     * returns null if any of them is missing. Every algorithm check treats null as no constraints.
     */
    private static AlgorithmConstraintSet getAlgorithmConstraintSet(SignaturePolicy policy) {
        AlgorithmConstraintSet ret = null;
        SignPolicyInfo spi = policy.getSignPolicyInfo();
        if (spi != null) {
            SignatureValidationPolicy svp = spi.getSignatureValidationPolicy();
            if (svp != null) {
                CommonRules cr = svp.getCommonRules();
                if (cr != null) {
                    ret = cr.getAlgorithmConstraintSet();
                }
            }
        }
        return ret;
    }

    /**
     * Checks the appropriate algorithm constraints. The signature algorithm
     * constraints are grouped into algorithm constraints for the TSA cert and
     * into algorithm constraints for the EE cert.
     *
     * @param digestAlgorithmID - the digest algorithm identifier. May be null .
     * @param sigAlgorithmID    - the signature algorithm ID. May be null.
     */
    public static void checkTsaAlgorithms(SignaturePolicy policy, AlgorithmID digestAlgorithmID, AlgorithmID sigAlgorithmID, X509Certificate tsaCert) throws PKIException {
        // Uses the TSA constraint group. checkTimeStampToken calls it with the token's own
        // algorithms and the TSA certificate's key.
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(policy);
        if (algorithmConstraintSet != null) {
            AlgorithmConstraints tsaAlgorithmConstraints = algorithmConstraintSet.getTSACertAlgorithmConstraints();
            checkAlgorithmConstraints(tsaAlgorithmConstraints, digestAlgorithmID, sigAlgorithmID, tsaCert);
        }
    }

    /**
     * Checks the appropriate algorithm constraints. The signature algorithm
     * constraints are grouped into algorithm constraints for the TSA cert and
     * into algorithm constraints for the EE cert.
     *
     * @param digestAlgorithmID - the digest algorithm identifier. May be null .
     * @param sigAlgorithmID    - the signature algorithm ID. May be null.
     * @param signerCert        - the signer certificate.
     */
    public static void checkSignerAlgorithms(SignaturePolicy policy, AlgorithmID digestAlgorithmID, AlgorithmID sigAlgorithmID,
            X509Certificate signerCert) throws PKIException {
        // Uses the signer constraint group and checks both the digest and the signature algorithm
        // of the signature itself.
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(policy);
        if (algorithmConstraintSet != null) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
            checkAlgorithmConstraints(signerAlgorithmConstraints, digestAlgorithmID,
                    sigAlgorithmID, signerCert);
        }
    }

    /**
     * Checks the appropriate algorithm constraints. The signature algorithm
     * constraints are grouped into algorithm constraints for the TSA cert and
     * into algorithm constraints for the EE cert.
     *
     * @param digestAlgID - the digest algorithm identifier. May be null .
     * @param signAlgID   - the signature algorithm ID. May be null.
     * @param signerCert  - the signer certificate.
     */
    public static void checkCertificationPathAlgorithms(SignaturePolicy policy, AlgorithmID digestAlgID, AlgorithmID signAlgID,
            X509Certificate signerCert) throws PKIException, CertificateException {
        // The signer constraints are checked here and again at the end, with the same arguments.
        checkSignerAlgorithms(policy, digestAlgID, signAlgID, signerCert);
        UniCertificateStoreManager oUniCertificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
        // Walks the store-built path from the signer upwards. Entry 1 is treated as the end-entity
        // certificate and is checked against the EE constraints with the signer certificate's own
        // signature algorithm. Every later entry is checked against the CA constraints, using the
        // signature algorithm of the entry before it. The path needs at least two entries, or
        // get(1) throws IndexOutOfBoundsException.
        CertificationPath cp = oUniCertificateStoreManager.getCertificationPath(signerCert);
        Vector<java.security.cert.X509Certificate> certificates = cp.getPath();

        X509Certificate establishedEEcert;

        java.security.cert.X509Certificate eeCert = certificates.get(1);
        AlgorithmID signatureAlgorithm = signerCert.getSignatureAlgorithm();
        establishedEEcert = ESSUtil.convertCertificate(eeCert);
        checkEeCertAlgorithms(policy, signatureAlgorithm, establishedEEcert);

        // After both removals, index 0 is the first CA. For a path [signer, X, CA1, root]: X is
        // checked with the signer's algorithm, CA1 with X's, and root with CA1's.
        certificates.remove(0); //remove signer cert
        certificates.remove(0); //remove EE cert

        for (int i = 0; i < certificates.size(); i++) {
            java.security.cert.X509Certificate actCert = certificates.get(i);
            X509Certificate estabilishedCACert;
            java.security.cert.X509Certificate uprCert = null;
            // For the first remaining certificate, the previous certificate is the end-entity one,
            // which was already removed from the vector.
            if (i > 0)
                uprCert = certificates.get(i - 1);
            else
                uprCert = eeCert;
            signatureAlgorithm = ESSUtil.convertCertificate(uprCert).getSignatureAlgorithm();
            estabilishedCACert = ESSUtil.convertCertificate(actCert);
            checkCaCertAlgorithms(policy, signatureAlgorithm, estabilishedCACert);
        }
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(policy);
        if (algorithmConstraintSet != null) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
            checkAlgorithmConstraints(signerAlgorithmConstraints, digestAlgID, signAlgID, signerCert);
        }
    }

    /**
     * Checks the appropriate algorithm constraints. The signature algorithm
     * constraints are grouped into algorithm constraints for the TSA cert and
     * into algorithm constraints for the EE cert.
     *
     * @param signatureAlgorithmID - the signature algorithm ID. May be null.
     * @param eeCert               - the end entity certificate.
     */
    public static void checkEeCertAlgorithms(SignaturePolicy policy, AlgorithmID signatureAlgorithmID, X509Certificate eeCert) throws PKIException {
        // The EE check passes a null digest, so only the signature algorithm and the key length of
        // the given certificate are tested.
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(policy);
        if (algorithmConstraintSet != null) {
            AlgorithmConstraints eeAlgorithmConstraints = algorithmConstraintSet.getEECertAlgorithmConstraints();
            checkAlgorithmConstraints(eeAlgorithmConstraints, null, signatureAlgorithmID, eeCert);
        }
    }

    /**
     * Checks the appropriate algorithm constraints. The signature algorithm
     * constraints are grouped into algorithm constraints for the TSA cert and
     * into algorithm constraints for the EE cert.
     *
     * @param signatureAlgorithmID - the signature algorithm ID. May be null.
     * @param caCert               - the certification authority certificate.
     */
    public static void checkCaCertAlgorithms(SignaturePolicy policy, AlgorithmID signatureAlgorithmID, X509Certificate caCert) throws PKIException {
        // The same test as the EE check, run against the CA constraint group.
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(policy);
        if (algorithmConstraintSet != null) {
            AlgorithmConstraints caAlgorithmConstraints = algorithmConstraintSet.getCACertAlgorithmConstraints();
            checkAlgorithmConstraints(caAlgorithmConstraints, null, signatureAlgorithmID, caCert);
        }
    }

    /**
     * A linear search that returns the first entry whose OID equals the algorithm's OID;
     * parameters inside the AlgorithmID are not compared. Null means this constraint group does
     * not allow the algorithm.
     */
    private static AlgAndLength findAlgorithmConstraint(AlgorithmConstraints algorithmConstraints, AlgorithmID algorithmID) {
        Iterator iterator = algorithmConstraints.getAlgorithmConstraints().iterator();
        while (iterator.hasNext()) {
            AlgAndLength algAndLength = (AlgAndLength) iterator.next();
            ObjectID objectID = algAndLength.getAlgID();
            if (algorithmID.getAlgorithm().equals(objectID))
                return algAndLength;
        }
        return null;
    }
}
