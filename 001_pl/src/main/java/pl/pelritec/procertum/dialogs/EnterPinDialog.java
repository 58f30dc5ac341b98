/*
 * Shows a modal dialog that wraps an EnterPinPanel, which collects a PIN for the given certificate
 * and token. Each constructor builds the panel, places it with layoutDialog, makes the panel's
 * default button respond to Enter, and adds one listener that disposes the dialog on approve or
 * cancel. Escape also closes the window. Callers add their own approve and cancel listeners and
 * read getPin once the modal setVisible call returns. main is a manual launcher using a test
 * certificate and a null TokenInfo.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Okienko do wprowadzenia PINu
 *
 */
public class EnterPinDialog extends JDialog {
    
    private static final long serialVersionUID = 8637768211769956227L;
    private static final Logger logger = LoggerFactory.getLogger(EnterPinDialog.class);
    
    private EnterPinPanel pinPanel = null;
    private JPanel contentPanel;

    /**
     * One listener is registered for both approve and cancel, so the dialog closes either way;
     * only listeners added by the caller can tell which button was pressed.
     */
    private ActionListener approveCancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            logger.debug("approveCancelActionListener: " + e);
            dispose();
        }
    };
    
    
    public EnterPinDialog(Dialog owner, X509Certificate certificate, TokenInfo tokenInfo) throws CertificateException, PKIException {
        // The shorter constructors pass 0 as pinEnterTimeout; how that value is read is up to
        // EnterPinPanel.
        this(owner, certificate, tokenInfo, 0);
    }
    public EnterPinDialog(Dialog owner, X509Certificate certificate, TokenInfo tokenInfo, int pinEnterTimeout) throws CertificateException, PKIException {
        super(owner, true);
        
        // The panel must exist before layoutDialog, which copies it into contentPanel; the casts
        // of contentPanel below depend on that assignment.
        pinPanel = new EnterPinPanel(certificate, tokenInfo, pinEnterTimeout);
        layoutDialog();

        // Makes Enter trigger the panel's default button.
        getRootPane().setDefaultButton(((EnterPinPanel) contentPanel).getDefaultButton());
        ((EnterPinPanel) contentPanel).addApproveActionListener(approveCancelListener);
        ((EnterPinPanel) contentPanel).addCancelActionListener(approveCancelListener);
        
        SwingUtilities.installHideWindowOnEscapeKeyAction(rootPane, this);
        // Packing before centering gives centerOnScreen the final size.
        pack();
        JFCUtils.centerOnScreen(this);
    }
    
    
    public EnterPinDialog(Frame owner, X509Certificate certificate, TokenInfo tokenInfo) throws CertificateException, PKIException {
        this(owner, certificate, tokenInfo, 0);
    }
    
    /**
     * Same steps as the Dialog-owner constructor, for a Frame owner.
     */
    public EnterPinDialog(Frame owner, X509Certificate certificate, TokenInfo tokenInfo, int pinEnterTimeout) throws CertificateException, PKIException {
        super(owner, true);
        
        pinPanel = new EnterPinPanel(certificate, tokenInfo, pinEnterTimeout);
        layoutDialog();

        getRootPane().setDefaultButton(((EnterPinPanel) contentPanel).getDefaultButton());
        ((EnterPinPanel) contentPanel).addApproveActionListener(approveCancelListener);
        ((EnterPinPanel) contentPanel).addCancelActionListener(approveCancelListener);
        
        SwingUtilities.installHideWindowOnEscapeKeyAction(rootPane, this);
        pack();
        JFCUtils.centerOnScreen(this);
    }
    
    private void layoutDialog() {
        contentPanel = pinPanel;
        
        // Closing the window through its frame disposes it, just as approve and cancel do.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // The title is read from the Messages bundle by key; a missing key throws
        // MissingResourceException during construction.
        setTitle(java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wprowadzanie kodu PIN"));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        pack();
                
        setResizable(false);
        
    }

    public static void main(String[] args) {        
        // Runs on the event dispatch thread; setVisible on the modal dialog blocks until it
        // closes, and only then does System.exit end the program.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                X509Certificate cert = CertificateUtils.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny.cer");
                TokenInfo tokenInfo = null;
                try {
                    EnterPinDialog dialog = new EnterPinDialog((Frame) null, cert, tokenInfo);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.setVisible(true);
                } catch (CertificateException ex) {
                    logger.error("", ex);
                } catch (PKIException ex) {
                    logger.error("", ex);
                }
                System.exit(0);
            }
        });
    }
    
    /**
     * Reads the PIN from the panel; call it after the dialog has closed.
     */
    public char[] getPin() {
        return ((EnterPinPanel) contentPanel).getPIN();
    }
    
    /**
     * Listeners added here run alongside the internal listener that disposes the dialog.
     */
    public void addApproveActionListener(ActionListener approveActionListener) {
        ((EnterPinPanel) contentPanel).addApproveActionListener(approveActionListener);
    }

    public void addCancelActionListener(ActionListener cancelActionListener) {
        ((EnterPinPanel) contentPanel).addCancelActionListener(cancelActionListener);
    }
    

}
