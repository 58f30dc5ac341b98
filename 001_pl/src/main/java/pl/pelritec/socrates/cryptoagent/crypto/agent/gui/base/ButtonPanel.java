/*
 * Builds a two-button row, approve on the left and cancel on the right, with captions looked up
 * from a resource bundle chosen by locale. A grey bordered label shares the approve button's grid
 * cell, and setApproveEnabled swaps which of the two is visible, so an unavailable approve action
 * appears as inert text rather than as a greyed button. Callers attach behaviour through the
 * add...ActionListener methods and can make approve the root pane's default button so that Enter
 * triggers it.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import com.google.inject.Inject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

public class ButtonPanel extends CryptoAgentBasePanel {

    /**
     * Button resources.
     */
    private static final long serialVersionUID = 1L;
    private final ResourceBundle bundle;

    /**
     * Components.
     */
    private JButton approveButton;
    private JLabel approveLabel;
    private JButton cancelButton;

    /**
     * Constructor using the English locale.
     */
    public ButtonPanel() {
        this(Locale.ENGLISH);
    }

    /**
     * Constructor for specific locale.
     */
    @Inject
    public ButtonPanel(final Locale locale) {
        // The bundle must be assigned before initComponents runs, because every caption is read
        // through getBundle(); the base-class constructor has already set the white background by
        // this point.
        this.bundle = MessageUtil.getBundle(locale);
        initComponents();
    }

    private void initComponents() {

        approveButton = new JButton();
        cancelButton = new JButton();
        approveLabel = new JLabel();

        this.setLayout(new GridBagLayout());

        approveButton.setFont(getLabelFont());
        approveButton.setText(getBundle().getString("gui.button.approve"));
        approveButton.setFocusPainted(false);
        approveButton.setMaximumSize(getButtonMaxDimension());
        approveButton.setMinimumSize(getButtonDimension());
        approveButton.setPreferredSize(getButtonDimension());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        // Inner side insets of 10 here and on the cancel button leave a 20-pixel gap between the
        // buttons, while equal weightx of 0.5 with EAST and WEST anchors pulls the pair toward the
        // centre.
        gridBagConstraints.insets = new Insets(20, 20, 20, 10);
        this.add(approveButton, gridBagConstraints);

        cancelButton.setFont(getLabelFont());
        cancelButton.setText(getBundle().getString("gui.button.cancel"));
        cancelButton.setFocusPainted(false);
        cancelButton.setMaximumSize(getButtonMaxDimension());
        cancelButton.setMinimumSize(getButtonDimension());
        cancelButton.setPreferredSize(getButtonDimension());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 10, 20, 20);
        this.add(cancelButton, gridBagConstraints);

        approveLabel.setBackground(approveButton.getBackground());
        approveLabel.setFont(getLabelFont());
        approveLabel.setForeground(getLabelButtonForeground());
        approveLabel.setHorizontalAlignment(SwingConstants.CENTER);
        approveLabel.setText(getBundle().getString("gui.button.approve"));
        approveLabel.setBorder(BorderFactory.createLineBorder(getLabelButtonBorderColor()));
        approveLabel.setMaximumSize(getButtonMaxDimension());
        approveLabel.setMinimumSize(getButtonDimension());
        approveLabel.setOpaque(true);
        approveLabel.setPreferredSize(getButtonDimension());
        // Same cell, anchor and insets as the approve button, so the label sits exactly in its
        // place; until setApproveEnabled is called, both components are visible in that cell.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 20, 20, 10);
        this.add(approveLabel, gridBagConstraints);

    }

    /**
     * Toggles visibility rather than the enabled state: true shows the real button and hides the
     * label, and false does the opposite. Cancel, by contrast, is only enabled or disabled.
     */
    public void setApproveEnabled(boolean enable) {
        approveButton.setVisible(enable);
        approveLabel.setVisible(!enable);
    }

    public void setCancelEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
    }

    public void addApproveActionListener(ActionListener actionListener) {
        approveButton.addActionListener(actionListener);
        // Re-reads the caption from the bundle each time a listener is added, which overwrites any
        // text set on the button in between.
        approveButton.setText(getBundle().getString("gui.button.approve"));
    }

    public void addCancelActionListener(ActionListener actionListener) {
        cancelButton.addActionListener(actionListener);
    }

    public void addDefaultButton(JRootPane rootPane) {
        // A null root pane is ignored, and no default button is set.
        if (null != rootPane) {
            rootPane.setDefaultButton(approveButton);
        }
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

}
