/*
 * Produces CAdES signatures with the Procertum signer in one of three modes: a new signature over
 * request data, an extra signature added to an existing CMS signature, or a countersignature.
 * process gathers the sign properties, sets the policy, passes the properties to the signer and
 * dispatches on the request mode. Every mode writes into one in-memory stream that becomes the
 * JSON response, and picks the qualified or plain signer call from the certificate. Library errors
 * with known codes or messages are rethrown as CommandExceptions that carry localized user
 * messages.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cades.signing;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.json.JsonObject;
import javax.management.OperationsException;

import lombok.SneakyThrows;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.signer.ProcertumDataException;
import pl.pelritec.procertum.signer.ProcertumException;
import pl.pelritec.procertum.signer.ProcertumSigner;
import pl.pelritec.procertum.signer.ProcertumSignerFactory;
import pl.pelritec.procertum.signer.SignatureEncoding;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.socrates.cryptoagent.command.core.errors.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.context.CommandContext;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignCommand;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignContext;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignRequest;
import pl.pelritec.socrates.cryptoagent.command.sign.base.model.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.base.model.SignatureType;

/**
 * Subclasses pass their caller format to the constructor; process compares it with the request
 * format only when it is CAdES_T.
 */
public abstract class CadesSignCommand extends SignCommand
{
    public CadesSignCommand(CommandContext commandContext, SignatureFormat callerFormat)
    {
        super(commandContext, callerFormat);
    }
    
    /**
     * Builds every sign property before any branch runs, because each branch hands the finished
     * set to the signer just once before signing.
     */
    public JsonObject process(SignRequest req, X509Certificate cert, PrivateKey key, SignContext context)
    {
        showDocument(req);
        
        ProcertumSigner procertumSigner = ProcertumSignerFactory.getInstance();
        SignProperties signProperties = new SignProperties();
        fillSignProperties(req, context, signProperties);
        
        // The policy follows the format named in the request, not the caller format of this
        // command.
        procertumSigner.setSignaturePolicy(getPolicy(req.getFormat()));
        
        // Only a CAdES_T command time-stamps, and it takes only CAdES_T requests; for example, a
        // CAdES_BES request sent to it goes to throwOperationException before any signing. The
        // time stamp setting is added to the properties here so that the later apply step includes
        // it.
        if(getCallerFormat() == SignatureFormat.CAdES_T)
        {
            if(req.getFormat() != SignatureFormat.CAdES_T)
            {
                throwOperationException();
            }
            /* Znacznikowanie podpisu - ostatni krok podpisu */
            addTimeStamp(context.getTimeStampAuthority(), signProperties);
        }
        
        // Collects the signer's output for whichever mode runs; its bytes are passed to
        // createSignatureResponse after the branch.
        ByteArrayOutputStream respDocument = new ByteArrayOutputStream();
        
        if(req.getMode().isSign())
        {
            // The file name and content type are recorded only for a new signature; the add-sign
            // and countersign modes work on data that is already signed.
            signProperties.setProperty("content.filename", req.getFileName());
            signProperties.setProperty("content.type", req.getContentType());
            
            applySignProperties(procertumSigner, signProperties);
            signCades(req, cert, key, procertumSigner, respDocument);
        }
        else if(req.getMode().isAddSign())
        {
            applySignProperties(procertumSigner, signProperties);
            addSignCades(req, cert, key, procertumSigner, respDocument);
        }
        else if(req.getMode().isCounterSign())
        {
            applySignProperties(procertumSigner, signProperties);
            counterSignInternal(req, cert, key, procertumSigner, respDocument);
        }
        else
        {
            // A mode that is neither sign, add-sign nor countersign goes to
            // throwUnsupportedOperationException.
            throwUnsupportedOperationException(req);
        }
        return createSignatureResponse(respDocument.toByteArray(), req);
    }
    
    /**
     * The digest property set here is read back in addSignCades to check that a new signature
     * matches the existing one.
     */
    private void fillSignProperties(SignRequest req, SignContext context, SignProperties signProperties)
    {
        signProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg",
                req.getSignatureAlgorithm().getCADESDigestAlgorithmName());
        
        addContentDescription(req.getContentDescription(), signProperties);
        addSignReason(context.getSignatureProperties().getReason(), signProperties);
        addSignCommitmentTypeIndication(context.getSignatureProperties().getCommitmentTypeIndication(), signProperties);
    }
    
    /**
     * When the property set is empty, the signer gets neither sign nor verify properties, and any
     * it already holds stay in place.
     */
    private void applySignProperties(ProcertumSigner procertumSigner, SignProperties signProperties)
    {
        if(!signProperties.isEmpty())
        {
            procertumSigner.setSignProperties(signProperties);
            procertumSigner.setVerifyProperties(createVerifyProperties(signProperties));
        }
    }
    
    /**
     * Signs the decoded request content directly, as implicit or explicit according to the request
     * type.
     */
    public void signCades(SignRequest req, X509Certificate cert, PrivateKey key, ProcertumSigner procertumSigner, ByteArrayOutputStream respDocument)
    {
        ByteArrayInputStream reqDocument = new ByteArrayInputStream(req.getDecodedContent());
        SignatureEncoding encoding = toProcertumEncoding(req.getType());
        
        if(CertificateUtils.isQualified(cert))
        {
            procertumSigner.signQualified(reqDocument, cert, key, encoding, respDocument);
        }
        else
        {
            procertumSigner.sign(reqDocument, cert, key, encoding, respDocument);
        }
    }
    
    /**
     * Maps only IMPLICIT and EXPLICIT; any other value goes to throwIllegalArgumentException.
     */
    private SignatureEncoding toProcertumEncoding(SignatureType type)
    {
        SignatureEncoding encoding = null;
        
        if(type == SignatureType.IMPLICIT)
        {
            encoding = SignatureEncoding.IMPLICIT;
        }
        else if(type == SignatureType.EXPLICIT)
        {
            encoding = SignatureEncoding.EXPLICIT;
        }
        else
        {
            throwIllegalArgumentException(type);
        }
        return encoding;
    }

    @SneakyThrows
    public void addSignCades(SignRequest req, X509Certificate cert, PrivateKey key, ProcertumSigner procertumSigner, ByteArrayOutputStream respDocument)
    {
        InputStream signature = null;
        
        /* Jezeli nie podpisujemy istniejacej sygnatury
         * - podpisywane dane przy podpisie dolaczajacym sa przyjmowane z requesta */
        if(req.isSignature())
        {
            signature = new ByteArrayInputStream(req.getDecodedSignature());
        }
        else
        {
            signature = new ByteArrayInputStream(req.getDecodedContent());
        }

        try
        {
            InputStream content = new ByteArrayInputStream(req.getDecodedContent());
            
            // For an implicit result, the data to sign is what getContent writes when given the
            // decoded content, not the raw bytes from the request.
            if(!req.getType().isExplicit())
            {
                /* Pobierz dane jesli sygnatura ma byc do nich przylaczona */
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                procertumSigner.getContent(content, baos);
                content = new ByteArrayInputStream(baos.toByteArray());
            }
            
            /* Sprawdzenie tego samego algorytmu skrotu */
            SignedDataStream signedData = null;
            try
            {
                // Both parse failures become UNI_ETSI_SIGNATURE_NOT_SIGNED, which the outer
                // handler turns into the addSign.notCadesSignature message.
                signedData = new SignedDataStream(new ASN1InputStream(signature));
            }
            catch (CMSParsingException e)
            {
                throw new ProcertumException(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
            }
            catch (DerInputException e)
            {
                throw new ProcertumException(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
            }
            // Uses the digest name from the signer's properties, or SHA256 when that entry is
            // absent.
            AlgorithmID digestAlgorithm = AlgorithmID.getAlgorithmID(procertumSigner.getSignProperties().getProperty(
                    "pl.pelritec.procertum.etsi.digestAlg",
                    "SHA256"));

            // Only the first digest algorithm of the existing signature is compared. If it is
            // SHA-1 and the request asks for SHA-256, the OperationsException thrown here is
            // reported below as a mixed-signature refusal.
            if(signedData != null
                    && !signedData.getDigestAlgorithms()[0].getAlgorithm().equals(digestAlgorithm.getAlgorithm()))
            {
                throw new OperationsException("Podpisy mieszane CADES nie sa obslugiwane");
            }
            
            // Parsing consumed the stream, so reset rewinds the ByteArrayInputStream to its start
            // and addSignInternal reads the whole signature again.
            signature.reset();
            addSignInternal(cert, key, procertumSigner, respDocument, signature, content);
        }
        catch(DerInputException e)
        {
            // This ASN.1 message means the input was not a DER SEQUENCE, so the user is told that
            // an implicit signature is required; any other DER error propagates unchanged.
            if (e.getMessage().contains("Next ASN.1 object is no SEQUENCE!"))
            {
                throw new CommandException(e)
                        .setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired",
                                req.getType(), req.getFileName()));
            }
            else
            {
                throw e;
            }
        }
        catch(IllegalArgumentException e)
        {
            // The library reports the same condition through this Polish message text, which gets
            // the same localized message as the DER case.
            if (e.getMessage().contains("wymagany podpis wewn\u0119trzny"))
            {
                throw new CommandException(e)
                        .setLocalizedUserMessage(getMessage("operation.implicitSignatureRequired",
                                req.getType(), req.getFileName()));
            }
            else
            {
                throw e;
            }
        }
        catch(ProcertumDataException e)
        {
            // Signed data that differs from the supplied input is reported as a signature
            // incompatible with the data.
            if(ErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA.equals(e.getErrorCode()))
            {
                throw new CommandException(e)
                        .setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
            }
            else
            {
                throw e;
            }
        }
        catch(ProcertumException e)
        {
            // Covers the parse failures wrapped above as well as the same code raised by the
            // signer itself.
            if(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(e.getErrorCode()))
            {
                throw new CommandException(e)
                .setLocalizedUserMessage(getMessage("operation.addSign.notCadesSignature", req.getFileName()));
            }
            else
            {
                throw e;
            }
        }
        catch (OperationsException e)
        {
            // The original OperationsException is not attached, so only this fixed text reaches
            // the caller.
            throw new CommandException("Brak mozliwosci zlozenia podpisu mieszanego (sha1/sha256)");
        }
    }
    
    /**
     * Both calls take the existing signature and the data to sign separately; the choice between
     * them rests only on whether the certificate is qualified.
     */
    private void addSignInternal(X509Certificate cert, PrivateKey key,
            ProcertumSigner procertumSigner, ByteArrayOutputStream respDocument,
            InputStream oldDocument,
            InputStream content)
    {
        if(CertificateUtils.isQualified(cert))
        {
            procertumSigner.addSignQualified(oldDocument, content, cert, key, respDocument);
        }
        else
        {
            procertumSigner.addSign(oldDocument, content, cert, key, respDocument);
        }
    }

    /**
     * The decoded content is taken as the signature to countersign. Exactly one selected signature
     * is targeted by its id.
     */
    private void counterSignInternal(SignRequest req, X509Certificate cert, PrivateKey key, ProcertumSigner procertumSigner, ByteArrayOutputStream respDocument)
    {
        ByteArrayInputStream reqDocument = new ByteArrayInputStream(req.getDecodedContent());
        List<SignatureInfo> sigsInfo = req.getSignaturesInfo();
        
        try
        {
            if(CertificateUtils.isQualified(cert))
            {
                if(sigsInfo.size() == 1)
                {
                    procertumSigner.counterSignQualified(reqDocument, sigsInfo.get(0).getId(), cert, key, respDocument);
                }
                else
                {
                    // When the list does not hold exactly one entry, zero included, the signer
                    // receives "-1" in place of an id.
                    procertumSigner.counterSignQualified(reqDocument, "-1", cert, key, respDocument);
                }
            }
            else
            {
                if(sigsInfo.size() == 1)
                {
                    procertumSigner.counterSign(reqDocument, sigsInfo.get(0).getId(), cert, key, respDocument);
                }
                else
                {
                    procertumSigner.counterSign(reqDocument, "-1", cert, key, respDocument);
                }
            }
        }
        catch(ProcertumException e)
        {
            // Only this error code gets a localized message naming the file; every other Procertum
            // error is rethrown as it is.
            if(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED.equals(e.getErrorCode()))
            {
                throw new CommandException(e)
                .setLocalizedUserMessage(getMessage("operation.counterSign.notCadesSignature", req.getFileName()));
            }
            else
            {
                throw e;
            }
        }
    }

}
