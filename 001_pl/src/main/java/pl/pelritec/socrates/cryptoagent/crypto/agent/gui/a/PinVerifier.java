/*
 * Checks a PIN entered twice in two password fields against the token's minimum and maximum PIN
 * length. The Swing verifier hook only turns both fields pink, or back to the look-and-feel
 * background, and always returns true, so focus is never held. A separate validate call clears the
 * error text, refreshes the colours, then stores a localized message for the first rule that
 * fails; isMessage tells callers whether one was set. setTokenInfo must run before verify, because
 * the length checks read that stored field.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.a;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;

public class PinVerifier extends InputVerifier
{
	private final JPasswordField pin;
	private final JPasswordField pinRepeated;
	private final ResourceBundle bundle;
	private SimpleTokenInfo tokenInfo;
	
	private String errorMessage = "";
	
	public PinVerifier(JPasswordField pin, JPasswordField pinRepeated, ResourceBundle bundle)
	{
		super();
		Objects.requireNonNull(pin);
		Objects.requireNonNull(pinRepeated);
		this.pin = pin;
		this.pinRepeated = pinRepeated;
		this.bundle = bundle;
	}
	
	public void setTokenInfo(SimpleTokenInfo tokenInfo)
	{
		this.tokenInfo = tokenInfo;
	}

	/**
	 * Ignores its argument, so validate can call it with null.
	 */
	@Override
	public boolean verify(JComponent input)
	{
		if (passwordsDiffer() || lengthOutOfRange() || confirmLengthOutOfRange())
		{
			pin.setBackground(Color.PINK);
			pinRepeated.setBackground(Color.PINK);
		}
		else
		{
			pin.setBackground(UIManager.getColor("TextPane.background"));
			pinRepeated.setBackground(UIManager.getColor("TextPane.background"));
		}
		return true;
	}
	
	private boolean passwordsDiffer()
	{
		return !Arrays.equals(pin.getPassword(), pinRepeated.getPassword());
	}
	
	private boolean lengthOutOfRange()
	{
		return pin.getPassword().length > tokenInfo.getMaxPinLen() ||
			pin.getPassword().length < tokenInfo.getMinPinLen();
	}
	
	private boolean confirmLengthOutOfRange()
	{
		return tokenInfo.getMaxPinLen() < pinRepeated.getPassword().length ||
			tokenInfo.getMinPinLen() > pinRepeated.getPassword().length;
	}
	
	public void validate(SecureCode pin, SecureCode pinRepeated, SimpleTokenInfo tokenInfo)
	{
		this.errorMessage = "";
		verify(null);
		// A mismatch takes precedence over the length and character checks, so at most one message
		// is stored.
		if (!pin.equals(pinRepeated))
		{
			errorMessage = bundle.getString("gui.validate.differentPin");
		}
		else
		{
			checkPin(pin, tokenInfo);
		}
	}
	
	private void checkPin(SecureCode secPIN, SimpleTokenInfo tokenInfo)
	{
		// With bounds 4 and 8, the 5-character PIN "12ab!" passes here and then fails the
		// letters-and-digits pattern below.
		if (tokenInfo.getMaxPinLen() < secPIN.getPin().length || tokenInfo.getMinPinLen() > secPIN.getPin().length)
		{
			// Fills the {0} and {1} placeholders with the minimum and maximum lengths.
			errorMessage = bundle.getString("gui.validate.incorrectPinLength").replace("{0}", "" + tokenInfo.getMinPinLen()).replace("{1}", tokenInfo.getMaxPinLen() + "");
		}
		else if (!String.valueOf(secPIN.getPin()).matches("[0-9a-zA-Z]+"))
		{
			errorMessage = bundle.getString("gui.validate.incorrectPinSigns");
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	/**
	 * An empty string counts as no message.
	 */
	public boolean isMessage()
	{
		return null != errorMessage && 0 < errorMessage.length();
	}
}
