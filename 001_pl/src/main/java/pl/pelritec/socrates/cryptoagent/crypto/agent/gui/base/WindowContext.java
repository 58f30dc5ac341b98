/*
 * Declares what callers need from the main window: the frame itself, prompts that take token info
 * and return the entered or changed code, a yes-or-no pairing key prompt, message and
 * indeterminate-state setters, and showing or hiding the window.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import javax.swing.JFrame;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;

/**
 * Kontekst okna głównego.
 */
public interface WindowContext {

    JFrame getMainWindow();

    SecureCode showEnterPin(SimpleTokenInfo tokenInfo);

    ChangeSecureCode showChangePin(SimpleTokenInfo tokenInfo);

    boolean showPairingKey(String pairingKey);

    void setMessage(String message);

    void setIndeterminate(boolean indeterminate);

    void showMainWindow();

    void hideMainWindow();

}
