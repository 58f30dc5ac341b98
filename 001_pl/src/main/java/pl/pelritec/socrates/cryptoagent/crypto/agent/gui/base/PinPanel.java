/*
 * Collects a new PIN typed twice and shows, above the two fields, either the allowed length range
 * in black or a validation error in red. One PinDoubleInputVerifier instance is attached to both
 * fields as their InputVerifier and holds the token info and the current error message. The panel
 * only feeds it input and copies its message into the info label. Callers supply token info
 * through setTokenInfo and setDefaultInfoText, and check entries with validateInputData, which
 * reads both fields on every call.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import com.google.inject.Inject;

import java.awt.Color;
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
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.util.PinDoubleInputVerifier;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Panel do zmiany PIN-u
 */
public class PinPanel extends CryptoAgentBasePanel {

    private static final long serialVersionUID = 1L;

    // Minimalny i maksymalny rozmiar PINu
    private static final int PIN_DEFAULT_MIN_LENGTH = 4;
    private static final int PIN_DEFAULT_MAX_LENGTH = 8;

    private final ResourceBundle bundle;

    /**
     * Shared by both password fields; it holds the token info and the error message that
     * setInfoText displays.
     */
    private PinDoubleInputVerifier pinDoubleInputVerifier;

    private JPanel infoPanel;
    private JLabel labelNewPin;
    private JLabel labelPinInfoLength;
    private JLabel labelRepeatNewPin;
    private JPanel panelPin;
    private JPasswordField passwordFieldNewPin;
    private JPasswordField passwordFieldRepeatNewPin;

    /**
     * @see #PinPanel(Locale)
     */
    public PinPanel() {
        this(Locale.ENGLISH);
    }

    @Inject
    public PinPanel(final Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);

        initComponents();

        // Created only after initComponents because it takes both password fields; building it
        // earlier would pass nulls.
        pinDoubleInputVerifier = new PinDoubleInputVerifier(passwordFieldNewPin, passwordFieldRepeatNewPin, this.bundle);
        passwordFieldNewPin.setInputVerifier(pinDoubleInputVerifier);
        passwordFieldRepeatNewPin.setInputVerifier(pinDoubleInputVerifier);
    }

    private void initComponents() {

        infoPanel = new JPanel();
        labelPinInfoLength = new JLabel();
        panelPin = new JPanel();
        labelNewPin = new JLabel();
        labelRepeatNewPin = new JLabel();
        passwordFieldNewPin = new JPasswordField();
        passwordFieldRepeatNewPin = new JPasswordField();

        setLayout(new GridBagLayout());

        infoPanel.setBackground(getBaseBackground());
        infoPanel.setLayout(new GridBagLayout());

        labelPinInfoLength.setFont(getTextFont());
        labelPinInfoLength.setHorizontalAlignment(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The label gets no text here and stays blank until setDefaultInfoText or an error message
        // fills it.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 10, 6, 10);
        infoPanel.add(labelPinInfoLength, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The info row is at row 0, anchored to the bottom, and the field rows are at row 1,
        // anchored to the top; both have weighty 1, so the two halves meet at the vertical centre.
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(infoPanel, gridBagConstraints);

        panelPin.setBackground(getBaseBackground());
        panelPin.setLayout(new GridBagLayout());

        labelNewPin.setFont(getLabelFont());
        labelNewPin.setHorizontalAlignment(SwingConstants.RIGHT);
        labelNewPin.setText(getBundle().getString("gui.label.newPin"));
        gridBagConstraints = new GridBagConstraints();
        // Inside panelPin the rows start at 1; GridBagLayout gives unused rows no height, so
        // nothing appears above the new PIN row.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        panelPin.add(labelNewPin, gridBagConstraints);

        labelRepeatNewPin.setFont(getLabelFont());
        labelRepeatNewPin.setHorizontalAlignment(SwingConstants.RIGHT);
        labelRepeatNewPin.setText(getBundle().getString("gui.label.repeatNewPin"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        // Labels sit in column 0 and fields in column 1, each with weightx 0.5, so spare width is
        // split evenly around the centre. The extra bottom inset of 6 on the repeat row spaces it
        // from the panel edge.
        gridBagConstraints.insets = new Insets(0, 0, 6, 5);
        panelPin.add(labelRepeatNewPin, gridBagConstraints);

        passwordFieldNewPin.setMaximumSize(getTextDimension());
        passwordFieldNewPin.setMinimumSize(getTextDimension());
        passwordFieldNewPin.setPreferredSize(getTextDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 1, 0);
        panelPin.add(passwordFieldNewPin, gridBagConstraints);

        passwordFieldRepeatNewPin.setMaximumSize(getTextDimension());
        passwordFieldRepeatNewPin.setMinimumSize(getTextDimension());
        passwordFieldRepeatNewPin.setPreferredSize(getTextDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 6, 0);
        panelPin.add(passwordFieldRepeatNewPin, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelPin, gridBagConstraints);
    }

    /**
     * Both fields share one callback, fired on key press, caret move and key release, so a single
     * keystroke in either field calls it about three times. Each call to this method adds another
     * full set of listeners.
     */
    public void addFieldsListeners(final Runnable function) {
        passwordFieldNewPin.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                function.run();
            }

            @Override
            public void keyReleased(KeyEvent event) {
                function.run();
            }
        });
        passwordFieldNewPin.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                function.run();
            }
        });

        passwordFieldRepeatNewPin.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                function.run();
            }

            @Override
            public void keyReleased(KeyEvent event) {
                function.run();
            }
        });
        passwordFieldRepeatNewPin.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                function.run();
            }
        });
    }

    /**
     * The verifier gets the token info even when it is null. In PIN mode editing is allowed only
     * while the user PIN is not locked; in any other mode it is always allowed when token info is
     * present. Without token info both fields turn read-only.
     */
    public void setTokenInfo(final SimpleTokenInfo tokenInfo, final boolean pinMode) {
        pinDoubleInputVerifier.setTokenInfo(tokenInfo);
        if (tokenInfo != null) {
            final boolean allow = !pinMode || !tokenInfo.isUserPinLocked();
            passwordFieldNewPin.setEditable(allow);
            passwordFieldRepeatNewPin.setEditable(allow);
            passwordFieldNewPin.requestFocusInWindow();
            passwordFieldRepeatNewPin.requestFocusInWindow();
        } else {
            passwordFieldNewPin.setEditable(false);
            passwordFieldRepeatNewPin.setEditable(false);
        }
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Builds a SecureCode from each field on every call and lets the verifier judge them against
     * tokenInfo. Any message from the verifier is shown in red and the method returns false. On
     * success the info label is left as it was.
     */
    public boolean validateInputData(final SimpleTokenInfo tokenInfo) {
        pinDoubleInputVerifier.validate(getNewPinSecureCode(), getRepeatNewPinSecureCode(), tokenInfo);
        if (pinDoubleInputVerifier.isMessage()) {
            setInfoText();
            return false;
        }
        return true;
    }

    /**
     * Passes no component to the verifier's verify, so any result depends on the verifier's own
     * state; the info label is not updated here.
     */
    public void verifyInputFields() {
        pinDoubleInputVerifier.verify(null);
    }

    public SecureCode getNewPinSecureCode() {
        final char[] pin = passwordFieldNewPin.getPassword();
        return new SecureCode(pin);
    }

    public SecureCode getRepeatNewPinSecureCode() {
        final char[] pin = passwordFieldRepeatNewPin.getPassword();
        return new SecureCode(pin);
    }

    /**
     * Stores the message in the verifier before showing it, because setInfoText reads the text
     * back from the verifier rather than from the argument.
     */
    public void setErrorMessage(final String message) {
        pinDoubleInputVerifier.setErrorMessage(message);
        setInfoText();
    }

    /**
     * Every error display turns the label red; only setDefaultInfoText sets it back to black.
     */
    private void setInfoText() {
        labelPinInfoLength.setForeground(Color.red);
        labelPinInfoLength.setText(pinDoubleInputVerifier.getErrorMessage());
    }

    public void clearPinInputs() {
        passwordFieldNewPin.setText("");
        passwordFieldRepeatNewPin.setText("");
    }

    /**
     * Uses plain String.replace on the {0} and {1} placeholders. With no token info the range is 4
     * to 8, so a template "{0}-{1}" would read "4-8"; when token info is present, its values
     * override both bounds.
     */
    public void setDefaultInfoText(final SimpleTokenInfo tokenInfo) {
        long min = PIN_DEFAULT_MIN_LENGTH;
        long max = PIN_DEFAULT_MAX_LENGTH;
        if (null != tokenInfo) {
            min = tokenInfo.getMinPinLen();
            max = tokenInfo.getMaxPinLen();
        }
        labelPinInfoLength.setText(getBundle().getString("gui.validate.incorrectPinLength")
                .replace("{0}", "" + min).replace("{1}", "" + max));
        labelPinInfoLength.setForeground(Color.BLACK);
    }
}
