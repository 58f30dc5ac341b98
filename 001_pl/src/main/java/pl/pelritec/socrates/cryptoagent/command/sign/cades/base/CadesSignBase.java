/*
 * Signs one data entry in CAdES form through a UniETSI engine taken from the factory. process
 * first collects signature properties (digest, description, reason, commitment type, and a time
 * stamp for a CAdES-T caller) and installs them on the engine. It then dispatches on the entry's
 * mode to make a new signature, add a parallel signature or countersign. Each path writes into one
 * shared byte buffer that becomes the JSON response, and it picks the engine's qualified variant
 * when the certificate is qualified. Known library failures are turned into OperationException
 * with a localized user message.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cades.base;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.json.JsonObject;
import javax.management.OperationsException;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.DataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;

public abstract class CadesSignBase extends SignBase {

    public CadesSignBase(HandlerMessages handlerMessages, SignFormatEnum callerFormat) {
        super(handlerMessages, callerFormat);
    }

    @Override
    public JsonObject process(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws IOException, CertificateException, PKIException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, OperationException {

        showDocument(data);
        UniETSI engine = UniETSIFactory.getInstance();

        SignProperties signProperties = new SignProperties();
        // Parameters go in before any time stamp is added and before setProperties copies the set
        // onto the engine, so the engine sees the full set.
        addSignatureParameters(data, signSettings, signProperties);
        // The policy follows the entry's format, not the caller's format.
        engine.setSignaturePolicy(getPolicy(data.getFormat()));

        // Only a CAdES-T handler checks that the entry asks for CAdES-T, and only it adds a time
        // stamp. The plain CAdES handler accepts an entry of any format.
        if (getCallerFormat() == SignFormatEnum.CAdES_T) {
            if (data.getFormat() != SignFormatEnum.CAdES_T) {
                throwOperationException();
            }
            addTimeStamp(signSettings.getTimeStampAuthority(), signProperties);
        }
        ByteArrayOutputStream signedDataBAOS = new ByteArrayOutputStream();

        // Only a new signature records the content file name and type. AUTO, and any other mode
        // not listed here, goes to throwUnsupportedOperationException.
        if (data.getMode().isSign()) {
            signProperties.setProperty("content.filename", data.getFileName());
            signProperties.setProperty("content.type", data.getContentType());
            setProperties(engine, signProperties);
            signCades(data, certificate, privateKey, engine, signedDataBAOS);
        } else if (data.getMode().isAddSign()) {
            setProperties(engine, signProperties);
            addSignCades(data, certificate, privateKey, engine, signedDataBAOS);
        } else if (data.getMode().isCounterSign()) {
            setProperties(engine, signProperties);
            counterSignCades(data, certificate, privateKey, engine, signedDataBAOS);
        } else {
            throwUnsupportedOperationException(data);
        }
        return createSignatureResponse(signedDataBAOS.toByteArray(), data);

    }

    private void addSignatureParameters(DataEntry data, SignSettings signSettings, SignProperties signProperties) {
        // The digest name is read back by addSignCades for its mixed-digest check: SHA1 gives
        // "SHA1" and SHA256 gives "SHA256".
        signProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg", data.getSignatureAlgorithm().getCADESDigestAlgorithmName());
        addContentDescription(data.getContentDescription(), signProperties);
        addSignReason(signSettings.getSignatureProperties().getReason(), signProperties);
        addSignCommitmentTypeIndication(signSettings.getSignatureProperties().getCommitmentTypeIndication(), signProperties);
    }

    private void setProperties(UniETSI engine, SignProperties signProperties) {
        // With an empty set, the engine's sign and verify properties are left as they were. The
        // verify properties are derived from the same set, so signing and checking agree.
        if (!signProperties.isEmpty()) {
            engine.setSignProperties(signProperties);
            engine.setVerifyProperties(createVerifyProperties(signProperties));
        }
    }

    public void signCades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniETSI engine, ByteArrayOutputStream signedDataBAOS) throws IOException, CertificateException, PKIException {
        InputStream is = new ByteArrayInputStream(data.getDecodedContent());
        // Only IMPLICIT and EXPLICIT are accepted here, so a DETACHED entry does not reach the
        // engine in this path.
        SignatureType signatureType = mapCadesType(data.getType());
        if (CertificateUsage.isQualified(certificate)) {
            engine.signQualified(is, certificate, privateKey, signatureType, signedDataBAOS);
        } else {
            engine.sign(is, certificate, privateKey, signatureType, signedDataBAOS);
        }
    }

    private SignatureType mapCadesType(SignTypeEnum type) {
        SignatureType signatureType = null;
        if (type == SignTypeEnum.IMPLICIT) {
            signatureType = SignatureType.IMPLICIT;
        } else if (type == SignTypeEnum.EXPLICIT) {
            signatureType = SignatureType.EXPLICIT;
        } else {
            throwIllegalArgumentException(type);
        }
        return signatureType;
    }

    public void addSignCades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniETSI engine, ByteArrayOutputStream signedDataBAOS) throws IOException, CertificateException, PKIException, OperationException {
        InputStream signature;
        // When the entry carries no separate signature, its content itself is parsed as the
        // existing CMS signature, which is the case for an implicit signature that holds its own
        // data.
        if (data.isSignature()) {
            signature = new ByteArrayInputStream(data.getDecodedSignature());
        } else {
            signature = new ByteArrayInputStream(data.getDecodedContent());
        }
        try {
            InputStream content = new ByteArrayInputStream(data.getDecodedContent());

            // For non-explicit types, the decoded content is passed through engine.getContent and
            // its output replaces content, so the engine gets the signed data and not the CMS
            // envelope.
            if (!data.getType().isExplicit()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                engine.getContent(content, out);
                content = new ByteArrayInputStream(out.toByteArray());
            }
            SignedDataStream signedData = null;
            try {
                // A parse failure becomes UniETSIException with UNI_ETSI_SIGNATURE_NOT_SIGNED,
                // which the catch below maps to the "not a CAdES signature" user message.
                signedData = new SignedDataStream(new ASN1InputStream(signature));
            } catch (CMSParsingException e) {
                throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
            } catch (DerInputException e) {
                throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
            }

            // The digest is read back from the engine's sign properties, and "SHA256" is used if
            // the property is absent.
            String alg = engine.getSignProperties().getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
            AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);

            if (signedData != null) {
                // Only the first digest algorithm of the existing signature is compared. For
                // example, an existing SHA-1 signature with an entry set to sha256 raises
                // OperationsException, which the last catch rethrows as the mixed sha1/sha256
                // OperationException.
                if (!signedData.getDigestAlgorithms()[0].getAlgorithm().equals(digestAlgID.getAlgorithm())) {
                    throw new OperationsException("Podpisy mieszane CADES nie sa obslugiwane");
                }
            }

            // Parsing has read from the signature stream, so it is rewound to its start before the
            // engine reads it again.
            signature.reset();
            addSignCades(certificate, privateKey, engine, signedDataBAOS, signature, content);
        } catch (IllegalArgumentException e) {
            // Only a message containing this phrase, or the ASN.1 SEQUENCE message below, is
            // turned into the "implicit signature required" user message, which names the type and
            // file. Any other exception of these types is rethrown unchanged.
            if (e.getMessage().contains("wymagany podpis wewnętrzny")) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired", data.getType(), data.getFileName()));
            }
            throw e;
        } catch (DerInputException e) {
            if (e.getMessage().contains("Next ASN.1 object is no SEQUENCE!")) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired", data.getType(), data.getFileName()));
            }
            throw e;
        } catch (UniETSIVerifyException e) {
            // SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA means the supplied content does not match what
            // the existing signature covers.
            if (PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA.equals(e.getErrorCode())) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
            }
            throw e;
        } catch (UniETSIException e) {
            if (PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(e.getErrorCode())) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSign.notCadesSignature", data.getFileName()));
            }
            throw e;
        } catch (OperationsException e) {
            throw new OperationException("Brak mozliwosci zlozenia podpisu mieszanego (sha1/sha256)");
        }
    }

    private void addSignCades(X509Certificate certificate, PrivateKey privateKey, UniETSI engine, ByteArrayOutputStream signedDataBAOS, InputStream signature, InputStream content) throws CertificateException, IOException, PKIException, OperationsException {
        if (CertificateUsage.isQualified(certificate)) {
            engine.addSignQualified(signature, content, certificate, privateKey, signedDataBAOS);
        } else {
            engine.addSign(signature, content, certificate, privateKey, signedDataBAOS);
        }
    }

    private void counterSignCades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniETSI engine, ByteArrayOutputStream signedDataBAOS) throws IOException, CertificateException, PKIException, OperationException {
        InputStream content = new ByteArrayInputStream(data.getDecodedContent());

        List<SignatureInfo> signaturesInfo = data.getSignaturesInfo();
        try {
            if (CertificateUsage.isQualified(certificate)) {
                // With exactly one existing signature, its id selects the signature to
                // countersign. With zero or several, the fixed id "-1" is passed to the engine.
                if (signaturesInfo.size() == 1) {
                    engine.counterSignQualified(content, signaturesInfo.get(0).getId(), certificate, privateKey, signedDataBAOS);
                } else {
                    engine.counterSignQualified(content, "-1", certificate, privateKey, signedDataBAOS);
                }
            } else {
                if (signaturesInfo.size() == 1) {
                    engine.counterSign(content, signaturesInfo.get(0).getId(), certificate, privateKey, signedDataBAOS);
                } else {
                    engine.counterSign(content, "-1", certificate, privateKey, signedDataBAOS);
                }
            }
        } catch (UniETSIException e) {
            // Only UNI_ETSI_SIGNATURE_NOT_SIGNED gets the countersign user message, and other
            // engine errors propagate unchanged.
            if (PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(e.getErrorCode())) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.counterSign.notCadesSignature", data.getFileName()));
            }
            throw e;
        }
    }
}
