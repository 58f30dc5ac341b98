/*
 * Handles the showSignature command by decoding a Base64 signature from the request and opening
 * one preview dialog per signature inside it. It first tries to read the bytes as a PDF. If that
 * yields a list, each listed signature is extracted and shown separately; if parsing fails or
 * returns null, the raw bytes are shown once. Each dialog starts always-on-top, and a Swing timer
 * clears that flag three seconds later. Any failure during decoding or display becomes an
 * OperationException with a localized message, and the method returns null.
 */
package pl.pelritec.socrates.cryptoagent.command.show.signature;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;
import javax.swing.Timer;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler pozwalający na wyświetlenie podpisu w podglądzie {@link SignatureDialog}
 */
public class ShowSignatureHandler extends pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler {

	private static final String HANDLER_NAME = "showSignature";

	/**
	 * 3000 ms, cast to int because javax.swing.Timer takes an int delay.
	 */
	private static final int DIALOG_TOP_DELAY_MILLIS = (int) TimeUnit.SECONDS.toMillis(3);

	private final Logger log = LoggerFactory.getLogger(ShowSignatureHandler.class);

	private final WindowContext gui;

	@Inject
	public ShowSignatureHandler(Locale locale, WindowContext gui, Options options) {
		super(HANDLER_NAME, locale, gui, options);
		// Kept so show() can parent each dialog to the main window.
		this.gui = gui;
	}

	@Override
	protected JsonObject processRequest(JsonCommandObject request) throws CommandException {

		// Validation happens here, before the try, so a missing or blank signature surfaces as a
		// ParameterException rather than being wrapped in OperationException.
		ShowSignatureParameters parameters = new ShowSignatureParameters(request.getObject(), getHandlerMessages());

		try {
			Optional<String> windowTitle = parameters.getWindowTitle();

			byte[] signatureBytes = Base64.decodeBase64(parameters.getSignature().getBytes());

			Optional<List<SignatureInfo>> signatures = extractSignatures(signatureBytes);
			if (signatures.isPresent()) {
				for (SignatureInfo info : signatures.get()) {
					// A new stream over the whole document is opened for every signature id, so
					// each lookup reads from the start.
					byte[] singleSignature = PDFUtil.getSignature(new ByteArrayInputStream(signatureBytes), info.getId());
					show(singleSignature, windowTitle);
				}
			} else {
				// Reached for non-PDF input or a null signature list; the decoded bytes go to the
				// dialog unchanged.
				show(signatureBytes, windowTitle);
			}

		} catch (Exception e) {
			throw new OperationException(e).setLocalizedUserMessage(this.getMessage("operation.error"));
		}

		return null;
	}

	private Optional<List<SignatureInfo>> extractSignatures(byte[] signatureBytes) {
		try {
			return Optional.ofNullable(UniPDFFactory.getInstance().getSignatures(new ByteArrayInputStream(signatureBytes)));
		} catch (Exception e) {
			// Any parse exception is treated as "not a PDF" and logged only at trace level, so the
			// caller falls back to showing the raw bytes.
			log.trace("Przekazany podpis nie jest podpisem PDF", e);
			return Optional.empty();
		}
	}

	/**
	 * Wyświetla podgląd podpisu
	 * 
	 * @param signature
	 *            Podpis do podglądu
	 * @param windowTitle
	 *            Tytuł okna
	 */
	void show(byte[] signature, Optional<String> windowTitle) {
		SignatureDialog showSignatureDialog = new SignatureDialog(gui.getMainWindow(), new ByteArrayInputStream(signature));
		if (windowTitle.isPresent()) {
			showSignatureDialog.setTitle(windowTitle.get());
		}
		showSignatureDialog.setVerifyIntegrityButtonVisible(false);
		// A null argument centres the dialog on the screen.
		showSignatureDialog.setLocationRelativeTo(null);
		showSignatureDialog.setAlwaysOnTop(true);
		showSignatureDialog.setVisible(true);
		showSignatureDialog.toFront();

		// The flag set above is cleared when the timer first fires, three seconds after start.
		Timer timer = new Timer(DIALOG_TOP_DELAY_MILLIS, event -> showSignatureDialog.setAlwaysOnTop(false));
		timer.start();
	}
}
