/*
 * A panel that shows data in a read-only editor pane inside a scroll pane, with a row of
 * show-source, save-source and continue buttons underneath, laid out with GridBagLayout. Button
 * labels come from a resource bundle for the given locale. The panel holds no behaviour of its
 * own: package-visible methods let the owning dialog set the text and content type and attach a
 * listener to each button. Blank text or content type is ignored, so the previous value stays
 * visible.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

public class DataSourcePanel extends CryptoAgentBasePanel {

    private static final long serialVersionUID = 1L;

    private final ResourceBundle bundle;

    private JButton continueButton;
    private JEditorPane jEditorPane;
    private JScrollPane jScrollPane;
    private JButton saveSourceButton;
    private JButton showSourceButton;

    /**
     * Without a locale, the panel falls back to English labels.
     */
    public DataSourcePanel() {
        this(Locale.ENGLISH);
    }

    public DataSourcePanel(Locale locale) {
        // The bundle is assigned before initComponents, which reads button labels through
        // getBundle. Reversing the order would fail on a null bundle.
        this.bundle = MessageUtil.getBundle(locale);
        initComponents();
    }

    private void initComponents() {

        jScrollPane = new javax.swing.JScrollPane();
        jEditorPane = new javax.swing.JEditorPane();
        showSourceButton = new javax.swing.JButton();
        saveSourceButton = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        // Read-only, so the shown source cannot be edited.
        jEditorPane.setEditable(false);
        jScrollPane.setViewportView(jEditorPane);

        java.awt.GridBagConstraints gridBagConstraints;

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // REMAINDER lets the scroll pane span the full row. Weight 1.0 in both directions gives it
        // all extra space when the panel grows.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        add(jScrollPane, gridBagConstraints);

        showSourceButton.setFont(getLabelFont());
        showSourceButton.setText(getBundle().getString("gui.button.showSource"));
        showSourceButton.setFocusPainted(false);
        // All three buttons use the same dimension for minimum and preferred size, so they stay
        // equally wide.
        showSourceButton.setMinimumSize(getButtonMaxDimension());
        showSourceButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // EAST anchor plus weightx 1.0 here, and WEST plus weightx 1.0 on the continue button at
        // column 3, split spare width between the outer columns, so the three buttons stay grouped
        // in the middle.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 5);
        add(showSourceButton, gridBagConstraints);

        saveSourceButton.setFont(getLabelFont());
        saveSourceButton.setText(getBundle().getString("gui.button.saveSource"));
        saveSourceButton.setFocusPainted(false);
        saveSourceButton.setMinimumSize(getButtonMaxDimension());
        saveSourceButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // No weight, so the save button keeps its preferred width between the other two.
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 5);
        add(saveSourceButton, gridBagConstraints);

        continueButton.setFont(getLabelFont());
        continueButton.setText(getBundle().getString("gui.button.continue"));
        continueButton.setFocusPainted(false);
        continueButton.setMinimumSize(getButtonMaxDimension());
        continueButton.setPreferredSize(getButtonMaxDimension());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 5);
        add(continueButton, gridBagConstraints);
    }

    /**
     * Ustawia zawartość widoku jako tekst
     * 
     * @param content
     */
    void setText(String content) {
        // Null or blank content does nothing and the old text stays. Otherwise the caret is moved
        // to 0, so the view starts at the top.
        if (StringUtils.isNotBlank(content)) {
            jEditorPane.setText(content);
            jEditorPane.setCaretPosition(0);
        }
    }

    /**
     * Ustawia typ zawartości, np. na XHTML, HTML etc.
     * 
     * @param contentType
     */
    void setContentType(String contentType) {
        // Blank values are ignored, keeping the editor's current content type.
        if (StringUtils.isNotBlank(contentType)) {
            jEditorPane.setContentType(contentType);
        }
    }

    /**
     * Dopina listener do przycisku
     * 
     * @param listener
     */
    void addShowSourceButtonActionListener(ActionListener listener) {
        // Listeners accumulate; calling this twice makes one click run both.
        showSourceButton.addActionListener(listener);
    }

    /**
     * Dopina listener do przycisku
     * 
     * @param listener
     */
    void addSaveSourceButtonActionListener(ActionListener listener) {
        saveSourceButton.addActionListener(listener);
    }

    /**
     * Dopina listener do przycisku
     * 
     * @param listener
     */
    void addContinueButtonActionListener(ActionListener listener) {
        continueButton.addActionListener(listener);
    }

    /**
     * Used during initComponents to label the buttons, so it must return the bundle set in the
     * constructor.
     */
    public ResourceBundle getBundle() {
        return bundle;
    }
}
