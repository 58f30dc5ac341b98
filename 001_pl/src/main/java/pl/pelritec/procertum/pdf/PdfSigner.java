/*
 * Signs and verifies PDF documents with incremental signatures and document timestamps, using
 * iText, IAIK CMS and the project's ETSI and PAdES verifier classes. The sign and addSign variants
 * check their arguments and key usage. doSign then reserves room in a new signature field, builds
 * the CMS with PdfPKCS7 (Basic profile) or with UniETSI (any other profile), and writes it into
 * that room. The verify variants go through verifyInternal, which buffers the document and runs
 * verifySignature on one named signature or on every non-timestamp signature, possibly appending
 * validation-data revisions and a document timestamp. The verifier requests that timestamp through
 * propertyChange, which sets the per-instance documentTimeStampRequested flag; verifyInternal
 * resets the flag at the start of each call.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRevisionObject;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfSignatureChanges;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.ocsp.OCSPException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Klasa wykonuje i weryfikuje podpisy dokumentów PDF
 */
class PdfSigner implements PropertyChangeListener, UniPDF
{
    /**
     * Used as the digest when no digest property is configured, and always for the document
     * timestamp imprint in addTimeStamp.
     */
    private static final String DEFAULT_DIGEST = "SHA-256";
    private static final Logger LOG = LoggerFactory.getLogger(PdfSigner.class);
    /**
     * Profile value that selects the adbe.pkcs7.detached path in doSign. It is compared
     * case-insensitively and is also the default when the profile property is absent.
     */
    private static final String BASIC_PROFILE = "Basic";

    /**
     * Passed as the version to every PdfStamper here; the zero character tells iText to keep the
     * document's own PDF version.
     */
    private char pdfVersion = '\0';
    private SignProperties signProperties;
    /**
     * Policy bytes handed to UniETSI, only on the non-Basic signing path.
     */
    private byte[] signaturePolicy;
    private VerifyProperties verifyProperties;
    /**
     * Set by propertyChange when the verifier asks for a document timestamp. verifyInternal clears
     * it first and reads it after all signatures are checked.
     */
    private boolean documentTimeStampRequested;
    /**
     * Changed non-signature objects collected by getSignatures. The list is created on first need
     * and appended to on every call, so entries accumulate across calls on one instance.
     */
    private List<PdfRevisionObject> revisionObjects;

    PdfSigner()
    {
        try
        {
            // Loads an iText class eagerly, so a missing iText library fails construction with a
            // RuntimeException instead of failing midway through signing.
            Class.forName("com.lowagie.text.Document");
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs a document for the first time; the certificate must carry the digital signature key
     * usage. isMultiple is false, so an already signed input is rejected and any configured
     * encryption is applied.
     */
    @Override
    public void sign(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out)
        throws IOException, UniPDFException, IllegalArgumentException
    {
        checkDigitalSignatureCertificate(in, signingCertificate, privateKey, out);
        doSign(in, signingCertificate, privateKey, out, false, false);

    }

    /**
     * Like sign, but requires a qualified certificate. The extra flag passed to doSign only
     * chooses which UniETSI method runs on the non-Basic profile.
     */
    @Override
    public void signQualified(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out)
        throws IOException, UniPDFException
    {
        checkQualifiedCertificate(in, signingCertificate, privateKey, out);
        doSign(in, signingCertificate, privateKey, out, false, true);

    }

    /**
     * Adds a further signature in append mode, leaving earlier signatures intact. The encryption
     * block in doSign is skipped because isMultiple is true.
     */
    @Override
    public void addSign(InputStream in, X509Certificate certificate, PrivateKey privateKey, OutputStream out) throws IOException, UniPDFException
    {
        checkDigitalSignatureCertificate(in, certificate, privateKey, out);
        doSign(in, certificate, privateKey, out, true, false);
    }

    @Override
    public void addSignQualified(InputStream in, X509Certificate certificate, PrivateKey privateKey, OutputStream out) throws IOException, UniPDFException
    {
        checkQualifiedCertificate(in, certificate, privateKey, out);
        doSign(in, certificate, privateKey, out, true, true);

    }

    /**
     * Signs in two passes. preClose reserves a fixed Contents hole and fixes the byte ranges; then
     * the CMS is computed over those ranges and written into the hole by close. getDigestAlgorithm
     * runs before the try, so an invalid configured digest reaches the caller as
     * IllegalArgumentException, while failures inside the try are converted by the handlers at the
     * end.
     */
    protected void doSign(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out,
        boolean isMultiple, boolean checkQualifiedCertificate) throws UniPDFException
    {
        String signatureAlgorithm = getDigestAlgorithm();
        // The same filter name goes to setCrypto and to the signature dictionary, so both name the
        // same handler.
        PdfName filter = PdfSignatureAppearance.WINCER_SIGNED;

        // No CRLs and no OCSP response are embedded; both stay null through all PdfPKCS7 calls.
        CRL[] crls = null;
        byte[] ocspRespBytes = null;

        try
        {

            Certificate[] chain = null;
            // Certification path built by the store manager. It is embedded in the appearance and
            // in the Basic-profile CMS.
            chain = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signingCertificate).getPath().toArray(new Certificate[0]);

            // Only byte[] values count as passwords. When both exist, the owner password is used
            // to open the document.
            byte[] ownerPassword = this.getOwnerPassword();
            byte[] userPassword = this.getUserPassword();

            PdfReader pdfReader;
            if (null != ownerPassword)
                pdfReader = new PdfReader(in, ownerPassword);
            else if (null != userPassword)
                pdfReader = new PdfReader(in, userPassword);
            else
                pdfReader = new PdfReader(in);

            // A document with at least one signature field must go through addSign. The exception
            // is thrown inside the try, so the general handler below turns it into a
            // UniPDFException.
            if (!isMultiple && pdfReader.getAcroFields().getSignatureNames().size() > 0) // znaczy ze jest juz podpisany. wiec co najmniej multi-sign musi by dostepny
                throw new IllegalArgumentException("Can't sign signed PDF with sign() method. Please use addSign() method.");


            // With isMultiple true the stamper writes an incremental update, leaving the bytes
            // covered by earlier signatures unchanged.
            PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader, out, pdfVersion, null, isMultiple);

            // When only a user password is set, it also serves as the owner password. The last
            // argument is iText's 128-bit strength flag.
            if (!isMultiple && (null != userPassword || null != ownerPassword)) // zastosuj szyfr jesli umieszczono jakies parametry szyfrowan ia dokumentu i dokument ten jest podpisywany po raz pierwszy
            {
                if (null == ownerPassword)
                    pdfStamper.setEncryption(userPassword, userPassword, 1, true);
                else
                    pdfStamper.setEncryption(userPassword, ownerPassword, 1, true);

            }

            PdfSignatureAppearance sap = pdfStamper.getSignatureAppearance();

            // Okreslenie czcionki dla wygenerowanego podpisu (w tym danych o podpisujacym)
            BaseFont bfont = BaseFont.createFont("Times-Roman", "Cp1250", BaseFont.EMBEDDED);
            // Times-Roman with the Cp1250 code page renders the signer text in the visible
            // appearance, so Central European characters can be shown.
            sap.setLayer2Font(new Font(bfont));


            // -- Ustawienie pól wizualizacji podpisu -----
            sap.setCrypto(privateKey, chain, crls, filter);
            // Reason and location are null when their properties are unset; both are copied into
            // the signature dictionary below.
            sap.setReason(getSignatureReason());
            sap.setLocation(getSignatureLocation());

            // Without this property the signature gets no visible rectangle or graphic.
            if (isVisibleSignature())// tylko jesli wizualizacja podpisu zostanie zdefiniowana, wtedy uzywany jest custom layer
                addVisibleSignature(sap);
            // -----------------------------------------------

            PdfSignature dic;
            // Any value other than Basic (case-insensitive) selects the ETSI CAdES detached
            // subfilter constant and the UniETSI signing path.
            String padesProfile = getSignProperties().getProperty("pl.pelritec.procertum.pdf.pades.profile", BASIC_PROFILE);
            if (padesProfile.equalsIgnoreCase(BASIC_PROFILE))
                dic = new PdfSignature(filter, PdfName.ADBE_PKCS7_DETACHED);
            else
                dic = new PdfSignature(filter, PdfNames.ETSI_CADES_DETACHED);
            dic.setReason(sap.getReason());
            dic.setLocation(sap.getLocation());
            // The dictionary date comes from the appearance, separately from the signingTime
            // calendar used in the Basic CMS.
            dic.setDate(new PdfDate(sap.getSignDate())); // add the signing date
            sap.setCryptoDictionary(dic);

            // Contents is written as a hex string: two characters per byte plus the two angle
            // brackets. So 15000 bytes reserve 15000 * 2 + 2 = 30002 characters.
            int contentEstimated = 15000;   // rezerwowana długość podpisu
            HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
            exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
            // After preClose the byte ranges are final, and getRangeStream yields exactly the
            // document bytes the signature covers, excluding the Contents hole.
            sap.preClose(exc);

            byte[] pk = null;
            if (padesProfile.equalsIgnoreCase(BASIC_PROFILE))
            {
                // Detached PKCS#7 using the configured digest; null selects the default provider
                // and false turns off the RSA data flag.
                PdfPKCS7 sgn = new PdfPKCS7(privateKey, chain, crls, signatureAlgorithm, null, false);

                // Called only for its warning; sgn is left unchanged.
                this.setCommitmentType(sgn);

                // Digest of the byte ranges. The same sh and signingTime go to both
                // getAuthenticatedAttributeBytes and getEncodedPKCS7, so the attributes that are
                // signed match the ones encoded.
                byte sh[] = computeRangeDigest(sap, signatureAlgorithm);

                Calendar signingTime = Calendar.getInstance();

                // Inserta TSA Client dla znacznika czasu [TSA]
                TSAClient tsc = null;
                // When enabled, getEncodedPKCS7 obtains a signature timestamp using the TSA
                // settings in the sign properties.
                if (this.isTimestampRequested())
                {
                    LOG.debug("Using timestamp");
                    tsc = new UniTSAClient(this.getSignProperties());
                }

                // Pobierz wartosc SignedAttributes. Dla x509, [CAdES], 
                byte[] attr = sgn.getAuthenticatedAttributeBytes(sh, signingTime, ocspRespBytes);
                // Feeds the authenticated attributes into the PdfPKCS7 signature engine; the
                // private key signs these attribute bytes, not the document directly.
                sgn.update(attr, 0, attr.length);

                pk = sgn.getEncodedPKCS7(sh, signingTime, tsc, ocspRespBytes);

                // Kontrolna weryfikacja utworzonego podpisu na zakresie dokumentu
                SignedData sd = new SignedData(DerCoder.decode(pk));
                sd.setInputStream(sap.getRangeStream());
                sd.verify(ESSUtil.convertCertificate(signingCertificate));

            }
            else
            {
                UniETSI uniEtsi = UniETSIFactory.getInstance();

                // Copies the entries into a new map, so UniETSI works on its own SignProperties
                // instance rather than this object's.
                SignProperties sp = new SignProperties();
                sp.putAll(getSignProperties());

                uniEtsi.setSignProperties(sp);
                uniEtsi.setSignaturePolicy(getSignaturePolicy());

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Explicit (detached) signature over the range stream, written into os.
                if (checkQualifiedCertificate)
                    uniEtsi.signQualified(sap.getRangeStream(), signingCertificate, privateKey, SignatureType.EXPLICIT, os);
                else
                    uniEtsi.sign(sap.getRangeStream(), signingCertificate, privateKey, SignatureType.EXPLICIT, os);

                pk = os.toByteArray();
            }

            // Rejects a CMS that does not fit the reservation. For example, a 16000-byte result
            // exceeds 15000 + 2, so "Not enough space" is raised and wrapped as UniPDFException.
            if (contentEstimated + 2 < pk.length)
            {
                throw new Exception("Not enough space");
            }

            // Zero padding to contentEstimated bytes makes the hex string fill exactly the 30002
            // characters reserved by preClose.
            byte[] outc = new byte[contentEstimated];
            System.arraycopy(pk, 0, outc, 0, pk.length);

            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
            // close fills the reserved hole and finishes writing the signed revision to out.
            sap.close(dic2);
        }
        catch (InvalidPdfException e)
        {
            // InvalidPdfException is caught before the generic handler, so unreadable input
            // surfaces as IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported PDF file", e);

        }
        catch (BadPasswordException e)
        {

            // A wrong or missing password for an encrypted input maps to the document-is-protected
            // error code.
            throw new UniPDFException(e, PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
        }
        catch (ExceptionConverter e)
        {

            // iText wraps checked exceptions in ExceptionConverter. The wrapped exception is
            // unpacked, and for TSA failures its own cause is reported instead.
            Exception cause = e.getException();
            if (cause instanceof TSAClientException)
            {
                TSAClientException tsae = (TSAClientException) cause;
                throw new UniPDFException(tsae.getCause());
            }
            throw new UniPDFException(cause);
        }
        catch (Exception e)
        {

            throw new UniPDFException(e);
        }
    }


    /**
     * Maps the commitmentTypeIndication property to its OID; unknown or absent values give null.
     * The OID is only logged, since sgn is never modified.
     */
    private void setCommitmentType(PdfPKCS7 sgn)
    {
        String commitmentType = this.signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        DERObjectIdentifier commitmentOid = null;

        if ("PROOF_OF_APPROVAL".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfApproval;
        if ("PROOF_OF_CREATION".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfCreation;
        if ("PROOF_OF_DELIVERY".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfDelivery;
        if ("PROOF_OF_ORIGIN".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfOrigin;
        if ("PROOF_OF_RECEIPT".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfReceipt;
        if ("PROOF_OF_SENDER".equals(commitmentType))
            commitmentOid = CommitmentTypeIdentifier.proofOfSender;

        if (commitmentOid != null) // PdfPKCS7 z itext 2.1.7 nie dodaje tego atrybutu; profil Enhanced (CAdES) go dodaje
            LOG.warn("Profil Basic nie obsługuje wskazania zobowiązania: " + commitmentOid.getId());
    }

    /**
     * Add visible signature to PDF in specified {@link PdfSignatureAppearance}
     * 
     * @param sap
     */
    protected void addVisibleSignature(PdfSignatureAppearance sap)
    {

        // A random UUID in the field name gives each visible signature on a document a distinct
        // field name. The page defaults to 1 and the rectangle to 100,100 to 300,200.
        sap.setVisibleSignature(getSignatureRectangle(), getSignaturePageNo(), "Signature-" + UUID.randomUUID().toString());
        addSignatureImage(sap);
    }

    /**
     * Adds signature image from current {@link SignProperties} to the given {@link PdfSignatureAppearance}
     * 
     * @param sap
     */
    protected void addSignatureImage(PdfSignatureAppearance sap)
    {

        // With no image, the default text-only appearance is left as it is.
        Image streamImage = getSignatureImage();
        if (streamImage == null)
            return;

        // Acrobat 6 layer mode, with the graphic and the description rendered together through
        // SignatureRenderGraphicAndDescription.
        sap.setAcro6Layers(true);

        // An empty layer-2 text hides the signer description while keeping the graphic.
        if (!isSignatureInfoTextVisible())
            sap.setLayer2Text("");

        sap.setSignatureGraphic(streamImage);
        sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
    }

    private boolean isSignatureInfoTextVisible()
    {
        // Defaults to visible. BooleanUtils.toBoolean accepts true, on and yes in any case, so
        // values such as "no" or "0" hide the text.
        String value = this.getSignProperties().getProperty("pl.pelritec.procertum.pdf.signatureInfoTextVisible", "true");
        return BooleanUtils.toBoolean(value);
    }

    protected Image getSignatureImage()
    {
        // Accepts a String (given to Image.getInstance as a file name or URL), a URL, or raw image
        // bytes; any other type leaves the result null.
        Object imageReference = this.getSignProperties().get("pdf.signature.image");
        Image streamImage = null;

        if (imageReference != null)
        {
            try
            {
                if (imageReference instanceof String)
                {
                    streamImage = Image.getInstance((String) imageReference);
                }
                else if (imageReference instanceof URL)
                {
                    streamImage = Image.getInstance((URL) imageReference);
                }
                else if (imageReference instanceof byte[])
                {
                    streamImage = Image.getInstance((byte[]) imageReference);
                }
            }
            catch (Exception e)// It's optional so doesn't break signing process.
            {
                // Load failures are only logged, so signing continues without a graphic.
                LOG.warn("Nie można załadować grafiki do wyświetlenia w polu wizualizacji podpisu", e);
            }
        }

        return streamImage;
    }

    protected int getSignaturePageNo()
    {
        // The value may be a String or a Number. "3" gives 3 and 5L gives 5; "x" or a Date logs a
        // warning and stays 1; "0" or -2 are reset to 1 with the default-value warning. The page
        // count of the document is not checked here.
        Object oPageNo = this.getSignProperties().get("pdf.signature.page.no");
        Integer pageNo = 1; // set default as first page

        if (oPageNo != null)
        {
            boolean showWarning = true;
            if (oPageNo instanceof String)
            {
                try
                {
                    pageNo = Integer.parseInt((String) oPageNo);
                }
                catch (NumberFormatException e)
                {
                    LOG.warn("Niepoprawna wartość parametru pdf.signature.page.no. Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " +
                        oPageNo);
                }
            }
            else if (oPageNo instanceof Number)
            {
                // intValue truncates a fractional Number; for example, 2.7 becomes page 2.
                pageNo = ((Number) oPageNo).intValue();
            }
            else
            {
                LOG.warn("Niepoprawna wartość parametru pdf.signature.page.no. Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: " +
                    oPageNo);
            }

            if (pageNo == null || pageNo <= 0)
            {
                pageNo = 1;
                if (showWarning)
                    LOG.warn("Ustawiam parametr pdf.signature.page.no na wartość domyślną (1).");
            }
        }

        return pageNo;
    }

    /**
     * Integrity-only check of every signature field, document timestamps included, with no
     * certificate path or key usage checks.
     */
    @Override
    public void validate(InputStream in) throws IOException, UniPDFException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("Document input stream is null");
        }
        this.validateSignatures(in, null);
    }

    /**
     * Integrity check of one named signature; a blank name is rejected before the document is
     * read.
     */
    @Override
    public void validate(InputStream in, String signatureName) throws IOException, UniPDFException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("Document input stream is null");
        }

        if (StringUtils.isBlank(signatureName))
        {
            throw new IllegalArgumentException("Signature id is null");
        }

        this.validateSignatures(in, signatureName);
    }

    /**
     * A blank signatureName means all signatures. An unsigned document or unknown name gives
     * IllegalArgumentException, rethrown as is; other failures become UniPDFException.
     */
    protected void validateSignatures(InputStream in, String signatureName) throws IllegalArgumentException, IOException, UniPDFException
    {
        try
        {
            PdfReader pdfReader = new PdfReader(in);
            AcroFields acroFields = pdfReader.getAcroFields();

            ArrayList<String> signatureNames = acroFields.getSignatureNames();
            if (signatureNames.isEmpty())
            {
                throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate");
            }

            if (StringUtils.isNotBlank(signatureName))
            {
                this.validateSignature(acroFields, signatureName);
            }
            else
            {
                // Stops at the first signature that fails; later ones are not checked.
                for (String sn : signatureNames)
                {
                    this.validateSignature(acroFields, sn);
                }
            }
        }
        catch (InvalidPdfException ex)
        {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UniPDFException(ex);
        }
    }

    /**
     * iText's verifySignature parses the CMS, then verify() compares its digest with the covered
     * byte ranges. Returns the signing certificate for the key usage checks in verifySignature.
     */
    protected X509Certificate validateSignature(AcroFields acroFields, String id) throws UniPDFException
    {
        try
        {
            LOG.debug("Signature name: " + id);
            LOG.debug("Signature covers whole document: " + acroFields.signatureCoversWholeDocument(id));
            LOG.debug("Document revision: " + acroFields.getRevision(id) + " of " + acroFields.getTotalRevisions());
            PdfPKCS7 pdfPkcs7 = acroFields.verifySignature(id);
            if (null == pdfPkcs7)
            {
                // An unknown name yields null from verifySignature. This IllegalArgumentException
                // is not caught in this method and passes on to the caller.
                throw new IllegalArgumentException("Signature '" + id + "' not found");
            }

            LOG.debug("Subject: " + PdfPKCS7.getSubjectFields(pdfPkcs7.getSigningCertificate()));
            // False means the covered bytes or the signed attributes no longer match the
            // signature.
            if (!pdfPkcs7.verify())
            {
                throw new UniPDFException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, id);
            }
            return pdfPkcs7.getSigningCertificate();
        }
        catch (SignatureException ex)
        {
            throw new UniPDFException(ex, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, id);
        }
    }

    /**
     * The public verify variants reject a null stream and, where a name is given, a blank name,
     * then share verifyInternal. The qualified variants add the qualified-certificate check; only
     * variants with an OutputStream receive a written document.
     */
    @Override
    public void verify(InputStream in) throws IOException, UniPDFException
    {
        checkDocumentStream(in);
        verifyInternal(in, false, null, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verify(InputStream in, String signatureName) throws IOException, UniPDFException
    {
        checkDocumentStream(in);
        if (StringUtils.isBlank(signatureName))
        {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyInternal(in, false, signatureName, ValidationDataFormat.PADES, null);

    }

    @Override
    public void verifyQualified(InputStream in) throws IOException, UniPDFException
    {

        checkDocumentStream(in);
        verifyInternal(in, true, null, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verifyQualified(InputStream in, String signatureName) throws IOException, UniPDFException
    {

        checkDocumentStream(in);
        if (StringUtils.isBlank(signatureName))
        {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyInternal(in, true, signatureName, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verify(InputStream in, String signatureName, ValidationDataFormat dataFormat, OutputStream out) throws UniPDFException
    {
        checkDocumentStream(in);
        if (StringUtils.isBlank(signatureName))
        {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyInternal(in, false, signatureName, dataFormat, out);
    }

    @Override
    public void verify(InputStream in, ValidationDataFormat dataFormat, OutputStream out) throws UniPDFException
    {
        checkDocumentStream(in);
        verifyInternal(in, false, null, dataFormat, out);
    }

    @Override
    public void verifyQualified(InputStream in, String signatureName, ValidationDataFormat dataFormat, OutputStream out) throws UniPDFException
    {
        checkDocumentStream(in);
        if (StringUtils.isBlank(signatureName))
        {
            throw new IllegalArgumentException("Signature id is null or empty");
        }
        verifyInternal(in, true, signatureName, dataFormat, out);
    }

    @Override
    public void verifyQualified(InputStream in, ValidationDataFormat dataFormat, OutputStream out) throws UniPDFException
    {
        checkDocumentStream(in);
        verifyInternal(in, true, null, dataFormat, out);
    }

    /**
     * Buffers the whole input so it can be reparsed after each appended revision. With no name,
     * each non-timestamp signature is verified against the newest bytes; with a name, only that
     * signature is. When outputStream is given, the newest document is written to it, optionally
     * followed by a document timestamp.
     */
    protected void verifyInternal(InputStream in, boolean qualified, String signatureName, ValidationDataFormat dataFormat,
        OutputStream outputStream) throws UniPDFException
    {
        // Cleared here so a request raised during a previous call does not carry into this one.
        this.documentTimeStampRequested = false;
        try
        {
            PdfReader pdfReader;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream dssOutput = new ByteArrayOutputStream();

            IOUtils.copy(in, dssOutput);

            pdfReader = new PdfReader(dssOutput.toByteArray());

            // Document timestamp fields are excluded, so a document carrying only timestamps is
            // treated as having no signatures to verify.
            List<String> names = this.getNonTimeStampSignatureNames(pdfReader);

            if (names.isEmpty())
                throw new IllegalArgumentException("PDF document doesn't have any signatures to verify");

            // inputStream holds the newest complete document. Example under PADES_LTV: S1 lacks
            // DSS, so verifySignature writes a revision into nextDssOutput, and the reader and
            // inputStream switch to it. S2 already has DSS, so nothing is written and the reader
            // is reparsed from inputStream. After the loop out is empty and dssOutput holds the
            // document with S1's revision.
            if (StringUtils.isBlank(signatureName))
            {
                ByteArrayOutputStream nextDssOutput = new ByteArrayOutputStream();
                ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
                IOUtils.write(dssOutput.toByteArray(), inputStream);
                for (String sn : names)
                {
                    nextDssOutput.reset();
                    this.verifySignature(pdfReader, sn, qualified, dataFormat, nextDssOutput);

                    // nextDssOutput is emptied before each signature, so it only holds the
                    // document written for the current signature.
                    if (nextDssOutput.toByteArray().length > 0)
                    {
                        pdfReader = new PdfReader(nextDssOutput.toByteArray());
                        inputStream = new ByteArrayOutputStream();
                        IOUtils.write(nextDssOutput.toByteArray(), inputStream);
                    }
                    else
                    {
                        pdfReader = new PdfReader(inputStream.toByteArray());
                    }
                }
                out = nextDssOutput;
                dssOutput = inputStream;
            }
            else
            {
                // A single pass; out stays empty unless an LTV revision was appended, and
                // dssOutput still holds the input.
                this.verifySignature(pdfReader, signatureName, qualified, dataFormat, out);

            }

            // The timestamp is appended in a new revision on top of the newest bytes, using the
            // TSA settings from verifyProperties. Without an outputStream the request is dropped.
            if (this.documentTimeStampRequested && outputStream != null)
            {
                PdfSignatureAppearance sap;
                if (out.toByteArray().length > 0)
                    sap = PdfStamper.createSignature(new PdfReader(out.toByteArray()), outputStream, pdfVersion, null, true).getSignatureAppearance();
                else
                    sap = PdfStamper.createSignature(new PdfReader(dssOutput.toByteArray()), outputStream, pdfVersion, null, true).getSignatureAppearance();

                BaseFont bfont = BaseFont.createFont("Times-Roman", "Cp1250", BaseFont.EMBEDDED);
                sap.setLayer2Font(new Font(bfont));
                TSAClient tsc = new UniTSAClient(this.getVerifyProperties());
                this.addTimeStamp(sap, null, tsc);
            }
            else
            {
                // No timestamp was requested: copies the appended revision if there is one,
                // otherwise the buffered bytes.
                if (outputStream != null)
                {
                    if (out.toByteArray().length > 0)
                        IOUtils.write(out.toByteArray(), outputStream);
                    else
                        IOUtils.write(dssOutput.toByteArray(), outputStream);
                }
            }
        }
        catch (InvalidPdfException ex)
        {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        }
        catch (IllegalArgumentException ex)
        {
            // Rethrown here so the generic Exception handler below does not wrap it.
            throw ex;
        }
        catch (UniPDFException e)
        {
            throw e;
        }
        catch (PKIException e)
        {
            // Other PKIException instances keep their error code and parameters in the
            // UniPDFException.
            throw new UniPDFException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        catch (Exception ex)
        {
            throw new UniPDFException(ex);
        }
    }

    /**
     * Checks integrity, then qualification and the key usage that fits the signature type, then
     * runs PAdES_LTV_Verifier on the signature's CMS. Under PADES_LTV without existing DSS
     * certificates, it opens an append-mode stamper on out, which is closed at the end to write
     * the new revision.
     */
    protected void verifySignature(PdfReader pdfReader, String signatureName, boolean qualified, ValidationDataFormat dataFormat, OutputStream out)
        throws CertificateException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException,
        IOException, OCSPException, CodingException, CRLException, DocumentException, CMSException
    {
        // CRL checking is switched off for the verifier.
        boolean perform_CRLCheck = false; // Czy sprawdzanie LCR

        // Weryfikacja integralności podpisu
        AcroFields fields = pdfReader.getAcroFields();
        X509Certificate signingCertificate = this.validateSignature(fields, signatureName);

        // Qualified verification requires a qualified signing certificate; the error carries its
        // subject and serial number.
        if (qualified && !CertificateUsage.isQualified(signingCertificate))
        {
            throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
        }

        // check key usage
        PdfName sigType = (PdfName) fields.getSignatureDictionary(signatureName).get(PdfName.TYPE);

        // Document timestamp fields need a timestamping certificate; every other signature needs
        // the digital signature key usage.
        if (PdfNames.DOCUMENT_TIMESTAMP.equals(sigType))
        {
            if (!CertificateUsage.isForTimeStamping(ESSUtil.convertCertificate(signingCertificate)))
            {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }
        }
        else
        {

            if (!CertificateUsage.isForDigitalSignature(signingCertificate))
            {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }
        }

        // Weryfikacja podpisu [CAdES]
        boolean checkTimestamp = false;

        // PADES maps to ES, PADES_T to ES_T and PADES_LTV to ES_X_LONG; any other value stays at
        // ES.
        pl.pelritec.procertum.etsi.ValidationDataFormat vdf = pl.pelritec.procertum.etsi.ValidationDataFormat.ES;

        boolean doUpdate = false;
        PdfStamper stp = null;

        if (ValidationDataFormat.PADES_T.equals(dataFormat))
        {
            vdf = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
        }
        else if (ValidationDataFormat.PADES_LTV.equals(dataFormat))
        {
            vdf = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;

            // Validation data is appended only once. A signature whose DSS already lists
            // certificates is verified without a stamper, so nothing is written to out.
            doUpdate = !hasDssInformation(pdfReader, signatureName);
        }

        if (doUpdate) // append PAdES_T + DSS
        {
            // Append mode leaves the signed bytes as they were; '\0' keeps the PDF version.
            stp = new PdfStamper(pdfReader, out, '\0', true);//append = true
        }


        // Receives stp, which is null unless doUpdate is set. This instance is registered as
        // listener so the verifier can request a document timestamp.
        PAdES_LTV_Verifier docValidator = new PAdES_LTV_Verifier(pdfReader, stp, signatureName, checkTimestamp,
            qualified, this.getVerifyProperties(), vdf, perform_CRLCheck);

        docValidator.addPropertyChangeListener(this);

        // Raw CMS taken from the signature's Contents. Exactly one SignerInfo is required,
        // otherwise IllegalArgumentException.
        byte[] signatureCMS = PDFUtil.getSignature(pdfReader, signatureName);
        SignedData sd = new SignedData(new ByteArrayInputStream(signatureCMS));
        SignerInfo[] sigis = sd.getSignerInfos();
        if (sigis.length != 1)
        {
            throw new IllegalArgumentException("PDF signature SignerInfo length != 1");
        }
        // Verifies the single signer against the certificate already extracted by
        // validateSignature.
        docValidator.verify(sd, sigis[0], null, ESSUtil.convertCertificate(signingCertificate), null);


        // Closing the stamper writes the appended revision to out. Without doUpdate, out stays
        // empty, which verifyInternal reads as nothing appended.
        if (doUpdate)
            stp.close();
    }

    /**
     * True only when a DSS exists for the signature with a non-empty certificate list; a DSS
     * without certificates counts as absent.
     */
    private boolean hasDssInformation(PdfReader r, String signatureName) throws NoSuchAlgorithmException, IOException
    {
        PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(r, signatureName);
        if (dss != null && dss.getCertList() != null && dss.getCertList().size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Zawsze dokleja na końcu. Nie obsluguje update.
     * 
     * @param sap
     * @param sgn
     * @param tsc
     * @throws Exception
     */
    private void addTimeStamp(PdfSignatureAppearance sap, PdfPKCS7 sgn, TSAClient tsc) throws Exception
    {
        // Appends an RFC 3161 document timestamp using the same preClose and close pattern as
        // doSign; sgn goes to the TSA client as given. The reservation is the client's size
        // estimate, doubled for hex plus 2 for the brackets.
        int contentEstimated = tsc.getTokenSizeEstimate();

        // Adobe.PPKLite filter with the ETSI_RFC3161 subfilter, typed DOCUMENT_TIMESTAMP. That
        // type is what getNonTimeStampSignatureNames and verifySignature recognise.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfNames.ETSI_RFC3161);
        dic.put(PdfName.TYPE, PdfNames.DOCUMENT_TIMESTAMP);

        sap.setCryptoDictionary(dic);

        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
        sap.preClose(exc);

        // The imprint is the SHA-256 digest of the byte ranges, whatever signing digest is
        // configured.
        byte[] tsval = tsc.getTimeStampToken(sgn, computeDigest(sap.getRangeStream(), DEFAULT_DIGEST));

        // Same size rule as in doSign: a token longer than the estimate plus 2 bytes raises "Not
        // enough space".
        if (contentEstimated + 2 < tsval.length)
        {
            throw new Exception("Not enough space");
        }

        // Zero padding to the estimated size makes the hex string match the reserved length.
        byte[] outc = new byte[contentEstimated];
        System.arraycopy(tsval, 0, outc, 0, tsval.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
        sap.close(dic2);

    }

    @Override
    public void setSignProperties(SignProperties props)
    {
        this.signProperties = props;
    }

    /**
     * @return the properties
     */
    @Override
    public SignProperties getSignProperties()
    {
        // Falls back to a new PDFSignProperties stored in the field, so later calls see the same
        // object.
        if (this.signProperties == null)
        {

            this.signProperties = new PDFSignProperties();
        }

        return this.signProperties;
    }
    
    @Override
    public void setVerifyProperties(VerifyProperties verifyProperties)
    {
        this.verifyProperties = verifyProperties;
    }

    @Override
    public VerifyProperties getVerifyProperties()
    {
        // Lazy default for verification settings, used by the verifier and the timestamp client in
        // verifyInternal.
        if (this.verifyProperties == null)
        {

            this.verifyProperties = new VerifyProperties();
        }

        return this.verifyProperties;
    }

    /**
     * Signatures without a Type entry are kept, since equals against a null Type is false; only
     * fields typed DOCUMENT_TIMESTAMP are dropped. The order follows getSignatureNames.
     */
    public List<String> getNonTimeStampSignatureNames(PdfReader pdfReader)
    {
        List<String> ret = new ArrayList<String>();
        AcroFields acroFields = pdfReader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();

        for (String an : signatureNames)
        {
            PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(an);
            PdfName sigType = (PdfName) signatureDictionary.get(PdfName.TYPE);



            if (!PdfNames.DOCUMENT_TIMESTAMP.equals(sigType))
            {
                ret.add(an);
            }
        }
        return ret;
    }

    /**
     * Reads the stream once, because both PdfReader and PdfSignatureChanges parse the same bytes.
     * For each non-timestamp signature it reports the certificate, signing time, embedded
     * timestamp and the changed objects attributed to that signature.
     */
    @Override
    public List<SignatureInfo> getSignatures(InputStream in) throws IOException, UniPDFException, IllegalArgumentException
    {
        List<SignatureInfo> ret = new ArrayList<SignatureInfo>();
        try
        {
            byte buff[] = IOUtils.toByteArray(in);
            PdfReader r = new PdfReader(buff);
            AcroFields acroFields = r.getAcroFields();
            List<String> names = getNonTimeStampSignatureNames(r);

            PdfSignatureChanges sc = new PdfSignatureChanges(buff);
            List<PdfAnnotations> annList = new ArrayList<PdfAnnotations>();
            List<PdfRevisionObject> revisions = sc.getChangedObject();
            for (PdfRevisionObject revisionObject : revisions)
            {
                PdfAnnotations ann = new PdfAnnotations();
                // Objects of type Sig are signatures themselves; every other changed object is
                // recorded as an annotation tied to its parent signature.
                if (!revisionObject.getType().equals(PdfName.SIG))
                {
                    //Sprawdz czy dodana anotacja, czy obiekty graficzne
                    if (revisionObjects == null)
                    {
                        revisionObjects = new ArrayList<PdfRevisionObject>();
                    }

                    revisionObjects.add(revisionObject);

                    ann.setSignatureName(revisionObject.getParentSignature());
                    ann.setSignaturePosition(revisionObject.getSignaturePosition());
                    annList.add(ann);
                }
            }
            for (String sn : names)
            {
                // Parses the signature without checking it; the certificate, date and timestamp
                // come from the parsed CMS.
                PdfPKCS7 sig = acroFields.verifySignature(sn);


                PDFSignatureInfo info = new PDFSignatureInfo();
                info.setId(sn);
                info.setCertificate(sig.getSigningCertificate());
                // Adds one entry per changed object attributed to this signature, so the list size
                // is the change count. Example: two annotations added after signature S give S two
                // entries.
                for (PdfAnnotations annotation : annList)
                {
                    if (annotation.getSignatureName().equals(sn))
                    {
                        info.getAnnotations().add(1);
                    }

                }
                info.setAnnotations(info.getAnnotations());
                Calendar signDate = sig.getSignDate();
                if (signDate != null)
                {
                    info.setSigningTime(signDate.getTime());
                }

                // Only the signature's embedded timestamp is reported; document timestamps are not
                // listed.
                TimeStampToken tst = sig.getTimeStampToken();
                if (tst != null)
                {
                    byte[] tstByte = tst.getEncoded();
                    info.setFirstTimeStamp(tstByte);
                    info.getSignatureTimeStamps().add(tstByte);
                }
                // Each result gets one signed data reference, with an empty URI and the other
                // fields null.
                info.getSignedDataReferences().add(new SignedDataReference(new URI(""), null, null));

                ret.add(info);
            }

        }
        catch (InvalidPdfException ex)
        {
            throw new IllegalArgumentException("Unsupported PDF file", ex);
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception e)
        {

            // Other failures are logged and wrapped, so callers see UniPDFException.
            LOG.error("Błąd podczas pobierania informacji o podpisie PDF", e);
            throw new UniPDFException(e);
        }


        return ret;
    }

    /**
     * @return nazwa algorytmu skrótu
     * 
     * @see AlgorithmID
     */
    public String getDigestAlgorithm() throws IllegalArgumentException
    {

        // Blank or absent values fall back to SHA-256, and unknown names are rejected through the
        // IAIK AlgorithmID lookup. A non-String value fails the cast with ClassCastException.
        String digestAlgorithm = (String) getSignProperties().get("pl.pelritec.procertum.pdf.defaultDigestAlg");

        digestAlgorithm = StringUtils.trimToNull(digestAlgorithm);

        if (digestAlgorithm == null)
        {
            LOG.debug("Using default hash algorithm: " + DEFAULT_DIGEST);
            digestAlgorithm = DEFAULT_DIGEST;
        }
        else if (AlgorithmID.getAlgorithmID(digestAlgorithm) == null)
        {
            throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + digestAlgorithm);
        }

        return digestAlgorithm;
    }

    /**
     * Joins city, postal code, region and country with "; ", skipping blank parts, and returns
     * null when all are blank. Example: A, B, blank, C gives "A; B; C".
     */
    public String getSignatureLocation()
    {
        SignProperties signProperties = getSignProperties();
        String city = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
        String postCode = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
        String stateOrProvince = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
        String country = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");

        StringBuilder builder = new StringBuilder();
        appendLocationPart(builder, city);
        appendLocationPart(builder, postCode);
        appendLocationPart(builder, stateOrProvince);
        appendLocationPart(builder, country);

        String location = builder.toString();
        return StringUtils.trimToNull(location);
    }

    private StringBuilder appendLocationPart(StringBuilder builder, String part)
    {
        if (StringUtils.isNotBlank(part))
        {
            // No separator is added when the text so far ends with ";"; for example, "A;" followed
            // by "B" gives "A;B".
            if (builder.length() > 0 && !builder.toString().endsWith(";"))
            {
                builder.append("; ");
            }
            builder.append(part);
        }
        return builder;
    }

    /**
     * The signer declaration becomes the signature reason; null when unset.
     */
    public String getSignatureReason()
    {
        String reason = (String) signProperties.get("pl.pelritec.procertum.sign.signer.declaration");
        return reason;
    }

    protected Rectangle getSignatureRectangle() throws ClassCastException
    {
        // Only a Rectangle value is used. Any other type, or no value, gives the default 100,100
        // to 300,200, a box 200 units wide and 100 high.
        Object propertyValue = getSignProperties().get("pdf.signature.rectangle");
        Rectangle rect = null;

        if (propertyValue != null)
            if (propertyValue instanceof Rectangle)
                rect = (Rectangle) propertyValue;

        if (rect == null)
        {
            LOG.debug("Using default signature rectangle dimmenstions");
            rect = new Rectangle(100, 100, 300, 200);
        }

        return rect;
    }

    /**
     * Null checks on every signing argument; the stream is not read here.
     */
    private void checkSignArguments(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out) throws IllegalArgumentException
    {
        if (in == null)
        {
            throw new IllegalArgumentException("document input stream is null");
        }
        if (signingCertificate == null)
        {
            throw new IllegalArgumentException("signing certificate is null");
        }
        if (privateKey == null)
        {
            throw new IllegalArgumentException("privateKey is null");
        }
        if (out == null)
        {
            throw new IllegalArgumentException("document output stream is null");
        }
    }

    /**
     * A certificate without digital signature usage raises IllegalArgumentException; exceptions
     * from the usage check itself become UniPDFException.
     */
    private void checkDigitalSignatureCertificate(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out)
        throws IllegalArgumentException, UniPDFException
    {
        this.checkSignArguments(in, signingCertificate, privateKey, out);
        try
        {
            if (!CertificateUsage.isForDigitalSignature(signingCertificate))
            {
                throw new IllegalArgumentException("Certificate is not for digital signature purpose");
            }

        }
        catch (CertificateException e)
        {
            throw new UniPDFException(e);
        }
        catch (PKIException e)
        {
            throw new UniPDFException(e);
        }
    }

    /**
     * A non-qualified certificate raises UniPDFException with the non-repudiation error code and
     * the certificate's subject and serial number.
     */
    private void checkQualifiedCertificate(InputStream in, X509Certificate signingCertificate, PrivateKey privateKey, OutputStream out)
        throws IllegalArgumentException, UniPDFException
    {
        this.checkSignArguments(in, signingCertificate, privateKey, out);
        try
        {
            if (!CertificateUsage.isQualified(signingCertificate))
            {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }

        }
        catch (CertificateException e)
        {
            throw new UniPDFException(e);
        }
    }

    protected void checkDocumentStream(InputStream in)
    {
        if (in == null)
        {
            throw new IllegalArgumentException("document input stream is null");
        }
    }

    /**
     * Both flag getters go through isPropertyEnabled, so only a value reading "true" enables them.
     */
    protected boolean isTimestampRequested()
    {

        return this.isPropertyEnabled("pdf.signature.use.timestamp");
    }

    protected boolean isVisibleSignature()
    {

        return this.isPropertyEnabled("pdf.signature.visible");
    }

    /**
     * getBooleanProperty returns null for a missing property, and this method turns null into
     * false. Examples: " TRUE " and Boolean.TRUE give true, while "yes" gives false, because only
     * the trimmed, case-insensitive text "true" counts.
     */
    protected boolean isPropertyEnabled(String propName)
    {
        Boolean enabled = null;
        enabled = this.getBooleanProperty(propName);
        if (enabled == null)
        {
            return false;
        }

        return enabled.booleanValue();
    }

    private Boolean getBooleanProperty(String propName)
    {
        SignProperties signProperties = this.getSignProperties();
        Boolean enabled = null;
        if (signProperties == null)
        {
            return enabled;
        }

        Object propValue = signProperties.get(propName);
        if (propValue == null)
        {
            return enabled;
        }

        enabled = StringUtils.trimToEmpty(propValue.toString()).equalsIgnoreCase("true");

        return enabled;
    }

    /**
     * Closes the range stream even when hashing fails.
     */
    protected byte[] computeRangeDigest(PdfSignatureAppearance sap, String signatureAlgorithm) throws NoSuchAlgorithmException, IOException,
        NoSuchProviderException
    {
        InputStream rangeStream = null;
        try
        {
            rangeStream = sap.getRangeStream();
            return computeDigest(rangeStream, signatureAlgorithm);
        }
        finally
        {
            IOUtils.closeQuietly(rangeStream);
        }
    }

    /**
     * Uses the SUN provider, normalizing the name first, so "sha256" becomes "SHA-256". Copying
     * through DigestInputStream into a NullOutputStream feeds every range byte into md.
     */
    protected byte[] computeDigest(InputStream rangeStream, String signatureAlgorithm) throws NoSuchAlgorithmException, IOException, NoSuchProviderException
    {
        signatureAlgorithm = normalizeDigestName(signatureAlgorithm);
        MessageDigest md = MessageDigest.getInstance(signatureAlgorithm, "SUN");
        IOUtils.copy(new DigestInputStream(rangeStream, md), new NullOutputStream());
        return md.digest();
    }

    /**
     * Maps only sha256, sha384 and sha512 (any case) to JCA names; other names, such as "SHA-1",
     * pass through unchanged.
     */
    private String normalizeDigestName(String signatureAlgorithm)
    {
        if (signatureAlgorithm.equalsIgnoreCase("sha256"))
        {
            return "SHA-256";
        }
        if (signatureAlgorithm.equalsIgnoreCase("sha384"))
        {
            return "SHA-384";
        }
        if (signatureAlgorithm.equalsIgnoreCase("sha512"))
        {
            return "SHA-512";
        }
        return signatureAlgorithm;
    }

    @Override
    public byte[] getSignaturePolicy()
    {

        return this.signaturePolicy;
    }

    @Override
    public void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException
    {
        this.signaturePolicy = signaturePolicy;
    }

    /**
     * Appends a document timestamp in a new revision, using the TSA settings from signProperties.
     * PdfReader is created before the try, so its exceptions reach the caller unwrapped.
     */
    @Override
    public void addDocumentTimeStamp(InputStream in, OutputStream out) throws IllegalArgumentException, IOException, UniPDFException
    {
        PdfReader pdfReader = new PdfReader(in);
        try
        {
            PdfSignatureAppearance sap = PdfStamper.createSignature(pdfReader, out, pdfVersion, null, true).getSignatureAppearance();
            BaseFont bfont = BaseFont.createFont("Times-Roman", "Cp1250", BaseFont.EMBEDDED);
            sap.setLayer2Font(new Font(bfont));
            TSAClient tsc = new UniTSAClient(this.getSignProperties());
            this.addTimeStamp(sap, null, tsc);
        }
        catch (DocumentException e)
        {
            throw new UniPDFException(e);
        }
        catch (Exception e)
        {
            throw new UniPDFException(e);
        }
    }

    /**
     * Registered on the verifier in verifySignature. Only the ADD_DOCUMENT_TIME_STAMP event sets
     * the flag; other events are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("ADD_DOCUMENT_TIME_STAMP"))
        {
            this.documentTimeStampRequested = true;
        }
    }

    /**
     * Only byte[] values count as passwords; a String or any other type gives null.
     * getOwnerPassword below follows the same rule.
     */
    public byte[] getUserPassword()
    {
        Object value = this.getSignProperties().get("pdf.user.password");

        if (null != value && value instanceof byte[])
            return (byte[]) value;

        return null;
    }

    public byte[] getOwnerPassword()
    {
        Object value = this.getSignProperties().get("pdf.owner.password");

        if (null != value && value instanceof byte[])
            return (byte[]) value;

        return null;
    }
}
