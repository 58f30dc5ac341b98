/*
 * Collects a single secret from one password field, either a PIN or a PUK, under a status line
 * that warns about the user PIN state. Callers pick the mode with setPinTokenInfo or
 * setPukTokenInfo, which relabel the field, pass the token info to the embedded StatusPanel and
 * decide whether typing is allowed. They then register a change callback, run the validate methods
 * and read the entry as a SecureCode. The panel keeps no validation state of its own: each check
 * reads the field contents anew.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import com.google.inject.Inject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Panel wprowadzania PIN / PUK.
 */
public class PinOrPukPanel extends CryptoAgentBasePanel {

    private static final long serialVersionUID = 1L;

    /**
     * A PUK is accepted only when it has exactly this many characters and also parses as an int;
     * see validatePUK.
     */
    private static final int PUK_LENGTH = 8;

    private final ResourceBundle bundle;

    private JLabel labelPassword;
    private JPanel panelPin;
    private JPasswordField passwordField;
    private StatusPanel statusPanel;

    public PinOrPukPanel() {
        this(Locale.ENGLISH);
    }

    @Inject
    public PinOrPukPanel(final Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);
        initComponents();
    }

    private void initComponents() {

        // The status panel gets the locale of the bundle that was actually loaded, not the locale
        // passed to the constructor.
        statusPanel = new StatusPanel(getBundle().getLocale());
        panelPin = new JPanel();
        labelPassword = new JLabel();
        passwordField = new JPasswordField();

        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The status row is at row 0, anchored to the bottom, and the field row is at row 1,
        // anchored to the top; both have weighty 1, so spare height is split and the two rows meet
        // at the vertical centre.
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 2, 0);
        add(statusPanel, gridBagConstraints);

        panelPin.setBackground(getBaseBackground());
        panelPin.setLayout(new GridBagLayout());

        labelPassword.setFont(getLabelFont());
        labelPassword.setHorizontalAlignment(SwingConstants.RIGHT);
        // Starts with the PIN label; setTokenInfo replaces it with the PUK label in PUK mode.
        labelPassword.setText(getBundle().getString("gui.label.oldPin"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // The label and field columns each take half the spare width, so the right-aligned label
        // and the left-aligned field meet near the middle.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        panelPin.add(labelPassword, gridBagConstraints);

        passwordField.setMaximumSize(getTextDimension());
        passwordField.setMinimumSize(getTextDimension());
        passwordField.setPreferredSize(getTextDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        panelPin.add(passwordField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelPin, gridBagConstraints);
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public SecureCode getSecureCode() {
        return new SecureCode(passwordField.getPassword());
    }

    /**
     * true gives the empty-PIN message and false gives the empty-PUK message.
     */
    public String getEmptyMessage(final boolean pin) {
        return getBundle().getString(pin ? "gui.validate.emptyPin" : "gui.validate.emptyPuk");
    }

    public String getIncorrectLengthPinMessage() {
        return getBundle().getString("gui.validate.incorrectLengthOfPin");
    }

    public String getIncorrectPukMessage() {
        return getBundle().getString("gui.validate.incorrectPuk");
    }

    public void setPinTokenInfo(final SimpleTokenInfo tokenInfo) {
        setTokenInfo(tokenInfo, true);
    }

    public void setPukTokenInfo(final SimpleTokenInfo tokenInfo) {
        setTokenInfo(tokenInfo, false);
    }

    /**
     * In PIN mode the field stays editable only while the user PIN is not locked; in PUK mode it
     * is editable whenever token info is present. With null token info the field is read-only and
     * no focus is requested.
     */
    private void setTokenInfo(final SimpleTokenInfo tokenInfo, final boolean pin) {
        labelPassword.setText(getBundle().getString(pin ? "gui.label.oldPin" : "gui.label.puk"));
        statusPanel.setTokenInfo(tokenInfo, pin);
        if (tokenInfo != null) {
            passwordField.setEditable(!pin || !tokenInfo.isUserPinLocked());
            passwordField.requestFocusInWindow();
        } else {
            passwordField.setEditable(false);
        }
    }

    /**
     * Asks for focus at once, then again after the events already queued on the event dispatch
     * thread have run, so the request still lands if the field becomes showable later in the same
     * cycle.
     */
    public void addFieldFocus() {
        passwordField.grabFocus();
        passwordField.requestFocusInWindow();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                passwordField.grabFocus();
                passwordField.requestFocusInWindow();
            }
        });
    }

    /**
     * The callback runs on key press, caret move and key release, so typing one character usually
     * calls it three times and it must tolerate repeated calls. Each call to this method adds new
     * listeners, so calling it twice doubles the callbacks.
     */
    public void addFieldListeners(final Runnable function) {
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                function.run();
            }

            @Override
            public void keyReleased(KeyEvent event) {
                function.run();
            }
        });
        passwordField.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                function.run();
            }
        });
    }

    public void clearInput() {
        passwordField.setText("");
    }

    public boolean validateNotEmpty() {
        return passwordField.getPassword().length > 0;
    }

    /**
     * Accepts lengths inside the token's inclusive range and never zero: with min 4 and max 8, six
     * characters pass while three or nine fail. tokenInfo must not be null.
     */
    public boolean validateCorrectLength(final SimpleTokenInfo tokenInfo) {
        final int pinLength = passwordField.getPassword().length;
        return pinLength > 0 && pinLength >= tokenInfo.getMinPinLen() && pinLength <= tokenInfo.getMaxPinLen();
    }

    /**
     * The length is checked before Integer.parseInt: "12345678" passes, "1234567" fails the length
     * test, and "1234567a" fails parsing.
     */
    public boolean validatePUK() {
        if (passwordField.getPassword().length != PUK_LENGTH) {
            return false;
        }
        try {
            Integer.parseInt(String.valueOf(passwordField.getPassword()));
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
