package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JPasswordField;

import org.junit.Test;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/** Two different new PINs are refused; equal ones within the card's limits pass. */
public class PinDoubleInputVerifierTest {

    private final ResourceBundle bundle = MessageUtil.getBundle(new Locale("pl"));
    private final PinDoubleInputVerifier verifier = new PinDoubleInputVerifier(new JPasswordField(), new JPasswordField(), bundle);
    /**
     * Only getMinPinLen (4) and getMaxPinLen (8) are answered; any other call gets null, which
     * throws on unboxing for a primitive return.
     */
    private final SimpleTokenInfo card = (SimpleTokenInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SimpleTokenInfo.class }, (p, m, a) -> m.getName().equals("getMinPinLen") ? 4L : m.getName().equals("getMaxPinLen") ? 8L : null);

    @Test
    public void refusesTwoDifferentNewPins() {
        verifier.setTokenInfo(card);
        verifier.validate(new SecureCode("1234".toCharArray()), new SecureCode("1235".toCharArray()), card);
        assertEquals("Wprowadzone kody PIN są różne", verifier.getErrorMessage());

        // The same verifier is reused, so a passing validate must clear the earlier message.
        verifier.validate(new SecureCode("1234".toCharArray()), new SecureCode("1234".toCharArray()), card);
        assertFalse(verifier.isMessage());

        // Both inputs are equal and 3 characters long, below the minimum of 4, so only the length
        // check can fail.
        verifier.validate(new SecureCode("123".toCharArray()), new SecureCode("123".toCharArray()), card);
        assertEquals("PIN musi mieć od 4 do 8 znaków", verifier.getErrorMessage());
    }
}
