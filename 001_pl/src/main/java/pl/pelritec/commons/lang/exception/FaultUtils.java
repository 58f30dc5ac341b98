package pl.pelritec.commons.lang.exception;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

/**
 * Klasa z metodami obsługującymi wyjątki.
 * 
 */
public class FaultUtils {

	private static final Logger logger = LoggerFactory.getLogger(FaultUtils.class);

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");

	/**
	 * Zwraca tekst reprezentujący podany wyjątek.
	 * 
	 * @param t
	 *            obsługiwany wyjątek
	 * @return tekstowa reprezentacja podanego wyjątku
	 */
	public static String getFaultString(Throwable t) {
		// Builds the text only; no dialog is shown.
		return getFaultMessage(null, t, false);
	}

	/**
	 * Wyświetla okno dialogowe z komunikatem o błędzie.
	 * 
	 * @param message
	 *            dodatkowy komunikat
	 * @param t
	 *            obsługiwany wyjątek
	 */
	public static void showFault(String message, Throwable t) {
		buildFaultMessage(null, message, t, true);
	}

	/**
	 * Wyświetla okno dialogowe z komunikatem o błędzie.
	 * 
	 * @param parent
	 *            rodzic okna dialogowego
	 * @param message
	 *            dodatkowy komunikat
	 * @param t
	 *            obsługiwany wyjątek
	 */
	public static void showFault(Component parent, String message, Throwable t) {
		buildFaultMessage(parent, message, t, true);
	}

	/**
	 * Wyświetla okno dialogowe z komunikatem o błędzie.
	 * 
	 * @param t
	 *            obsługiwany wyjątek
	 */
	public static void showFault(Throwable t) {
		buildFaultMessage(null, null, t, true);
	}

	/**
	 * Wyświetla okno dialogowe z komunikatem o błędzie.
	 * 
	 * @param parent
	 *            rodzic okna dialogowego
	 * @param t
	 *            obsługiwany wyjątek
	 */
	public static void showFault(Component parent, Throwable t) {
		buildFaultMessage(parent, null, t, true);
	}

	/**
	 * Zwraca tekst reprezentujący podany wyjątek.
	 * 
	 * @param message
	 *            dodatkowy komunikat
	 * @param t
	 *            obsługiwany wyjątek
	 * @param showDialog
	 *            czy pokazać okno dialogowe
	 * @return zwraca komunikat o błędzie
	 */
	private static String getFaultMessage(String message, Throwable t, boolean showDialog) {
		return buildFaultMessage(null, message, t, showDialog);
	}

	/**
	 * Zwraca tekst reprezentujący podany wyjątek i opcjonalnie wyświetla go
	 * w oknie dialogowym.
	 * 
	 * @param parent
	 *            rodzic okna dialogowego
	 * @param message
	 *            dodatkowy komunikat
	 * @param t
	 *            obsługiwany wyjątek
	 * @param showDialog
	 *            czy pokazać okno dialogowe
	 * @return zwraca komunikat o błędzie
	 */
	private static String buildFaultMessage(Component parent, String message, Throwable t, boolean showDialog) {
		// The root cause is the deepest exception in the cause chain, or null when t has no cause.
		Throwable rootCause = ExceptionUtils.getRootCause(t);

		StringBuilder builder = new StringBuilder();

		if (rootCause == null) {
			rootCause = t;
		} else if (StringUtils.isNotBlank(rootCause.getMessage())) {
			// The outer message is prepended only when it adds text the root cause does not
			// already contain; a blank root message skips this step.
			if (!StringUtils.contains(t.getMessage(), rootCause.getMessage())) {
				builder.insert(0, t.getMessage() + SystemUtils.LINE_SEPARATOR);
			}
		}

		try {
			// Rethrowing the root cause lets catch clauses choose its message by type; order
			// matters, so subclasses must come before their supertypes, such as
			// IAIKPkcs11AuthenticationException before IAIKPkcs11Exception.
			throw rootCause;
		} catch (FileNotFoundException e) {
			builder.append(bundle.getString("FaultUtils.fileNotFound") + ": " + e.getMessage());
		} catch (UnknownHostException e) {
			builder.append(bundle.getString("FaultUtils.unknownHostName") + ": " + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			builder.append(bundle.getString("FaultUtils.unrecoverableKey"));
		} catch (InvalidContentHashException e) {
			builder.append(bundle.getString("FaultUtils.incorrectDataHashValue"));
		} catch (CMSSignatureException e) {
			builder.append(bundle.getString("FaultUtils.incorrectSign"));
			builder.append(" (");
			builder.append(e.getSignerID());
			builder.append(")");
			Exception wrappedException = e.getWrappedException();
			if (wrappedException != null) {
				// The wrapped exception is formatted recursively without a dialog and appended
				// after the signer ID.
				builder.append(". " + getFaultMessage(null, wrappedException, false));
			}
		} catch (IAIKPkcs11AuthenticationException e) {
			builder.append(bundle.getString("FaultUtils.incorrectPIN"));
		} catch (IAIKPkcs11Exception e) {
			appendIaikPkcs11Message(e, builder);
		} catch (PKCS11Exception e) {
			appendPkcs11Message(e, builder);
		} catch (UniXAdESVerifyException e) {
			builder.append(bundle.getString("FaultUtils.errorInXadesSign"));
			builder.append(SystemUtils.LINE_SEPARATOR).append(rootCause.getMessage());
		} catch (UniETSIVerifyException e) {
			builder.append(bundle.getString("FaultUtils.errorInEtsiSign"));
			builder.append(SystemUtils.LINE_SEPARATOR).append(rootCause.getMessage());
		} catch (PKIException e) {
			builder.append(rootCause.getMessage());
		} catch (OutOfMemoryError e) {
			builder.append(bundle.getString("FaultUtils.lowMemory"));
		} catch (Throwable e) {
			// Any other type, Errors included, contributes its own message, which may be null and
			// then appears as "null".
			builder.append(rootCause.getMessage());
		}

		if (StringUtils.isNotBlank(message)) {
			// The caller's message always goes first, above any prepended wrapper message.
			builder.insert(0, message + SystemUtils.LINE_SEPARATOR);
		}

		if (showDialog) {
			// The dialog gets the original exception, not the root cause, so the full chain
			// remains available.
			JErrorDialog.show(parent, bundle.getString("FaultUtils.error"), builder.toString(), t);
		}

		return builder.toString();
	}

	private static void appendPkcs11Message(PKCS11Exception e, StringBuilder builder) {
		// Maps known PKCS#11 return codes to user messages; PIN_INCORRECT and PIN_LEN_RANGE both
		// count as a wrong PIN.
		if (e.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED) {
			builder.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD) {
			builder.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
			builder.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
			builder.append("Brak karty w czytniku");
		} else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED) {
			builder.append("Brak karty SAM w czytniku");
		} else {
			builder.append(e.getMessage());
		}

	}

	/**
	 * Same mapping as appendPkcs11Message, but matched by code names in the message text; a null
	 * message would throw NullPointerException here.
	 */
	private static void appendIaikPkcs11Message(IAIKPkcs11Exception e, StringBuilder builder) {
		if (e.getMessage().contains("CKR_PIN_LOCKED")) {
			builder.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (e.getMessage().contains("CKR_ARGUMENTS_BAD")) {
			builder.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (e.getMessage().contains("CKR_PIN_INCORRECT") || e.getMessage().contains("CKR_PIN_LEN_RANGE")) {
			builder.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (e.getMessage().contains("CKR_TOKEN_NOT_PRESENT")) {
			builder.append("Brak karty w czytniku");
		} else if (e.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
				builder.append("Brak karty SAM w czytniku");
		} else {
			builder.append(e.getMessage());
		}
	}
}
