/*
 * Modal dialog that shows one signature, read from a stream, in a SignaturePanel above an OK
 * button. Each constructor builds the empty layout first, then parses the input into the panel and
 * packs. The public setters and getters only forward to that panel. Parsing failures surface as
 * IllegalArgumentException, so a constructed dialog always has a panel. OK and Escape both end in
 * closing and disposing the window.
 */
package pl.pelritec.procertum.dialogs;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class SignatureDialog extends JDialog {

	private static final Logger logger = LoggerFactory.getLogger(SignatureDialog.class);
	
	static {
		if (System.getProperty("log4j.configuration", null) == null) {
			System.setProperty("log4j.configuration", "log4j.properties");
		}
	}
	
	/** Panel wyświetlający informacje o podpisie */
	private SignaturePanel signaturePanel;
	
	/**
	 * Created by initComponents before any constructor code that uses them.
	 */
	private JButton okButton;
	private JPanel contentPanel;

	/**
	 * Ownerless variants pass null as the Frame; the cast picks the Frame overload over the Dialog
	 * one.
	 */
	public SignatureDialog(InputStream input) {
		this((Frame)null, input, -1);
	}
	
	@Deprecated
	public SignatureDialog(InputStream input, int editors) {
		this((Frame)null, input, editors);
	}
	
	public SignatureDialog(Frame owner, InputStream input) {
		this(owner, input, -1);
	}
	
	@Deprecated
	public SignatureDialog(Frame owner, InputStream input, int editors) {
		// Modal: setVisible(true) blocks the caller until the dialog is closed.
		super(owner, true);
		// Must run first, because the panel is added to contentPanel, which initComponents
		// creates.
		initComponents();
		
		try {
			// If reading or parsing the signature fails, the error is logged and rethrown
			// as IllegalArgumentException.
			signaturePanel = new SignaturePanel(input);
	        contentPanel.add(signaturePanel);
		} catch (IOException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		} catch (PKIException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		}
        
        // Escape disposes this dialog directly; the Dialog-owner constructor instead fires a
        // window-closing event.
        SwingUtilities.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        // Packs again now that the panel is in place, so the size fits its content.
        pack();
	}

	public SignatureDialog(Dialog owner, InputStream input) {
		this(owner, input, -1);
	}
	
	@Deprecated
	public SignatureDialog(Dialog owner, InputStream input, int editors) {
		super(owner, true);
		initComponents();
		
		try {
			signaturePanel = new SignaturePanel(input);
	        contentPanel.add(signaturePanel);
		} catch (IOException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		} catch (PKIException e) {
			logger.error("", e);
			throw new IllegalArgumentException(e);
		}
        
        // Escape goes through a window-closing event, so window listeners run before
        // DISPOSE_ON_CLOSE disposes the dialog.
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
        pack();
	}
	
	public void setVerifyIntegrityButtonVisible(boolean visible) {
		signaturePanel.setVerifyIntegrityButtonVisible(visible);
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("signedData"));
		// Two rows in one column: the content panel in row 0 takes all extra space, and the OK
		// button in row 1 sits at the right.
		getContentPane().setLayout(new GridBagLayout());

		// The 450x500 minimum and preferred size keep the panel usable even when the signature
		// panel has no data to show.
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
		GridBagConstraints okButtonConstraints = new GridBagConstraints();
		okButtonConstraints.gridx = 0;
		okButtonConstraints.gridy = 1;
		okButtonConstraints.anchor = GridBagConstraints.EAST;
		okButtonConstraints.insets = new Insets(5, 10, 10, 10);
		okButtonConstraints.weightx = 1.0;
		getContentPane().add(okButton, okButtonConstraints);
		
		pack();
	}

	private void onOkClicked(ActionEvent arg0) {
		// Closes through a window-closing event rather than dispose, so closing listeners run the
		// same as when the window is closed.
		SwingUtilities.fireWindowClosingEvent(this);
	}
	
	public void setSignedDocumentFileName(String name) {
		signaturePanel.setSignedDocumentFileName(name);
	}
	
	/** Funkcja do testowania */
	public static void main(String ...args) {
		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// Puts the three providers at preference positions 2 to 4, ahead of those that follow.
			Security.insertProviderAt(new CryptoAPIProvider(), 2);
			Security.insertProviderAt(new IAIK(), 3);
			Security.insertProviderAt(new XSecProvider(), 4);
				
			SignatureDialog d = new SignatureDialog(new FileInputStream("src/test/java/pl/pelritec/procertum/unixades/test/data/GetContentTest/1/build.xml.xades"));
			d.setLocationRelativeTo(null);
			// Blocks until the modal dialog closes, after which the finally block exits the JVM.
			d.setVisible(true);
			
		    
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			System.exit(0);
		}			
	}

	public void setSignedDocument(byte[] document) {
		signaturePanel.setSignedDocument(document);		
	}

	public boolean isSignAndCertInfoTextAreaVisible() {
		return signaturePanel.isSignAndCertInfoTextAreaVisible();
	}

	public void setSignAndCertInfoTextAreaVisible(
			boolean cmsSignAndCertInfoTextAreaVisible) {
		signaturePanel.setSignAndCertInfoTextAreaVisible(cmsSignAndCertInfoTextAreaVisible);
	}

	public void setSignedDocumentsDir(File signedDocumentsDir) {
		signaturePanel.setSignedDocumentsDir(signedDocumentsDir);
	}

	public void setSignatureTypePades() {
		signaturePanel.setSigTypePades();
	}
}
