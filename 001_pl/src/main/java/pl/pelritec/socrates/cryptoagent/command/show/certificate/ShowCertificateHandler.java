/*
 * Handles the showCertificate command by parsing the request's certificate and showing it in a
 * CertificateDialog owned by the main window. Parameter errors from ShowCertificateParams
 * propagate unchanged. Any failure while opening the dialog becomes an OperationException with a
 * localized message, and on success the response object is null.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.awt.Dialog;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.swing.Timer;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

public class ShowCertificateHandler extends AbstractHandler {

	private static final String COMMAND_NAME = "showCertificate";

	/**
	 * Three seconds in milliseconds, 3000, used as the delay of the Swing timer below.
	 */
	private static final int DISABLE_STAY_ON_TOP_PERIOD = (int) TimeUnit.SECONDS.toMillis(3);
	
	private final WindowContext windowContext;

	@Inject
	public ShowCertificateHandler(Locale locale, WindowContext windowContext, Options options) {
		super(COMMAND_NAME, locale,windowContext, options);
		this.windowContext = windowContext;
	}

	@Override
	protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
		// Built outside the try block, so a ParameterException reaches the caller as it is instead
		// of being wrapped in OperationException.
		ShowCertificateParams params = new ShowCertificateParams(commandObject.getObject(), getHandlerMessages());
		try {
			showCertificateDialog(params.getCertificate());
			return null;
		} catch (Exception e) {
			throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.certificateDialogError"));
		}
	}

	private void showCertificateDialog(X509Certificate certificate) throws CertificateException {
		CertificateDialog certificateDialog = new CertificateDialog(windowContext.getMainWindow(), certificate);
		// DEFAULT_MODALITY_TYPE is APPLICATION_MODAL, so setVisible blocks the calling thread
		// until the dialog is closed.
		certificateDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		// Passing null centers the dialog on the screen.
		certificateDialog.setLocationRelativeTo(null);
		certificateDialog.setAlwaysOnTop(true);
		certificateDialog.setVisible(true);
		certificateDialog.toFront();
		
		// The Swing timer runs its action on the event thread after 3000 ms, turning off
		// always-on-top for this dialog.
		Timer timer = new Timer(DISABLE_STAY_ON_TOP_PERIOD, e -> certificateDialog.setAlwaysOnTop(false));
		timer.start();
	}

}
