// Stands in for IAIK's passphrase prompt dialog (named by UniPkcs11 as the PKCS#11 provider's DEFAULT_PROMPT_DIALOG).
package iaik.apps.util.passphrase;

import java.awt.GraphicsEnvironment;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PassphraseDialog implements CallbackHandler {
	private final String title;

	public PassphraseDialog() {
		this("PIN");
	}

	public PassphraseDialog(String title) {
		this.title = title;
	}

	/** Shows a modal password prompt; null when cancelled or without a display. */
	public char[] promptPassphrase(String prompt) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		JPasswordField field = new JPasswordField(20);
		int choice = JOptionPane.showConfirmDialog(null, new Object[] { prompt, field }, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return choice == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			PasswordCallback pc = (PasswordCallback) callback;
			pc.setPassword(promptPassphrase(pc.getPrompt()));
		}
	}
}
