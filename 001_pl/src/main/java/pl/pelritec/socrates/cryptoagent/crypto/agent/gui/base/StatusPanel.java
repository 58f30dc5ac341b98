/*
 * Shows a centred warning about the user PIN state of a token, or nothing. setTokenInfo hides the
 * label first and shows it again only in PIN mode when the token reports a locked PIN, a final try
 * or a low count. These are checked in that order, so the most severe state wins.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import com.google.inject.Inject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Panel statusu.
 */
public class StatusPanel extends CryptoAgentBasePanel {

    private static final long serialVersionUID = 1L;

    private final ResourceBundle bundle;

    private JLabel pinStatusLabel;

    public StatusPanel() {
        this(Locale.ENGLISH);
    }

    @Inject
    public StatusPanel(final Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);

        initComponents();
    }

    private void initComponents() {

        pinStatusLabel = new JLabel();
        setLayout(new GridBagLayout());

        pinStatusLabel.setFont(getLabelFont());
        pinStatusLabel.setForeground(getStatusLabelColor());
        pinStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Until the first setTokenInfo call, the label shows this default text and is visible.
        pinStatusLabel.setText(getBundle().getString("gui.label.status"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 10, 6, 10);
        add(pinStatusLabel, gridBagConstraints);
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public void setTokenInfo(final SimpleTokenInfo tokenInfo, final boolean pinMode) {
        // Hiding first clears any earlier warning when token info is null, the mode is PUK, or no
        // PIN condition holds. A locked PIN that is also at its final try shows only the locked
        // text.
        pinStatusLabel.setVisible(false);
        if (tokenInfo != null && pinMode) {
            pinStatusLabel.setText(null);
            if (tokenInfo.isUserPinLocked()) {
                setPinStatus(getBundle().getString("gui.label.pinStatus.locked"));
            } else if (tokenInfo.isUserPinFinalTry()) {
                setPinStatus(getBundle().getString("gui.label.pinStatus.finalTry"));
            } else if (tokenInfo.isUserPinCountLow()) {
                setPinStatus(getBundle().getString("gui.label.pinStatus.countLow"));
            }
        }
    }

    private void setPinStatus(final String text) {
        pinStatusLabel.setVisible(true);
        // Wrapping the text in an HTML div makes the JLabel render it as HTML with centred
        // alignment.
        pinStatusLabel.setText("<html><div style='text-align: center;'>" + text + "</div></html>");
    }
}
