/*
 * Base for Swing input validators: a subclass supplies validationCriteria, and verify wraps it.
 * verify first restores the field's normal background and then runs the check. On failure it
 * paints the field pink and tells the parent window if that window implements
 * ValidationStatusListener. Only JTextField and JComboBox are handled; the color and value helpers
 * throw IllegalArgumentException for any other component. Subclasses can replace the stored
 * message through setMessage when a check fails.
 */
package pl.pelritec.swing.validators;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Klasa bazowa dla walidatorów
 */
public abstract class AbstractValidator extends InputVerifier 
	implements KeyListener
{
	/**
	 * Kept as Object so that either a JFrame or a JDialog can be stored; it is used only for the
	 * listener callback.
	 */
	private Object parent;
	private String message;

	private AbstractValidator() {}

	private AbstractValidator(JComponent c, String message) {
		this();
		this.message = message;
	}

	public AbstractValidator(JDialog parent, JComponent c, String message) {
		this(c, message);
		this.parent = parent;
		initComponents();
	}

	public AbstractValidator(JFrame parent, JComponent c, String message) {
		this(c, message);
		this.parent = parent;
		initComponents();
	}

	protected abstract boolean validationCriteria(JComponent c);
	
	/**
	 * Override base class method to always yield focus
	 */
	@Override
	public boolean shouldYieldFocus(JComponent input) {
		// Returning true instead of the result of verify lets focus leave a field even when its
		// value fails the check.
		return true;
	}
	
	public boolean verify(JComponent c) {
		// Resetting colors first means a field left pink by an earlier failure turns normal again
		// once it passes.
		cleanup(c);
		if (false == validationCriteria(c)) {
			if (parent instanceof ValidationStatusListener) {
				((ValidationStatusListener) parent).validateFailed();
			}
			setErrorColors(c);
		    return false;
		}

		return true;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/*
	 * KeyListener methods
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	private void initComponents() {
	}
	
	public void cleanup( JComponent c) {
		setDefaultColors(c);
	}

	private void setDefaultColors(JComponent c) {

		Component componentToColor = c; 

		String background = "";
		String disabledBackground = "";
		
		if (c instanceof JTextField) {
			background = "TextField.background";
			disabledBackground = "TextField.disabledBackground";
			componentToColor = c;
		} else
		if (c instanceof JComboBox) { 
			background = "TextField.background";
			disabledBackground = "ComboBox.disabledBackground";
			JComboBox cb = (JComboBox)c;
			// For a combo box the editor component is colored, and its own enabled state chooses
			// the key; the enabled color reuses TextField.background.
			componentToColor = cb.getEditor().getEditorComponent();
		} else {
			throw new IllegalArgumentException("Component " + c.getClass().getName() + " not supported");
		}

		if( componentToColor.isEnabled()) {
			componentToColor.setBackground(UIManager.getDefaults().getColor(background));
		} else {
			componentToColor.setBackground(UIManager.getDefaults().getColor(disabledBackground));
		}
	}

	private void setErrorColors(JComponent c) {

		Component componentToColor = c; 

		if (c instanceof JTextField) {
			componentToColor = c;
		} else
		if (c instanceof JComboBox) { 
			JComboBox cb = (JComboBox)c;
			componentToColor = cb.getEditor().getEditorComponent();
		} else {
			throw new IllegalArgumentException("Component " + c.getClass().getName() + " not supported");
		}

		componentToColor.setBackground(Color.PINK);
	}

	protected String getValue(JComponent c) {
		String str = "";
		
		if (c instanceof JTextField) {
			JTextField tf = (JTextField)c;
			// Text field content is trimmed, while a combo box item's toString is not; no
			// selection gives an empty string.
			str = tf.getText().trim();
		} else
		if (c instanceof JComboBox) { 
			JComboBox cb = (JComboBox)c;
			Object selectedItem = cb.getSelectedItem();
			if( selectedItem != null) {
				str = selectedItem.toString();
			}
		} else {
			throw new IllegalArgumentException("Component " + c.getClass().getName() + " not supported");
		}
		
		return str;
	}

}
