/*
 * Shows a panel that asks for a token PIN and shows the certificate, its issuer and the token's
 * label, serial and manufacturer beside the PIN field. The constructor builds the widgets, fills
 * the text fields from the certificate and the TokenInfo, and uses the token's PIN flags to set
 * the status line. For a qualified certificate it keeps the warning visible and, when the timeout
 * is positive, starts a background thread. That thread fills the progress bar and then disables
 * the PIN field and OK button. Pressing OK or Cancel stores the PIN (or null) and then forwards
 * the same event to every registered listener, so a listener can read getPIN() from inside its own
 * actionPerformed.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * 
 * Panel a pin-getting window that contains some hints to the user.
 * So it has a time progress bar, a description of what action does window perform
 * and a user choice descriptions that corresponds to an what choice means.
 *
 */
public class EnterPinPanel extends JPanel implements ActionListener
{

    private static final long serialVersionUID = 5537870954512523125L;
    private static final Logger logger = LoggerFactory.getLogger(EnterPinPanel.class);
    private final static ResourceBundle messages= ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * Holds the listeners from both addApproveActionListener and addCancelActionListener; it is
     * created in the constructor after initComponents.
     */
    private ConcurrentLinkedQueue<ActionListener> actionListeners;
    /**
     * Set by actionPerformed: the password field's characters after OK, null after Cancel; null
     * until a button is pressed.
     */
    private char[] pin;
    /**
     * Receives the constructor's timeout unchanged; the timer thread treats it as milliseconds,
     * since it sleeps step milliseconds per pass.
     */
    private long timeoutMillis;
    /**
     * True only for a qualified certificate with a positive timeout; startTimer does nothing while
     * it is false.
     */
    private boolean hasTimer = false;

    /**
     * Gives Tab and Shift+Tab a fixed cycle through the PIN field, the buttons, the warning text
     * and the read-only info fields, wrapping at both ends.
     */
    protected class PinPanelFocusTraversalPolicy extends LayoutFocusTraversalPolicy
    {

        private static final long serialVersionUID = 1482450057945971462L;
        /**
         * The initializer reads the component fields when the policy is constructed, so the policy
         * must be created only after initComponents has assigned them; otherwise the list would
         * hold nulls.
         */
        private ArrayList<Component> components = new ArrayList<Component>() {{
            add(pinField);
            add(okButton);
            add(cancelButton);
            add(warningText);
            add(certificateNameField);
            add(issuerField);
            add(tokenLabelField);
            add(serialField);
            add(manufacturerField);
        }};

        @Override
        public Component getFirstComponent(Container componentIn)
        {
            return components.get(0);
        }

        @Override
        public Component getLastComponent(Container componentIn)
        {
            return components.get(components.size() - 1);
        }

        @Override
        public Component getComponentBefore(Container componentIn, Component componentInComponent)
        {
            int index = components.indexOf(componentInComponent);
            // Shift+Tab from the PIN field, the first entry, wraps round to the manufacturer
            // field, the last entry.
            if (index == 0) return components.get(components.size() - 1);

            return components.get(index - 1);
        }

        @Override
        public Component getComponentAfter(Container componentIn, Component componentInComponent)
        {
            int index = components.indexOf(componentInComponent);
            // Tab from the last entry wraps to the PIN field; a component not in the list gives
            // index -1, so focus moves to the PIN field.
            if (index == components.size() - 1) return components.get(0);

            return components.get(index + 1);
        }

    }

    /** Creates new form EnterPinPanel
     * @param timeout */
    public EnterPinPanel(X509Certificate cert, TokenInfo tokenInfo, int timeout) throws CertificateException, PKIException
    {
        // The widgets are built before the null check, so a null certificate still constructs the
        // components before the exception is thrown.
        initComponents();
        if(cert==null)
            throw new IllegalArgumentException("cert is null");

        this.actionListeners = new ConcurrentLinkedQueue<ActionListener>();
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // setCertificateFN trims its argument, so the friendly name returned here must not be
        // null.
        setCertificateFN(CertificateInfoUtil.getSubjectFriendlyName(cert));
        // A failed issuer lookup is logged inside setCertificateIssuer and not rethrown, so the
        // issuer field then keeps its placeholder text from the bundle.
        setCertificateIssuer(cert);

        if(tokenInfo != null)
        {
            setTokenLabel(tokenInfo.getLabel());
            setTokenSerial(tokenInfo.getSerialNumber());
            setTokenManufacturer(tokenInfo.getManufacturerID());
            setPinStatus(tokenInfo);

        }
        else
        {
            setTokenLabel(null);
            setTokenSerial(null);
            setTokenManufacturer(null);
            setPinStatus(tokenInfo);
        }

        // For a certificate that is not qualified, both the warning and the timer are hidden, and
        // hasTimer stays false.
        if (!CertificateUsage.isQualified(cert))
        {
            timePanel.setVisible(false);
            warningPanel.setVisible(false);
        }
        else
        {
            // The bar's range is 0..timeout, so startTimer computes a step of timeout / timeout =
            // 1 ms. For example, timeout 30000 gives max 30000, and the bar moves about one unit
            // per millisecond for 30 seconds.
            timeoutMillis = timeout;
            hasTimer = (timeout > 0);
            // With a timeout of 0 or less, the time panel is hidden, but the warning panel stays
            // visible for a qualified certificate.
            timePanel.setVisible(hasTimer);
            this.timeProgressBar.setMinimum(0);
            this.timeProgressBar.setMaximum((int)( timeout ));
            startTimer();
        }

    }


    /**
     * Lays the panel out in three stacked rows: warning (row 0), time (row 1) and access (row 2).
     * Inside accessPanel, the status line is in row 1, the PIN label and field are in row 2, and
     * OK/Cancel are in row 3. In tokenInfoPanel, rows 0 to 4 hold certificate, issuer, token
     * label, serial and manufacturer. The texts set here are placeholders until the constructor's
     * setters overwrite them.
     */
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        warningPanel = new JPanel();
        warningIconLabel = new JLabel();
        warningText = new JTextArea();
        timePanel = new JPanel();
        timeLabel = new JLabel();
        timeProgressBar = new JProgressBar();
        accessPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();
        pinStatusLabel = new JLabel();
        tokenInfoPanel = new JPanel();
        manufacturerLabel = new JLabel();
        manufacturerField = new JTextField();
        serialLabel = new JLabel();
        serialField = new JTextField();
        tokenLabelField = new JTextField();
        tokenLabelCaption = new JLabel();
        certificateLabel = new JLabel();
        certificateNameField = new JTextField();
        issuerLabel = new JLabel();
        issuerField = new JTextField();
        pinLabel = new JLabel();
        pinField = new JPasswordField();

        // Must come after every field above has been assigned, because the policy's list reads
        // them as it is created.
        setFocusTraversalPolicy(new PinPanelFocusTraversalPolicy());
        setFocusTraversalPolicyProvider(true);
        setLayout(new GridBagLayout());

        final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        warningPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("Ostrze\u017cenie")));
        warningPanel.setLayout(new GridBagLayout());

        warningIconLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 15, 10);
        warningPanel.add(warningIconLabel, gridBagConstraints);

        warningText.setEditable(false);
        warningText.setBackground(new Color(240, 240, 240));
        warningText.setColumns(20);
        warningText.setFont(UIManager.getFont("TextField.font"));
        warningText.setLineWrap(true);
        warningText.setText(messages.getString("pinQualifiedWarning"));
        warningText.setWrapStyleWord(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 15, 10);
        warningPanel.add(warningText, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(warningPanel, gridBagConstraints);

        timePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        timePanel.setLayout(new GridBagLayout());

        timeLabel.setFont(timeLabel.getFont());
        timeLabel.setLabelFor(timeProgressBar);
        timeLabel.setText(messages.getString("Czas pozosta\u0142y na wprowadzenie kodu PIN"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        timePanel.add(timeLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        timePanel.add(timeProgressBar, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 10, 0, 10);
        add(timePanel, gridBagConstraints);

        accessPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("Dost\u0119p do obiektu prywatnego")));
        accessPanel.setLayout(new GridBagLayout());

        cancelButton.setText(messages.getString("Anuluj"));
        cancelButton.setMaximumSize(new Dimension(100, 23));
        cancelButton.setMinimumSize(new Dimension(75, 23));
        cancelButton.setPreferredSize(new Dimension(75, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(10, 5, 15, 15);
        accessPanel.add(cancelButton, gridBagConstraints);

        okButton.setText(messages.getString("OK"));
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setPreferredSize(new Dimension(75, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(10, 15, 15, 5);
        accessPanel.add(okButton, gridBagConstraints);

        // Adds bold to whatever style the label's current font already has, instead of replacing
        // that style.
        pinStatusLabel.setFont(pinStatusLabel.getFont().deriveFont(pinStatusLabel.getFont().getStyle() | Font.BOLD));
        pinStatusLabel.setForeground(java.awt.Color.red);
        pinStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pinStatusLabel.setText(messages.getString("Status PINu"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 15, 0, 15);
        accessPanel.add(pinStatusLabel, gridBagConstraints);

        tokenInfoPanel.setLayout(new GridBagLayout());

        manufacturerLabel.setFont(manufacturerLabel.getFont());
        manufacturerLabel.setLabelFor(manufacturerField);
        manufacturerLabel.setText(messages.getString("Producent:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        tokenInfoPanel.add(manufacturerLabel, gridBagConstraints);

        // Each info field is read-only and borderless, so it looks like a label but still allows
        // text selection and a tooltip for long values.
        manufacturerField.setEditable(false);
        manufacturerField.setColumns(45);
        manufacturerField.setFont(manufacturerField.getFont());
        manufacturerField.setText(messages.getString("producent karty"));
        manufacturerField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        tokenInfoPanel.add(manufacturerField, gridBagConstraints);

        serialLabel.setFont(serialLabel.getFont());
        serialLabel.setLabelFor(serialField);
        serialLabel.setText(messages.getString("Nr karty:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        tokenInfoPanel.add(serialLabel, gridBagConstraints);

        serialField.setEditable(false);
        serialField.setColumns(45);
        serialField.setFont(serialField.getFont());
        serialField.setText(messages.getString("nr karty"));
        serialField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        tokenInfoPanel.add(serialField, gridBagConstraints);

        tokenLabelField.setEditable(false);
        tokenLabelField.setColumns(45);
        tokenLabelField.setFont(tokenLabelField.getFont());
        tokenLabelField.setText(messages.getString("etykieta karty"));
        tokenLabelField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        tokenInfoPanel.add(tokenLabelField, gridBagConstraints);

        tokenLabelCaption.setFont(tokenLabelCaption.getFont());
        tokenLabelCaption.setLabelFor(tokenLabelField);
        tokenLabelCaption.setText(messages.getString("Karta:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        tokenInfoPanel.add(tokenLabelCaption, gridBagConstraints);

        certificateLabel.setFont(certificateLabel.getFont());
        certificateLabel.setLabelFor(certificateNameField);
        certificateLabel.setText(messages.getString("Certyfikat:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        tokenInfoPanel.add(certificateLabel, gridBagConstraints);

        certificateNameField.setEditable(false);
        certificateNameField.setColumns(45);
        certificateNameField.setFont(certificateNameField.getFont());
        certificateNameField.setText(messages.getString("Przyjazna nazwa certyfikatu"));
        certificateNameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        tokenInfoPanel.add(certificateNameField, gridBagConstraints);

        issuerLabel.setFont(issuerLabel.getFont());
        issuerLabel.setLabelFor(issuerField);
        issuerLabel.setText(messages.getString("Wystawca:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        tokenInfoPanel.add(issuerLabel, gridBagConstraints);

        issuerField.setEditable(false);
        issuerField.setColumns(45);
        issuerField.setFont(issuerField.getFont());
        issuerField.setText(messages.getString("Wystawca certyfikatu"));
        issuerField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        tokenInfoPanel.add(issuerField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 15, 0, 15);
        accessPanel.add(tokenInfoPanel, gridBagConstraints);

        pinLabel.setFont(pinLabel.getFont());
        pinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        pinLabel.setLabelFor(pinField);
        pinLabel.setText(messages.getString("Podaj PIN:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(15, 15, 10, 5);
        accessPanel.add(pinLabel, gridBagConstraints);


        gridBagConstraints = new java.awt.GridBagConstraints();
        // ipadx widens the password field by 60 pixels beyond its preferred width, because no
        // column count is set for it.
        gridBagConstraints.ipadx = 60;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(15, 5, 10, 15);
        accessPanel.add(pinField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 10, 10, 10);
        add(accessPanel, gridBagConstraints);

    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        logger.debug("Ustawiam wartosc pinu");
        // Any source other than OK, including Cancel, clears the PIN to null, so listeners tell
        // the two buttons apart by getPIN() or by the event source.
        if(e.getSource() == okButton)
            pin = pinField.getPassword();
        else
            pin=null;
        // Listeners receive the original event after pin is set, so reading getPIN() inside them
        // already returns the new value.
        for(ActionListener al: actionListeners)
            al.actionPerformed(e);
    }

    /**
     * Sets the name of the certificate.
     * @param n
     */
    public void setCertificateFN(String n)
    {
        // Text and tooltip both use the trimmed name; moving the caret to 0 shows the start of a
        // name longer than the 45 columns.
        certificateNameField.setText(n.trim());
        certificateNameField.setToolTipText(n.trim());
        certificateNameField.setCaretPosition(0);
    }

    /**
     * Sets the name of issuer of that certificate.
     * @param x509
     */
    public void setCertificateIssuer(X509Certificate x509)
    {
        try
        {
            // The issuer certificate is looked up in the certificate stores. When it is not found,
            // the field is cleared instead of keeping its placeholder.
            X509Certificate is= UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(x509);
            if(is!=null)
            {
                issuerField.setText(CertificateInfoUtil.getSubjectFriendlyName(is));
                issuerField.setToolTipText(CertificateInfoUtil.getSubjectFriendlyName(is));
                issuerField.setCaretPosition(0);
            }
            else
            {
                issuerField.setText("");
                issuerField.setToolTipText(null);
            }
        }
        catch (Exception e)
        {
            // Any exception during lookup is swallowed here, so the constructor continues and the
            // issuer field keeps its earlier text.
            logger.error("Błąd podczas wyszukiwania certyfikatu wystawcy w magazynach", e);
        }
    }
    /**
     * Sets card lable.
     * @param n
     */
    public void setTokenLabel(String n)
    {
        // A null label hides the field and its caption instead of showing an empty row; a non-null
        // label is trimmed before it is shown.
        if(n != null)
        {
            tokenLabelField.setVisible(true);
            tokenLabelCaption.setVisible(true);
            tokenLabelField.setText(n.trim());
            tokenLabelField.setToolTipText(n.trim());
            tokenLabelField.setCaretPosition(0);
        }
        else
        {
            tokenLabelField.setVisible(false);
            tokenLabelCaption.setVisible(false);
        }
    }

    public void setTokenSerial(String n)
    {
        // Same null handling as setTokenLabel: a null serial hides the row, and otherwise the
        // trimmed serial is shown with the caret at the start.
        if(n != null)
        {
            serialField.setVisible(true);
            serialLabel.setVisible(true);
            serialField.setText(n.trim());
            serialField.setToolTipText(n.trim());
            serialField.setCaretPosition(0);
        }
        else
        {
            serialField.setVisible(false);
            serialLabel.setVisible(false);
        }
    }

    private void setTokenManufacturer(String n)
    {
        // Same null handling as setTokenLabel, for the manufacturer row.
        if(n != null)
        {
            manufacturerField.setVisible(true);
            manufacturerLabel.setVisible(true);
            manufacturerField.setText(n.trim());
            manufacturerField.setToolTipText(n.trim());
            manufacturerField.setCaretPosition(0);
        }
        else
        {
            manufacturerField.setVisible(false);
            manufacturerLabel.setVisible(false);
        }
    }


    public void setPinStatus(TokenInfo ti)
    {
        // Checks the flags from most to least severe, so only the first that holds sets the
        // message. A locked PIN also disables OK and the PIN field. Final-try and count-low only
        // change the text. With no flag set, or a null TokenInfo, the status label is hidden.
        if(ti != null)
            if(ti.isUserPinLocked())
            {
                this.pinStatusLabel.setText(messages.getString("PIN zablokowany."));
                this.okButton.setEnabled(false);
                this.pinField.setEnabled(false);
            } else
                if(ti.isUserPinFinalTry())
                    this.pinStatusLabel.setText(messages.getString("Pozostała jedna próba wprowadzenia kodu PIN. Nieprawidłowy kod zablokuje kartę."));
                else
                    if(ti.isUserPinCountLow())
                        this.pinStatusLabel.setText(messages.getString("Co najmniej raz wprowadzono nieprawidłowy PIN."));
                    else
                        this.pinStatusLabel.setVisible(false);
        else
            this.pinStatusLabel.setVisible(false);

    }

    private void startTimer()
    {
        // Runs the countdown on its own thread so the constructor returns at once; the thread is
        // started once per panel, from the constructor.
        if(hasTimer)
        {
            Thread t =new Thread("TimerForQualifiedCert")
            {

                @Override
                public void run()
                {
                    int min = EnterPinPanel.this.timeProgressBar.getMinimum();
                    int max = EnterPinPanel.this.timeProgressBar.getMaximum();
                    // Integer division of the timeout by the bar range; with the range set to
                    // 0..timeout in the constructor, this gives 1.
                    long step = (timeoutMillis / (max - min) );

                    // Each pass shows the time elapsed since start, so the bar ends full when the
                    // timeout has passed.
                    final long start = System.currentTimeMillis();
                    // The value i is derived from wall-clock time, not from counting passes, so
                    // sleeps that overrun do not slow the bar. The loop ends once the elapsed time
                    // exceeds max * step milliseconds.
                    for(int i = min; i<=max; i = min + (int)((System.currentTimeMillis() - start) / step))
                    {
                        EnterPinPanel.this.timeProgressBar.setValue(i);
                        try
                        {
                            Thread.sleep(step);
                        }
                        catch (InterruptedException ex)
                        {
                            // An interrupt is only logged and the loop continues, so interrupting
                            // the thread does not stop the countdown.
                            logger.error("",ex);
                        }

                    }
                    // When the time runs out, the PIN can no longer be entered or approved, but
                    // Cancel stays enabled.
                    pinField.setEnabled(false);
                    okButton.setEnabled(false);
                }
            };
            t.start();
        }
    }
    /**
     * Returns the array stored by actionPerformed, or null before any button press or after
     * Cancel.
     */
    public char[] getPIN()
    {
        return pin;
    }
    /**
     * Registers into the same queue as addCancelActionListener, so the listener is called for both
     * OK and Cancel.
     */
    public void addApproveActionListener(ActionListener al)
    {
        actionListeners.add(al);
    }
    public void addCancelActionListener(ActionListener al)
    {
        actionListeners.add(al);
    }
    /**
     * Returned so the enclosing dialog can make OK its default button for the Enter key.
     */
    public JButton getDefaultButton()
    {
        return okButton;
    }


    private JButton cancelButton;
    private JButton okButton;
    private JPasswordField pinField;
    private JLabel issuerLabel;
    private JTextField certificateNameField;
    private JLabel tokenLabelCaption;
    private JTextField tokenLabelField;
    private JTextField serialField;
    private JLabel serialLabel;
    private JTextField issuerField;
    private JLabel certificateLabel;
    private JLabel pinLabel;
    private JPanel accessPanel;
    private JLabel pinStatusLabel;
    private JLabel manufacturerLabel;
    private JTextField manufacturerField;
    private JLabel timeLabel;
    private JProgressBar timeProgressBar;
    private JPanel timePanel;
    private JPanel tokenInfoPanel;
    private JPanel warningPanel;
    private JLabel warningIconLabel;
    private JTextArea warningText;

}
