package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.util;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;

/**
 * Klasa do weryfikacji wpisanych pinow, czy sie zgadzaja. Odpowiedni komunikat
 * ustawiany jest w zmiennej errorMessage.
 */
public class PinDoubleInputVerifier extends InputVerifier {

    /**
     * Both fields must be non-null; they are recolored together on every verify call.
     */
    private final JPasswordField first;
    private final JPasswordField second;
    private final ResourceBundle bundle;
    /**
     * Must be set before verify runs, since the length checks dereference it; the validate method
     * takes its own token info and does not use this field.
     */
    private SimpleTokenInfo tokenInfo;
    private String errorMessage = "";

    /**
     * Konstruktor weryfikatora sprawdzajacego, czy pola first i second maja
     * taka sama zawartosc i czy liczba znakow jest zgodna z danymi tokenu w
     * {@linkplain SimpleTokenInfo} tokenInfo.
     *
     * @param first - pierwsze pole do wprowadzenia PINu.
     * @param second - drugie pole do wprowadzenia PINu.
     * @param bundle - zasoby z komunikatami bledow.
     */
    public PinDoubleInputVerifier(JPasswordField first, JPasswordField second, ResourceBundle bundle) {
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        this.first = first;
        this.second = second;
        this.bundle = bundle;
    }

    /**
     * Ustawia infomacje o tokenie.
     *
     * @param tokenInfo - obiekt zawierajacy uproszczone informacje o tokenie.
     */
    public void setTokenInfo(SimpleTokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    @Override
    public boolean verify(JComponent input) {
        // The || chain stops at the first failure, so the length checks run only when both fields
        // hold equal text.
        if (passwordsNotEqual() || firstPasswordIncorrect() || secondPasswordIncorrect()) {
            first.setBackground(Color.PINK);
            second.setBackground(Color.PINK);
        } else {
            first.setBackground(UIManager.getColor("TextPane.background"));
            second.setBackground(UIManager.getColor("TextPane.background"));
        }
        // Always returns true, so focus is never held in a field; a mismatch or bad length only
        // shows as a pink background.
        return true;
    }

    private boolean passwordsNotEqual() {
        return !Arrays.equals(first.getPassword(), second.getPassword());
    }

    private boolean firstPasswordIncorrect() {
        // Both bounds are inclusive: with min 4 and max 8, lengths 4 to 8 pass, while 3 or 9 turn
        // the fields pink.
        return first.getPassword().length > tokenInfo.getMaxPinLen() || first.getPassword().length < tokenInfo.getMinPinLen();
    }

    private boolean secondPasswordIncorrect() {
        return tokenInfo.getMaxPinLen() < second.getPassword().length || tokenInfo.getMinPinLen() > second.getPassword().length;
    }

    /**
     * Sprawdzenie poprawnosci PIN.
     *
     * @param newPin - obiekt z PINem wprowadzonym w pierwszym polu.
     * @param repeatedPin obiekt z PINem z drugiego pola.
     * @param tokenInfo - obiekt zawierajacy uproszczone informacje o tokenie.
     */
    public void validate(SecureCode newPin, SecureCode repeatedPin, SimpleTokenInfo tokenInfo) {
        // Clears any earlier message first, so isMessage reports only the result of this call.
        errorMessage = "";
        // verify ignores its argument, so passing null still recolors both fields from their
        // current contents.
        verify(null);
        // A PIN mismatch is reported ahead of any length or character problem, and then no other
        // message is set.
        if (!newPin.equals(repeatedPin)) {
            errorMessage = bundle.getString("gui.validate.differentPin");
        } else {
            validate(newPin, tokenInfo);
        }
    }

    private void validate(SecureCode newPin, SimpleTokenInfo tokenInfo) {
        if (tokenInfo.getMaxPinLen() >= newPin.getPin().length && tokenInfo.getMinPinLen() <= newPin.getPin().length) {
            // Only ASCII letters and digits pass; a space, punctuation or a Polish letter such as
            // "ą" sets the incorrect-signs message.
            if (!String.valueOf(newPin.getPin()).matches("[0-9a-zA-Z]+")) {
                errorMessage = bundle.getString("gui.validate.incorrectPinSigns");
            }
        } else {
            // Fills the {0} and {1} placeholders by plain text replacement, so with min 4 and max
            // 8 the message shows 4 and 8.
            errorMessage = bundle.getString("gui.validate.incorrectPinLength").replace("{0}", "" + tokenInfo.getMinPinLen()).replace("{1}", "" + tokenInfo.getMaxPinLen());
        }
    }

    /**
     * Zwraca komunikat bledu
     *
     * @return dokladny opis bledu
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * ustawia wiadomosc bledu
     *
     * @param errorMessage - wiadomosc/komunikat bledu
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Czy nastapil blad, czy jest ostrzezenie, ktore ma byc wyswietlone.
     *
     * @return prawda, jesli jest komunikat do wyswietlenia.
     */
    public boolean isMessage() {
        // A null message, set through setErrorMessage, counts the same as an empty one.
        return errorMessage != null && errorMessage.length() > 0;
    }
}
