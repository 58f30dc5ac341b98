/*
 * Handles the showCertificate command. The request's JSON object is turned into a certificate by
 * ShowCertificateRequest, and the certificate is then shown in a modal certificate dialog owned by
 * the GUI's main window. A failure while showing is rethrown wrapped with a localized error
 * message, and a successful call returns null.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.awt.Dialog;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.swing.Timer;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.socrates.cryptoagent.command.a.a.a.c;
import pl.pelritec.socrates.cryptoagent.command.a.a.a_2;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.g;

public class ShowCertificateHandler extends pl.pelritec.socrates.cryptoagent.command.a.c.a {

    private static final String COMMAND_NAME = "showCertificate";
    /**
     * Three seconds, cast to int because the Swing Timer delay takes an int.
     */
    private static final int DIALOG_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(3);

    private final g gui;

    @Inject
    public ShowCertificateHandler(Locale handlerMessagesLocale, g gui, Options options) {
        super(COMMAND_NAME, handlerMessagesLocale, gui, options);
        this.gui = gui;
    }

    @Override
    protected JsonObject processRequest(a_2 request) {
        // The constructor validates and decodes the certificate, so a bad parameter throws here,
        // outside the try, and is not rewrapped as a dialog error.
        ShowCertificateRequest certificateRequest = new ShowCertificateRequest(request.getObject(), getHandlerMessages());
        try {
            showDialog(certificateRequest.getCertificate());
        } catch (Exception e) {
            throw new c(e)
                    .setLocalizedUserMessage(getMessage("operation.certificateDialogError"));
        }
        return null;

    }

    private void showDialog(X509Certificate certificate) {
        CertificateDialog certificateDialog = new CertificateDialog(gui.getMainWindow(), certificate);
        certificateDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        // Passing null centers the dialog on the screen instead of on the main window.
        certificateDialog.setLocationRelativeTo(null);
        certificateDialog.setAlwaysOnTop(true);
        certificateDialog.setVisible(true);
        certificateDialog.toFront();
        //the dialog is kept always on top only for a short time, then released
        Timer t = new Timer(DIALOG_TIMEOUT_MS, event -> {
            certificateDialog.setAlwaysOnTop(false);
        });
        t.start();
    }
}
