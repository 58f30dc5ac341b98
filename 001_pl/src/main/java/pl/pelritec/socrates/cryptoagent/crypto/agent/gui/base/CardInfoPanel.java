/*
 * Shows four read-only facts about a token as label and text-field pairs in an inner grid panel:
 * its type, qualified profile, serial number and manufacturer ID. Each field starts with a
 * localized ellipsis and is filled, or emptied, by setTokenInfo. Labels and values use fonts one
 * point smaller than the base panel's, computed by getFontForLabel and getFontForText from the
 * inherited fonts. The bundle is assigned before initComponents so that captions can be looked up
 * while the layout is built.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import com.google.inject.Inject;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

public class CardInfoPanel extends CryptoAgentBasePanel {

    /**
     * Panel resources.
     */
    private static final long serialVersionUID = 1L;
    private final ResourceBundle bundle;

    /**
     * Components.
     */
    private JPanel cardInfoPanel;
    private JLabel tokenLabel;
    private JLabel tokenManufacturerIdLabel;
    private JTextField tokenManufacturerIdTextField;
    private JLabel tokenProfileLabel;
    private JTextField tokenProfileTextField;
    private JLabel tokenSerialLabel;
    private JTextField tokenSerialTextField;
    private JTextField tokenTextField;

    /**
     * Constructor using the English locale.
     */
    public CardInfoPanel() {
        this(Locale.ENGLISH);
    }

    /**
     * Constructor for specific locale.
     */
    @Inject
    public CardInfoPanel(final Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);
        initComponents();
    }

    private void initComponents() {

        cardInfoPanel = new JPanel();
        tokenManufacturerIdLabel = new JLabel();
        tokenManufacturerIdTextField = new JTextField();
        tokenSerialLabel = new JLabel();
        tokenSerialTextField = new JTextField();
        tokenLabel = new JLabel();
        tokenTextField = new JTextField();
        tokenProfileLabel = new JLabel();
        tokenProfileTextField = new JTextField();

        // The outer panel holds only cardInfoPanel; every row is laid out inside that inner grid,
        // which is added to this panel at the end of the method.
        this.setLayout(new GridBagLayout());

        // The inner panel gets the same white background as this one, so the nested grid does not
        // show a separate colour.
        cardInfoPanel.setBackground(getBaseBackground());
        cardInfoPanel.setLayout(new GridBagLayout());

        tokenManufacturerIdLabel.setFont(getFontForLabel());
        tokenManufacturerIdLabel.setText(getBundle().getString("gui.label.tokenManufacturerId"));
        // Rows are added out of visual order, and gridy decides the order on screen: 1 token type,
        // 2 profile, 3 serial, 4 manufacturer ID. Column 0 holds the labels, anchored NORTHWEST
        // with a 5-pixel right inset.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The manufacturer row is last, so its bottom inset is 0, whereas rows 1 to 3 use 5 to
        // space the next row.
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        cardInfoPanel.add(tokenManufacturerIdLabel, gridBagConstraints);

        // Fields are non-editable, borderless and transparent, so they read like labels on the
        // white background yet still let the user select and copy the value. 45 columns sets the
        // preferred width, and weightx 1 with horizontal fill lets the value column take all spare
        // width.
        tokenManufacturerIdTextField.setEditable(false);
        tokenManufacturerIdTextField.setColumns(45);
        tokenManufacturerIdTextField.setFont(getFontForText());
        // The ellipsis stays until setTokenInfo provides real values.
        tokenManufacturerIdTextField.setText(getBundle().getString("gui.label.ellipsis"));
        tokenManufacturerIdTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tokenManufacturerIdTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        cardInfoPanel.add(tokenManufacturerIdTextField, gridBagConstraints);

        tokenSerialLabel.setFont(getFontForLabel());
        tokenSerialLabel.setText(getBundle().getString("gui.label.tokenSerial"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        cardInfoPanel.add(tokenSerialLabel, gridBagConstraints);

        tokenSerialTextField.setEditable(false);
        tokenSerialTextField.setColumns(45);
        tokenSerialTextField.setFont(getFontForText());
        tokenSerialTextField.setText(getBundle().getString("gui.label.ellipsis"));
        tokenSerialTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tokenSerialTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        cardInfoPanel.add(tokenSerialTextField, gridBagConstraints);

        tokenLabel.setFont(getFontForLabel());
        tokenLabel.setText(getBundle().getString("gui.label.token"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        cardInfoPanel.add(tokenLabel, gridBagConstraints);

        tokenTextField.setEditable(false);
        tokenTextField.setColumns(45);
        tokenTextField.setFont(getFontForText());
        tokenTextField.setText(getBundle().getString("gui.label.ellipsis"));
        tokenTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tokenTextField.setOpaque(false);
        tokenTextField.setSelectionEnd(11);
        tokenTextField.setSelectionStart(11);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        cardInfoPanel.add(tokenTextField, gridBagConstraints);

        tokenProfileLabel.setFont(getFontForLabel());
        tokenProfileLabel.setText(getBundle().getString("gui.label.tokenProfil"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        cardInfoPanel.add(tokenProfileLabel, gridBagConstraints);

        tokenProfileTextField.setEditable(false);
        tokenProfileTextField.setColumns(45);
        tokenProfileTextField.setFont(getFontForText());
        tokenProfileTextField.setText(getBundle().getString("gui.label.ellipsis"));
        tokenProfileTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tokenProfileTextField.setOpaque(false);
        tokenProfileTextField.setSelectionEnd(11);
        tokenProfileTextField.setSelectionStart(11);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        cardInfoPanel.add(tokenProfileTextField, gridBagConstraints);

        // No gridx or gridy is set, so cardInfoPanel takes the default relative position. Fill
        // BOTH with weights of 1 stretches it across this panel, inset by 10 pixels at the top and
        // sides and 15 at the bottom.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(10, 10, 15, 10);
        add(cardInfoPanel, gridBagConstraints);
    }

    /**
     * Derived from the bold label font one point smaller: with the 12-point base font this returns
     * an 11-point bold font.
     */
    public Font getFontForLabel() {
        Font mainFont = getLabelFont();
        return getSmallerFont(mainFont);
    }

    /**
     * Applies the same reduction to the plain text font, giving 11-point plain from the 12-point
     * base.
     */
    public Font getFontForText() {
        Font mainFont = getTextFont();
        return getSmallerFont(mainFont);
    }

    /**
     * Builds a new font from the face name and style, with the size reduced by exactly one; a
     * fresh Font object is created on each call.
     */
    private Font getSmallerFont(Font font) {
        return new Font(font.getFontName(), font.getStyle(), font.getSize() - 1);
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * A non-null info copies the type, profile, manufacturer ID and serial into their fields and
     * repeats each as the tooltip, so a value wider than the 45-column field can be read on hover.
     * A null info empties all four fields and removes their tooltips; it does not restore the
     * initial ellipsis.
     */
    public void setTokenInfo(SimpleTokenInfo tokenInfo) {
        if (tokenInfo != null) {
            String type = tokenInfo.getType();
            tokenTextField.setText(type);
            tokenTextField.setToolTipText(type);

            String profile = tokenInfo.getQualifiedProfile();
            tokenProfileTextField.setText(profile);
            tokenProfileTextField.setToolTipText(profile);

            String manufacturerID = tokenInfo.getManufacturerID();
            tokenManufacturerIdTextField.setText(manufacturerID);
            tokenManufacturerIdTextField.setToolTipText(manufacturerID);

            String serialNumber = tokenInfo.getSerialNumber();
            tokenSerialTextField.setText(serialNumber);
            tokenSerialTextField.setToolTipText(serialNumber);
        } else {
            tokenTextField.setText(null);
            tokenTextField.setToolTipText(null);

            tokenProfileTextField.setText(null);
            tokenProfileTextField.setToolTipText(null);

            tokenManufacturerIdTextField.setText(null);
            tokenManufacturerIdTextField.setToolTipText(null);

            tokenSerialTextField.setText(null);
            tokenSerialTextField.setToolTipText(null);
        }
    }
}
