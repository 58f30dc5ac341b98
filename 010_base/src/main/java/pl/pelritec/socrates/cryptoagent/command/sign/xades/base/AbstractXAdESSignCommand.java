/*
 * Signs one document or a batch of documents in XAdES form using an engine from UniXAdESFactory,
 * and turns the engine's failures into localized user messages. Each entry point first loads a
 * fresh engine with the content description, reason, commitment indication and policy, and for
 * XAdES-T or XAdES-C also a timestamp authority. It then branches on sign mode (sign, add sign,
 * countersign) and on whether the certificate is qualified. In a batch the first document decides
 * format, mode and structure for all of them. XAdES-C output is made by signing into a buffer and
 * then verifying that buffer into validation data.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.xades.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonObject;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.ReferenceInfo;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.ReferenceData;
import pl.pelritec.procertum.util.StreamReferenceData;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.error.ErrorCodeException;
import pl.pelritec.procertum.xades.Reference;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.socrates.cryptoagent.command.base.context.CommandContext;
import pl.pelritec.socrates.cryptoagent.command.base.error.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.sign.common.SignCommand;
import pl.pelritec.socrates.cryptoagent.command.sign.common.SignContentTypes;
import pl.pelritec.socrates.cryptoagent.command.sign.common.SignDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.common.SignRequest;
import pl.pelritec.socrates.cryptoagent.command.sign.common.SignatureProperties;
import pl.pelritec.socrates.cryptoagent.command.sign.common.types.SignMode;
import pl.pelritec.socrates.cryptoagent.command.sign.common.types.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.common.types.SignatureStructure;
import pl.pelritec.xml.XmlUtils;

public abstract class AbstractXAdESSignCommand extends SignCommand {

    public AbstractXAdESSignCommand(CommandContext context, SignatureFormat supportedFormat) {
        super(context, supportedFormat);
    }

    /**
     * Builds one signature that covers every document in the list. The list must hold at least one
     * element, because the first one is read unconditionally and its format, mode and structure
     * are applied to the whole batch.
     */
    @Override
    public JsonObject processMultiple(List<SignDocument> documents, X509Certificate certificate, PrivateKey key,
            SignRequest signRequest) {
        UniXAdES uniXAdES = UniXAdESFactory.getInstance();
        SignDocument head = documents.get(0);
        // The engine is configured before the format checks below. If a check fails, the engine is
        // simply dropped, since it is local to this call.
        applySignatureProperties(head, signRequest, uniXAdES);
        uniXAdES.setSignaturePolicy(getPolicy(head.getFormat()));
        addTimeStampProperty(head, signRequest, uniXAdES);
        // Non-XAdES formats are refused, and so is XAdES-C. The sign-then-verify step that
        // produces XAdES-C exists only in the single-document path of process.
        if (!head.getFormat().isXAdES())
            throw new CommandException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.invalid"));
        if (SignatureFormat.XAdES_C.equals(head.getFormat()))
            throw new CommandException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.notSupported"));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A batch accepts only a new signature or an added signature. Countersigning and any other
        // mode fall through to the invalid-mode error.
        if (SignMode.ADD_SIGN.equals(head.getMode())) {
            addSignToMultiple(uniXAdES, documents, key, certificate, signRequest, outputStream);
        } else if (SignMode.SIGN.equals(head.getMode())) {
            signMultiple(uniXAdES, documents, key, certificate, outputStream);
        } else {
            throw new CommandException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.mode.invalid"));
        }
        // The file name is a localized base name, a dot and the plain XAdES extension. It is the
        // same whether the head document asked for XAdES or XAdES-T.
        String outputName = getMessage("filename.oneSignForManyData") + "."
                + SignatureFormat.XAdES.getExtension();
        return createSignatureResponse(outputStream.toByteArray(), head, outputName);
    }

    /**
     * Reads the head document twice. The first read takes the first existing signature and its
     * references. The second read gives the engine the document to extend. The streams of all
     * collected references are closed in the finally block, even when signing fails.
     */
    private void addSignToMultiple(UniXAdES uniXAdES, List<SignDocument> documents, PrivateKey key,
            X509Certificate certificate, SignRequest signRequest, OutputStream outputStream) {
        SignDocument head = documents.get(0);
        InputStream input = null;
        ArrayList<ReferenceData> references = new ArrayList<>();
        try {
            input = getDocumentStream(head);
            // Only the first signature returned by the engine is extended. Its signed-data
            // references decide which data streams must be supplied.
            SignatureInfo uniXAdESSignature = (SignatureInfo) uniXAdES.getSignatures(input).get(0);
            // Closed at once because a new stream is opened for the actual signing step.
            IOUtils.closeQuietly(input);
            collectReferences(uniXAdES, documents, references, uniXAdESSignature);
            // A fresh stream over the same bytes lets the engine read from the start, however far
            // getSignatures advanced the first one.
            input = getDocumentStream(head);
            addSignWithReferences(uniXAdES, key, certificate, signRequest, input, references, head, outputStream);
        } finally {
            for (ReferenceData reference : references) {
                IOUtils.closeQuietly(reference.getInputStream());
            }
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * When the document carries a separate signature, those bytes are the existing signature.
     * Otherwise the content itself is treated as the signed file.
     */
    private InputStream getDocumentStream(SignDocument head) {
        InputStream input;
        if (head.isSignature())
            input = new ByteArrayInputStream(head.getDecodedSignature());
        else
            input = new ByteArrayInputStream(head.getDecodedContent());
        return input;
    }

    /**
     * For detached signatures, each reference is paired, in order, with the document at the same
     * list position, starting with the head. Three references and two documents fail on the third
     * pass with the reference problem message. Two references and three documents leave the third
     * document unused. For other structures every reference is served from the head document
     * itself.
     */
    private void collectReferences(UniXAdES uniXAdES, List<SignDocument> documents, ArrayList<ReferenceData> references, SignatureInfo uniXAdESSignature) {
        SignDocument head = documents.get(0);
        List refs = uniXAdESSignature.getSignedDataReferences();
        if (head.getType() == SignatureStructure.DETACHED) {
            Iterator<SignDocument> documentsIterator = documents.iterator();
            // The references list is raw, so each element is cast to ReferenceInfo.
            for (int i=0; i<refs.size(); i++) {
                ReferenceInfo signedDataReference = (ReferenceInfo) refs.get(i);
                if (!documentsIterator.hasNext())
                    throw new CommandException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.referenceProblem"));
                SignDocument document = documentsIterator.next();
                showDocument(document);
                ReferenceData reference = createDocumentReference(document, uniXAdESSignature.getId(), signedDataReference.getId(), uniXAdES);
                references.add(reference);
            }
        } else {
            for (int i=0; i<refs.size(); i++) {
                ReferenceInfo signedDataReference = (ReferenceInfo) refs.get(i);
                // References with an empty URI are skipped and get no data stream. In XML
                // signatures an empty URI points at the whole enclosing document, which the engine
                // already has. Every other reference gets its content extracted from the head.
                if (!"".equals(signedDataReference.getURI().toString())) {
                    ReferenceData reference = createDocumentReference(head, uniXAdESSignature.getId(), signedDataReference.getId(), uniXAdES);
                    references.add(reference);
                }
            }
        }

    }

    /**
     * Detached documents supply their raw content. For any other structure, the content bound to
     * the given signature and reference IDs is pulled out of the document by the engine. The data
     * is keyed by the reference ID.
     */
    private ReferenceData createDocumentReference(SignDocument document, String signatureId, String referenceId, UniXAdES uniXAdES) {
        InputStream input;
        if (document.getType() == SignatureStructure.DETACHED)
            input = new ByteArrayInputStream(document.getDecodedContent());
        else
            input = extractContentForReference(uniXAdES, new ByteArrayInputStream(document.getDecodedContent()), signatureId, referenceId);
        return new StreamReferenceData(referenceId, input);
    }

    /**
     * Chooses one of four add-sign calls. The choice depends on whether the certificate is
     * qualified and on the request's XML-only content-type flag, not on inspecting the document.
     * Each of the four catch handlers ends by throwing, either a CommandException with a localized
     * message or the original exception.
     */
    private void addSignWithReferences(UniXAdES uniXAdES, PrivateKey key, X509Certificate certificate,
            SignRequest signRequest, InputStream input, ArrayList<ReferenceData> references, SignDocument document,
            OutputStream outputStream) {
        ReferenceData[] refs = references.toArray(new ReferenceData[0]);
        boolean xmlOnly = signRequest.getSignatureProperties().isOnlyXmlContentType();
        String filename = document.getFileName();
        SignatureStructure type = document.getType();
        try {
            if (CertificateUtils.isQualified(certificate)) {
                if (xmlOnly) {
                    uniXAdES.addSignXMLQualified(input, certificate, key, outputStream, refs);
                } else {
                    uniXAdES.addSignBinaryQualified(input, certificate, key, outputStream, refs);
                }
            } else {
                if (xmlOnly) {
                    uniXAdES.addSignXML(input, certificate, key, outputStream, refs);
                } else {
                    uniXAdES.addSignBinary(input, certificate, key, outputStream, refs);
                }
            }
        } catch (IllegalArgumentException e) {
            handleAddSignError(filename, type, e);
        } catch (LSException e) {
            handleAddSignXmlError(filename, e);
        } catch (IndexOutOfBoundsException e) {
            handleMissingSignature(filename, e);
        } catch (UniXAdESException e) {
            handleIncompatibleSignature(e);
        }
    }

    /**
     * Creates a reference for every document and then signs them all at once. The data stream of
     * every reference is closed in the finally block, including when creating a later reference or
     * signing fails.
     */
    private void signMultiple(UniXAdES uniXAdES, List<SignDocument> documents, PrivateKey key,
            X509Certificate certificate, OutputStream outputStream) {
        ArrayList<Reference> references = new ArrayList<>();
        try {
            createReferences(uniXAdES, documents, references);
            signWithReferences(uniXAdES, key, certificate, references, outputStream);
        } finally {
            for (Reference reference : references) {
                IOUtils.closeQuietly(reference.getDataToSign());
            }
        }
    }

    /**
     * applyDefaultProperties runs for each document and overwrites the same property keys each
     * time. The algorithms, file name and content type of the last document are the ones in effect
     * when signing. For a.pdf followed by b.xml, content.filename ends as b.xml.
     */
    private void createReferences(UniXAdES uniXAdES, List<SignDocument> documents, ArrayList<Reference> references) {
        List<String> ids = new ArrayList<>();
        for (SignDocument document : documents) {
            showDocument(document);
            Reference reference = createReference(document, ids);
            references.add(reference);
            applyDefaultProperties(document, uniXAdES);
            ids.add(reference.getFileToSignURI().toString());
        }
    }

    /**
     * Wraps the decoded content in a reference. The reference's URI is the URL-encoded file name,
     * and its type is mapped from the document's structure.
     */
    private Reference createReference(SignDocument document, List<String> ids) {
        ByteArrayInputStream input = new ByteArrayInputStream(document.getDecodedContent());
        SignatureType type = toSignatureType(document.getType());
        URI uri = encodeFileNameUri(document);
        // The first argument is the negation of isXmlDocument. A document that fails any of the
        // XML checks is passed with true.
        return new Reference(!isXmlDocument(document), type, uri, input);
    }

    /**
     * Qualified certificates go through signQualified, all others through sign. Both receive the
     * whole reference array.
     */
    private void signWithReferences(UniXAdES uniXAdES, PrivateKey key, X509Certificate certificate,
            ArrayList<Reference> references, OutputStream outputStream) {
        Reference[] refs = references.toArray(new Reference[0]);
        if (CertificateUtils.isQualified(certificate)) {
            uniXAdES.signQualified(certificate, key, outputStream, refs);
        } else {
            uniXAdES.sign(certificate, key, outputStream, refs);
        }
    }

    /**
     * Handles a single document. It checks that the document's format matches this command's
     * format, configures the engine, and then branches. XAdES-C uses the sign-then-verify path,
     * while XAdES and XAdES-T are dispatched by mode.
     */
    @Override
    public JsonObject process(SignDocument document, X509Certificate certificate, PrivateKey key, SignRequest signRequest) {
        checkCallerFormat(document);
        showDocument(document);
        UniXAdES uniXadesInstance = UniXAdESFactory.getInstance();
        applySignatureProperties(document, signRequest, uniXadesInstance);
        uniXadesInstance.setSignaturePolicy(getPolicy(document.getFormat()));
        addTimeStampProperty(document, signRequest, uniXadesInstance);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (document.getFormat() == SignatureFormat.XAdES_C) {
            signAndVerifyXades(document, certificate, key, uniXadesInstance, outputStream);
        } else if (document.getFormat() == SignatureFormat.XAdES || document.getFormat() == SignatureFormat.XAdES_T) {
            signByMode(document, certificate, key, uniXadesInstance, outputStream);
        }
        return createSignatureResponse(outputStream.toByteArray(), document);
    }

    /**
     * When the caller format is XAdES, XAdES-T or XAdES-C, the document must have exactly that
     * format. A caller format of XAdES-T with a document of XAdES goes to throwOperationException.
     * Any other caller format is not checked here.
     */
    private void checkCallerFormat(SignDocument document) {
        if (getCallerFormat() == SignatureFormat.XAdES_T && document.getFormat() != SignatureFormat.XAdES_T) {
            throwOperationException();
        } else if (getCallerFormat() == SignatureFormat.XAdES_C && document.getFormat() != SignatureFormat.XAdES_C) {
            throwOperationException();
        } else if (getCallerFormat() == SignatureFormat.XAdES && document.getFormat() != SignatureFormat.XAdES) {
            throwOperationException();
        }
    }

    /**
     * Every value is copied into both the sign and the verify property sets. This way it reaches
     * the signing call and also the verification that XAdES-C runs afterwards.
     */
    private void applySignatureProperties(SignDocument document, SignRequest signRequest, UniXAdES uniXadesInstance) {
        addContentDescription(document.getContentDescription(), uniXadesInstance.getSignProperties());
        addContentDescription(document.getContentDescription(), uniXadesInstance.getVerifyProperties());
        SignatureProperties signProperties = signRequest.getSignatureProperties();
        addSignReason(signProperties.getReason(), uniXadesInstance.getSignProperties());
        addSignReason(signProperties.getReason(), uniXadesInstance.getVerifyProperties());
        addSignCommitmentTypeIndication(signProperties.getCommitmentTypeIndication(), uniXadesInstance.getSignProperties());
        addSignCommitmentTypeIndication(signProperties.getCommitmentTypeIndication(), uniXadesInstance.getVerifyProperties());
    }

    /**
     * For XAdES-T the timestamp authority goes into the sign properties, so the timestamp is added
     * while signing. For XAdES-C it goes into the verify properties, because that form is
     * completed in the verify step. Other formats get no authority.
     */
    private void addTimeStampProperty(SignDocument document, SignRequest signRequest, UniXAdES uniXadesInstance) {
        if (document.getFormat() == SignatureFormat.XAdES_T) {
            addTimeStamp(signRequest.getTimeStampAuthority(), uniXadesInstance.getSignProperties());
        } else if (document.getFormat() == SignatureFormat.XAdES_C) {
            addTimeStamp(signRequest.getTimeStampAuthority(), uniXadesInstance.getVerifyProperties());
        }
    }

    /**
     * Only plain sign mode is accepted; other modes are handed to
     * throwUnsupportedOperationException before anything is signed. The document is signed into a
     * temporary buffer. That buffer is then verified with ValidationDataFormat.XADES_C, and the
     * verification output is what lands in outputStream.
     */
    private void signAndVerifyXades(SignDocument signDocument, X509Certificate signingCert, PrivateKey signingKey,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream) {
        if (!signDocument.getMode().isSign()) {
            throwUnsupportedOperationException(signDocument);
        }
        // A separate buffer keeps the bare signature out of outputStream, so outputStream receives
        // only the verification result.
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        signXades(signDocument, signingCert, signingKey, uniXadesInstance, signature);
        try {
            // For explicit structures the signature does not hold the data, so the original
            // content is passed to verify as a second stream.
            if (signDocument.getType().isExplicit()) {
                InputStream inputStream = new ByteArrayInputStream(signDocument.getDecodedContent());
                if (CertificateUtils.isQualified(signingCert)) {
                    // Each verify call gets a new stream over the buffered signature bytes.
                    uniXadesInstance.verifyQualified(new ByteArrayInputStream(signature.toByteArray()), inputStream,
                            ValidationDataFormat.XADES_C, outputStream);
                } else {
                    uniXadesInstance.verify(new ByteArrayInputStream(signature.toByteArray()), inputStream,
                            ValidationDataFormat.XADES_C, outputStream);
                }
            } else {
                if (CertificateUtils.isQualified(signingCert)) {
                    uniXadesInstance.verifyQualified(new ByteArrayInputStream(signature.toByteArray()),
                            ValidationDataFormat.XADES_C, outputStream);
                } else {
                    uniXadesInstance.verify(new ByteArrayInputStream(signature.toByteArray()),
                            ValidationDataFormat.XADES_C, outputStream);
                }
            }
        } catch (UniXAdESVerifyException e) {
            // Only a timestamp response whose signer does not chain to a trust anchor gets its own
            // message. It is detected through the error code of an ErrorCodeException cause.
            if (e.getCause() instanceof ErrorCodeException) {
                ErrorCodeException cause = (ErrorCodeException) e.getCause();
                if (ErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR.equals(cause.getErrorCode())) {
                    throw new CommandException(e).setLocalizedUserMessage(
                            getMessage("operation.tstResponseSignerNotFromTrustAnchor"));
                }
            }
            // rethrow never returns. The throw keyword here only tells the compiler that this path
            // ends.
            throw rethrow(e);
        }
    }

    /**
     * Checks the mode in a fixed order: sign, then add sign, then countersign. Any other mode is
     * handed to throwUnsupportedOperationException.
     */
    private void signByMode(SignDocument document, X509Certificate certificate, PrivateKey key,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream) {
        if (document.getMode().isSign()) {
            signXades(document, certificate, key, uniXadesInstance, outputStream);
        } else if (document.getMode().isAddSign()) {
            addSignXades(document, certificate, key, uniXadesInstance, outputStream);
        } else if (document.getMode().isCounterSign()) {
            counterSign(document, certificate, key, uniXadesInstance, outputStream);
        } else {
            throwUnsupportedOperationException(document);
        }
    }

    /**
     * When the document lists exactly one existing signature, its ID is passed so that signature
     * is countersigned. With zero or several signatures the overload without an ID is used.
     */
    private void counterSign(SignDocument document, X509Certificate certificate, PrivateKey key,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream) {
        String filename = document.getFileName();
        try {
            InputStream inputStream = new ByteArrayInputStream(document.getDecodedContent());
            List<SignatureInfo> signaturesInfo = document.getSignaturesInfo();
            if (CertificateUtils.isQualified(certificate)) {
                if (signaturesInfo.size() == 1) {
                    uniXadesInstance.counterSignQualified(inputStream, signaturesInfo.get(0).getId(), certificate, key,
                            outputStream);
                } else {
                    uniXadesInstance.counterSignQualified(inputStream, certificate, key, outputStream);
                }
            } else {
                if (signaturesInfo.size() == 1) {
                    uniXadesInstance.counterSign(inputStream, signaturesInfo.get(0).getId(), certificate, key,
                            outputStream);
                } else {
                    uniXadesInstance.counterSign(inputStream, certificate, key, outputStream);
                }
            }
        } catch (LSException e) {
            // This parser message appears when the input is not XML at all. It is reported as a
            // file that is not a XAdES signature. Other parse errors are rethrown unchanged.
            if (e.getMessage().contains("Content is not allowed in prolog")) {
                throw new CommandException(e).setLocalizedUserMessage(
                        getMessage("operation.counterSign.notXadesSignature", filename));
            } else {
                throw e;
            }
        } catch (UniXAdESException e) {
            // Only the signature-element-not-found code is turned into the no-signature message.
            // Every other engine error propagates as is.
            if (ErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND.equals(e.getErrorCode())) {
                throw new CommandException(e).setLocalizedUserMessage(
                        getMessage("operation.counterSign.fileWithNoSignature", filename));
            } else {
                throw e;
            }
        }
    }

    /**
     * Generate XAdES signature for given document.
     *
     * @param signDocument - SignDocument
     * @param signingCert - signers certificate
     * @param signingKey @PrivateKey
     * @param outputStream - an OutuptStream where the signature should be written
     */
    public void signXades(SignDocument signDocument, X509Certificate signingCert,
            PrivateKey signingKey, UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream) {
        // The engine receives the decoded content and the file name as the reference URI.
        InputStream inputData = new ByteArrayInputStream(signDocument.getDecodedContent());
        SignatureType type = toSignatureType(signDocument.getType());
        // Algorithms, file name and content type must be set before the engine is called, because
        // the sign calls below take them from the sign properties.
        applyDefaultProperties(signDocument, uniXadesInstance);
        // Four variants are chosen by whether the certificate is qualified and whether the
        // document passes all the XML checks in isXmlDocument.
        if (CertificateUtils.isQualified(signingCert)) {
            if (isXmlDocument(signDocument))
                uniXadesInstance.signXMLQualified(inputData, encodeFileNameUri(signDocument), signingCert,
                        signingKey, type, outputStream);
            else
                uniXadesInstance.signBinaryQualified(inputData, encodeFileNameUri(signDocument), signingCert,
                        signingKey, type, outputStream);
        } else {
            if (isXmlDocument(signDocument))
                uniXadesInstance.signXML(inputData, encodeFileNameUri(signDocument), signingCert, signingKey,
                        type, outputStream);
            else
                uniXadesInstance.signBinary(inputData, encodeFileNameUri(signDocument), signingCert, signingKey,
                        type, outputStream);
        }

    }

    /**
     * The digest and signature algorithm names go only into the sign properties, under the
     * engine's property keys. The file name and content type go into both sign and verify
     * properties. Each call replaces the earlier values.
     */
    private void applyDefaultProperties(SignDocument signDocument, UniXAdES uniXadesInstance) {
        uniXadesInstance
                .getSignProperties()
                .setProperty("pl.pelritec.procertum.xades.defaultDigestAlg",
                        signDocument.getSignatureAlgorithm().getXADESDigestAlgorithmName());
        uniXadesInstance
                .getSignProperties()
                .setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg",
                        signDocument.getSignatureAlgorithm().getXADESSignatureAlgorithmName());
        uniXadesInstance.getSignProperties().setProperty("content.filename", signDocument.getFileName());
        uniXadesInstance.getSignProperties().setProperty("content.type", signDocument.getContentType());

        uniXadesInstance.getVerifyProperties().setProperty("content.filename", signDocument.getFileName());
        uniXadesInstance.getVerifyProperties().setProperty("content.type", signDocument.getContentType());

    }

    /**
     * URLEncoder uses form encoding, so "a b.xml" becomes "a+b.xml". A slash becomes %2F, so the
     * result is a single relative path segment. "UTF8" is a charset alias that Java accepts. Any
     * failure, checked or not, is rethrown unchanged.
     */
    private URI encodeFileNameUri(SignDocument signDocument) {
        try {
            String fileName = URLEncoder.encode(signDocument.getFileName(), "UTF8");
            return new URI(fileName);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * IMPLICIT and ENVELOPING map to ENVELOPING, ENVELOPED maps to ENVELOPED, and EXPLICIT and
     * DETACHED map to DETACHED. Any other value is handed to throwIllegalArgumentException.
     */
    private SignatureType toSignatureType(SignatureStructure type) {
        SignatureType xadesT = null;

        if (type == SignatureStructure.IMPLICIT || type == SignatureStructure.ENVELOPING) {
            xadesT = SignatureType.ENVELOPING;
        } else if (type == SignatureStructure.ENVELOPED) {
            xadesT = SignatureType.ENVELOPED;

        } else if (type == SignatureStructure.EXPLICIT || type == SignatureStructure.DETACHED) {
            xadesT = SignatureType.DETACHED;
        } else
            throwIllegalArgumentException(type);

        return xadesT;
    }

    /**
     * All three tests must pass: the name ends in .xml in any letter case, the content type counts
     * as XML, and XmlUtils.canSignAsXML accepts the bytes. The cheaper name and type checks run
     * first and short-circuit the parse. "data.XML" with an XML type but content the parser
     * rejects is signed as binary.
     */
    private boolean isXmlDocument(SignDocument signDocument) {
        if (signDocument.getFileName().toLowerCase().endsWith(".xml")) {
            if (SignContentTypes.isXmlContentType(signDocument.getContentType())) {
                return XmlUtils.canSignAsXML(new ByteArrayInputStream(signDocument.getDecodedContent()));
            }
        }
        return false;
    }

    /**
     * Adds a signature beside existing ones. signInput carries the existing signature, taken from
     * the separate signature bytes if present, otherwise from the content. signedData always
     * carries the content. The qualified and unqualified helpers choose which of the two streams
     * each structure needs.
     */
    public void addSignXades(SignDocument document, X509Certificate certificate, PrivateKey key,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream) {
        InputStream signInput;
        if (document.isSignature()) {
            signInput = new ByteArrayInputStream(document.getDecodedSignature());
        } else {

            signInput = new ByteArrayInputStream(document.getDecodedContent());
        }
        String filename = document.getFileName();
        SignatureStructure type = document.getType();
        try {

            // Created inside the try, so any exception while building or using it reaches the
            // handlers below.
            InputStream signedData = new ByteArrayInputStream(document.getDecodedContent());
            if (CertificateUtils.isQualified(certificate)) {
                addSignQualified(document, certificate, key, uniXadesInstance, outputStream, signInput, signedData);
            } else {
                addSignUnqualified(document, certificate, key, uniXadesInstance, outputStream, signInput, signedData);
            }
        } catch (IllegalArgumentException e) {
            handleAddSignError(filename, type, e);

        } catch (LSException e) {
            handleAddSignXmlError(filename, e);

        } catch (IndexOutOfBoundsException e) {
            handleMissingSignature(filename, e);
        } catch (UniXAdESException e) {
            handleIncompatibleSignature(e);
        }
    }

    /**
     * For an ENVELOPED document only the content is passed, since the signature lives inside it.
     * For ENVELOPING, the embedded data is extracted from the content and passed next to the
     * existing signature. Every other structure passes the existing signature with the raw
     * content. Two separate streams are used, so both can be read even when they cover the same
     * bytes.
     */
    private void addSignQualified(SignDocument document, X509Certificate certificate, PrivateKey key,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream, InputStream signInput, InputStream signedData) {
        if (!isXmlDocument(document)) {
            if (document.getType() == SignatureStructure.ENVELOPED) {
                uniXadesInstance.addSignBinaryQualified(signedData, certificate, key, outputStream);
            } else if (document.getType() == SignatureStructure.ENVELOPING) {
                uniXadesInstance.addSignBinaryQualified(signInput, extractContent(uniXadesInstance, signedData),
                        certificate, key, outputStream);
            } else {
                uniXadesInstance.addSignBinaryQualified(signInput, signedData, certificate, key, outputStream);
            }
        } else {
            if (document.getType() == SignatureStructure.ENVELOPED) {
                uniXadesInstance.addSignXMLQualified(signedData, certificate, key, outputStream);
            } else if (document.getType() == SignatureStructure.ENVELOPING) {
                uniXadesInstance.addSignXMLQualified(signInput, extractContent(uniXadesInstance, signedData),
                        certificate, key, outputStream);
            } else {
                uniXadesInstance.addSignXMLQualified(signInput, signedData, certificate, key, outputStream);
            }
        }
    }

    /**
     * Same choice of streams as the qualified helper, but with the engine's unqualified add-sign
     * calls.
     */
    private void addSignUnqualified(SignDocument document, X509Certificate certificate, PrivateKey key,
            UniXAdES uniXadesInstance, ByteArrayOutputStream outputStream, InputStream signInput, InputStream signedData) {
        if (!isXmlDocument(document)) {
            if (document.getType() == SignatureStructure.ENVELOPED) {
                uniXadesInstance.addSignBinary(signedData, certificate, key, outputStream);
            } else if (document.getType() == SignatureStructure.ENVELOPING) {
                uniXadesInstance.addSignBinary(signInput, extractContent(uniXadesInstance, signedData), certificate, key,
                        outputStream);
            } else {
                uniXadesInstance.addSignBinary(signInput, signedData, certificate, key, outputStream);
            }
        } else {
            if (document.getType() == SignatureStructure.ENVELOPED) {
                uniXadesInstance.addSignXML(signedData, certificate, key, outputStream);
            } else if (document.getType() == SignatureStructure.ENVELOPING) {
                uniXadesInstance.addSignXML(signInput, extractContent(uniXadesInstance, signedData), certificate, key,
                        outputStream);
            } else {
                uniXadesInstance.addSignXML(signInput, signedData, certificate, key, outputStream);
            }
        }
    }

    /**
     * Buffers all the content the engine extracts into memory, then returns a stream over those
     * bytes.
     */
    private InputStream extractContent(UniXAdES uniXadesInstance, InputStream signedData) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        uniXadesInstance.getContent(signedData, stream);
        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * Like extractContent, but it pulls only the data bound to one reference ID of one signature.
     */
    private InputStream extractContentForReference(UniXAdES uniXadesInstance, InputStream signedData,
            String signatureId, String referenceId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        uniXadesInstance.getContent(signedData, signatureId, referenceId, stream);
        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * Maps an engine message to a user message by substring. A signature with a DETACHED reference
     * added to data of another structure reports the type, the file and DETACHED. The two
     * datasource checks do not overlap, so their order does not matter. An unrecognized message
     * rethrows the original exception.
     */
    private void handleAddSignError(String filename, SignatureStructure type, IllegalArgumentException e) {
        if (e.getMessage().contains("Signature must not contain reference to DETACHED data")) {
            throw new CommandException(e).setLocalizedUserMessage(
                    getMessage("operation.addSignForOtherType", type, filename, SignatureStructure.DETACHED));
        } else if (e.getMessage().contains("Signature must not contain reference of type: ENVELOPED")) {
            throw new CommandException(e).setLocalizedUserMessage(
                    getMessage("operation.addSignForOtherType", type, filename, SignatureStructure.ENVELOPED));
        } else if (e.getMessage().contains("Signature does not contain any Signature element")) {
            throw new CommandException(e).setLocalizedUserMessage(
                    getMessage("operation.addSign.fileWithNoSignature", filename));
        } else if (e.getMessage().contains("There is no datasource for reference Id")) {
            throw new CommandException(e).setLocalizedUserMessage(
                    getMessage("operation.addSignForOtherType", type, filename, SignatureStructure.ENVELOPING));
        } else if (e.getMessage().contains("There is no datasource for DETACHED reference with Id")) {
            throw new CommandException(e).setLocalizedUserMessage(
                    getMessage("operation.addSignForOtherType", type, filename, SignatureStructure.DETACHED));
        } else if (e.getMessage().contains("Datasource must not be specified for ENVELOPED reference")) {
            throw new CommandException(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
        } else {
            throw e;
        }
    }

    /**
     * The parser's prolog message means the input was not XML, so it is reported as not a XAdES
     * signature. Other parse errors are rethrown.
     */
    private void handleAddSignXmlError(String filename, LSException e) {
        if (e.getMessage().contains("Content is not allowed in prolog")) {
            throw new CommandException(e).setLocalizedUserMessage(getMessage("operation.addSign.notXadesSignature", filename));
        } else {
            throw e;
        }
    }

    /**
     * Every IndexOutOfBoundsException from an add-sign call is reported as a file without a
     * signature, whatever its source.
     */
    private void handleMissingSignature(String filename, IndexOutOfBoundsException e) {
        throw new CommandException(e).setLocalizedUserMessage(getMessage("operation.addSign.fileWithNoSignature", filename));
    }

    /**
     * Only the code for data that does not match a reference in the existing signature is mapped.
     * Any other engine error is rethrown.
     */
    private void handleIncompatibleSignature(UniXAdESException e) {
        if (ErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE.equals(e.getErrorCode())) {
            throw new CommandException(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
        } else {
            throw e;
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, and erasure removes the cast at
        // runtime. The original throwable therefore leaves unwrapped, and the RuntimeException
        // return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

}
