/*
 * Top-level window counterpart of SignatureDialog. It builds the same two-row layout, parses the
 * stream into a SignaturePanel and forwards setters and getters to it. Unlike the dialog it is not
 * modal, so the constructor returns and the caller keeps running while the frame is shown. Escape
 * and OK both fire a window-closing event, which disposes the frame.
 */
package pl.pelritec.procertum.dialogs;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class SignatureFrame extends JFrame {	
	private static final long serialVersionUID = -2033978331860368671L;
	
	/**
	 * Per-instance logger, used only for constructor failures.
	 */
	private final Logger logger = LoggerFactory.getLogger(SignatureFrame.class);
	
	static {
		// Gives log4j a default configuration file name unless one was already set.
		if (System.getProperty("log4j.configuration", null) == null) {
			System.setProperty("log4j.configuration", "log4j.properties");
		}
	}
	
	/** Panel wyświetlający informacje o podpisie */
	private SignaturePanel signaturePanel;
	
	private JButton okButton;
	private JPanel contentPanel;
	
	public SignatureFrame(InputStream input) {
	    // Creates contentPanel, which must exist before the signature panel is added to it.
	    initComponents();
	    
		try {
			signaturePanel = new SignaturePanel(input);
	        // If construction fails, the error is logged and IllegalArgumentException is thrown,
	        // so no frame is left with a null signaturePanel.
	        this.contentPanel.add(signaturePanel, BorderLayout.CENTER);
		} catch (IOException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		} catch (PKIException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		}
        
        // Escape fires a window-closing event, so window listeners see the close before the frame
        // is disposed.
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
        // Repacks with the signature panel present so the frame size covers it.
        pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();
		
		// Closing this frame releases only the frame, so the host application keeps running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");		
		setTitle(messages.getString("signedData"));		
		// Row 0 holds the content panel and takes all extra space; row 1 holds the OK button.
		getContentPane().setLayout(new GridBagLayout());

		// 450x500 keeps the frame usable before and after the signature panel is added.
		contentPanel.setMinimumSize(new Dimension(450, 500));
		contentPanel.setPreferredSize(new Dimension(450, 500));
		contentPanel.setLayout(new BorderLayout());
		
		GridBagConstraints signatureTreeConstraints = new GridBagConstraints();
		signatureTreeConstraints.fill = GridBagConstraints.BOTH;
		signatureTreeConstraints.weightx = 1.0;
		signatureTreeConstraints.weighty = 1.0;
		signatureTreeConstraints.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(contentPanel, signatureTreeConstraints);

		okButton.setText(messages.getString("OK"));
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onOkClicked(arg0);
			}
		});
		// The button shares column 0 with the content panel, whose weight widens the column; EAST
		// places the button at its right end.
		GridBagConstraints okButtonConstraints = new GridBagConstraints();
		okButtonConstraints.gridx = 0;
		okButtonConstraints.gridy = 1;
		okButtonConstraints.anchor = GridBagConstraints.EAST;
		okButtonConstraints.insets = new Insets(5, 10, 10, 10);

		getContentPane().add(okButton, okButtonConstraints);
		pack();
	}

	private void onOkClicked(ActionEvent arg0) {
		// Goes through the window-closing event so it behaves like closing the window.
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public void setVerifyIntegrityButtonVisible(boolean visible) {
		signaturePanel.setVerifyIntegrityButtonVisible(visible);
	}
	
	public void setSignedDocumentFileName(String name) {
		signaturePanel.setSignedDocumentFileName(name);
	}
	
	public boolean isSignAndCertInfoTextAreaVisible() {
		return signaturePanel.isSignAndCertInfoTextAreaVisible();
	}

	public void setSignAndCertInfoTextAreaVisible(
			boolean cmsSignAndCertInfoTextAreaVisible) {
		signaturePanel.setSignAndCertInfoTextAreaVisible(cmsSignAndCertInfoTextAreaVisible);
	}	

	/** Funkcja do testowania */
	public static void main(String[] args) {
       // Builds and shows the frame on the event dispatch thread, as Swing requires.
       EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
				try {
					UIManager.setLookAndFeel(
					    UIManager.getSystemLookAndFeelClassName());

					// Inserts the three providers at preference positions 2 to 4 before any
					// signature is parsed.
					Security.insertProviderAt(new CryptoAPIProvider(), 2);
					Security.insertProviderAt(new IAIK(), 3);
					Security.insertProviderAt(new XSecProvider(), 4);
					
					SignatureFrame d = new SignatureFrame(new FileInputStream("C:/Users/user/Desktop/A.txt.xadeS"));
					
					d.setVerifyIntegrityButtonVisible(true);					
					// Not modal, so run returns at once and the frame stays up on its own.
					d.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

          }
       });		
	}

	public void setSignedDocumentsDir(File signedDocumentsDir) {
		signaturePanel.setSignedDocumentsDir(signedDocumentsDir);
	}
}
