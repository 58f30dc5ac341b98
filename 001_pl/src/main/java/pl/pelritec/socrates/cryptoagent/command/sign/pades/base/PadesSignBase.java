/*
 * Signs a PDF held in memory through the UniPDF engine, or adds a further signature to it, and
 * returns the response built by createSignatureResponse. process first gathers digest,
 * description, reason, commitment and profile settings into one SignProperties. It adds timestamp
 * settings only for a PAdES_T caller, and it can let the user place a visible mark through a Swing
 * dialog. The dialog's listener writes isPdfGraphicalMark, and process reads that flag once the
 * event thread returns, so the instance carries state across calls. Only after every property is
 * built are they handed to the engine along with a classpath signature policy, and two known
 * UniPDF failures become localized OperationExceptions.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.pades.base;

import com.lowagie.text.Rectangle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;
import javax.json.JsonObject;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.io.IOUtils;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.pdf.PDFSignProperties;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pdf.gui.PdfSignaureSelectionDialog;
import pl.pelritec.procertum.pdf.gui.SignatureAreaSelector;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.DataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;

public abstract class PadesSignBase extends SignBase {

    /**
     * Set by the dialog listener: true on an APPROVE action and false on any other. process never
     * resets it, so until the listener fires it keeps the value from an earlier call.
     */
    private boolean isPdfGraphicalMark;
    /**
     * Recreated each time the dialog is shown and disposed by process. getSignatureSelector
     * dereferences it, so it must be set before any selector read.
     */
    private PdfSignaureSelectionDialog pdfSignaureSelectionDialog;


    public PadesSignBase(HandlerMessages handlerMessages, SignFormatEnum callerFormat) {
        super(handlerMessages, callerFormat);
    }

    @Override
    public JsonObject process(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, UnrecoverableKeyException, IllegalArgumentException, UniPDFException, OperationException, InvocationTargetException, InterruptedException {
        SignProperties signProperties = new SignProperties();
        addSignatureParameters(data, signSettings, signProperties);
        signProperties.put("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");

        String policyFile;
        // Only a PAdES_T caller takes this branch. A PAdES caller goes straight to the plain
        // policy with no timestamp settings.
        if (getCallerFormat() == SignFormatEnum.PAdES_T) {
            // A PAdES_T handler refuses entries whose declared format differs, through
            // throwOperationException.
            if (data.getFormat() != SignFormatEnum.PAdES_T) {
                throwOperationException();
            }
            policyFile = "policy/cades_t.spol";
            signProperties.put("pdf.signature.use.timestamp", Boolean.TRUE);
            addTimeStamp(signSettings.getTimeStampAuthority(), signProperties);
        } else {
            policyFile = "policy/cades.spol";
        }

        // The dialog runs before the engine is configured because the chosen area, image and page
        // must already be in signProperties when setProperties hands them over.
        if (data.shouldAddGraphicalMarkToPdf()) {
            showPdfGraphSelection(data.getDecodedContent(), certificate);
            // If the dialog ended with anything but APPROVE, no visual properties are added.
            if (isPdfGraphicalMark) {
                signProperties.putAll(getPdfGraphSignProperties());
            }
            if (null != pdfSignaureSelectionDialog) {
                pdfSignaureSelectionDialog.dispose();
            }
        }

        UniPDF pdf = UniPDFFactory.getInstance();
        ByteArrayOutputStream signedDataBAOS = new ByteArrayOutputStream();

        // Placed after all property building so the engine receives the complete set, including
        // the graphical and timestamp entries.
        setProperties(pdf, signProperties);
        // The policy chosen by the branch above is read from the classpath. Both PAdES variants
        // use the CAdES policy documents.
        InputStream policyStream = getClass().getClassLoader().getResourceAsStream(policyFile);
        pdf.setSignaturePolicy(IOUtils.toByteArray(policyStream));

        try {
            // The entry's mode selects a new signature or an added one. Any other mode goes to
            // throwUnsupportedOperationException.
            if (data.getMode().isSign()) {
                InputStream is = new ByteArrayInputStream(data.getDecodedContent());
                signPades(certificate, privateKey, pdf, signedDataBAOS, is);
            } else if (data.getMode().isAddSign()) {
                InputStream is = new ByteArrayInputStream(data.getDecodedContent());
                addSignPades(certificate, privateKey, pdf, signedDataBAOS, is);
            } else {
                throwUnsupportedOperationException(data);
            }
        } catch (UniPDFException e) {
            if (e.getMessage().contains("PDF header signature not found")) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.formatNotSupportedForFile", getCallerFormat(), data.getFileName()));
            } else if (e.getMessage().contains("Can't sign signed PDF")) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.fileAlreadySigned", data.getFileName()));
            } else {
                throw e;
            }
        }

        return createSignatureResponse(signedDataBAOS.toByteArray(), data);
    }

    private void addSignatureParameters(DataEntry data, SignSettings signSettings, SignProperties signProperties) {
        signProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg", data.getSignatureAlgorithm().getPADESAlgorithmName());
        addContentDescription(data.getContentDescription(), signProperties);
        addSignReason(signSettings.getSignatureProperties().getReason(), signProperties);
        addSignCommitmentTypeIndication(signSettings.getSignatureProperties().getCommitmentTypeIndication(), signProperties);
    }

    /**
     * Verify properties are derived from the same sign properties, so both are set together and
     * only when there is something to set.
     */
    private void setProperties(UniPDF engine, SignProperties signProperties) {
        if (!signProperties.isEmpty()) {
            engine.setSignProperties(signProperties);
            engine.setVerifyProperties(createVerifyProperties(signProperties));
        }
    }

    private void showPdfGraphSelection(final byte[] decodedContent, final X509Certificate certificate) throws InvocationTargetException, InterruptedException {
        // invokeAndWait blocks the calling thread until run() returns on the Swing event thread,
        // so process reads the dialog field and the listener's flag only after the dialog code has
        // finished.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                pdfSignaureSelectionDialog = new PdfSignaureSelectionDialog(null, true);
                getSignatureSelector().setSignerCommonName(CertificateInfoUtil.getSubjectFriendlyName(certificate));
                getSignatureSelector().setSelectedDocument(new ByteArrayInputStream(decodedContent));
                // DO_NOTHING_ON_CLOSE makes the window's close button do nothing, which leaves the
                // dialog's own actions, the ones that fire the listener, to end it.
                pdfSignaureSelectionDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                pdfSignaureSelectionDialog.addActionListeners(getPdfGraphSelectionListener());
                pdfSignaureSelectionDialog.setVisible(true);
            }
        });
    }

    private ActionListener getPdfGraphSelectionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("APPROVE".equals(e.getActionCommand())) {
                    isPdfGraphicalMark = true;
                } else {
                    isPdfGraphicalMark = false;
                }
            }
        };
    }

    /**
     * Visibility and rectangle are set only when an area was chosen, and the image, encoded as PNG
     * bytes, only when one was also chosen. The page number is always set, so with no area
     * selected the result holds just pdf.signature.page.no.
     */
    private PDFSignProperties getPdfGraphSignProperties() throws IOException {
        PDFSignProperties props = new PDFSignProperties();
        Rectangle selectedArea = getSignatureSelector().getSelectedArea();
        if (selectedArea != null) {
            props.put("pdf.signature.visible", true);
            props.put("pdf.signature.rectangle", selectedArea);
            BufferedImage selectedImage = getSignatureSelector().getSelectedImage();
            if (selectedImage != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(selectedImage, "png", baos);
                props.put("pdf.signature.image", baos.toByteArray());
            }
        }
        props.put("pdf.signature.page.no", getSignatureSelector().getSelectedPageNo());
        return props;
    }

    private SignatureAreaSelector getSignatureSelector() {
        return pdfSignaureSelectionDialog.getSignatureAreaSelectorPanel();
    }

    /**
     * Certificates that CertificateUsage.isQualified accepts go to the engine's qualified signing
     * call, and all others go to plain sign. The output is written into signedDataBAOS.
     */
    public void signPades(X509Certificate certificate, PrivateKey privateKey, UniPDF pdf, ByteArrayOutputStream signedDataBAOS, InputStream is) throws CertificateException, IOException, UniPDFException {
        if (CertificateUsage.isQualified(certificate)) {
            pdf.signQualified(is, certificate, privateKey, signedDataBAOS);
        } else {
            pdf.sign(is, certificate, privateKey, signedDataBAOS);
        }
    }

    /**
     * Uses the same qualified-or-plain split as signPades, but calls the engine methods that add a
     * signature to the input.
     */
    public void addSignPades(X509Certificate certificate, PrivateKey privateKey, UniPDF pdf, ByteArrayOutputStream signedDataBAOS, InputStream is) throws CertificateException, IOException, UniPDFException {
        if (CertificateUsage.isQualified(certificate)) {
            pdf.addSignQualified(is, certificate, privateKey, signedDataBAOS);
        } else {
            pdf.addSign(is, certificate, privateKey, signedDataBAOS);
        }
    }
}
