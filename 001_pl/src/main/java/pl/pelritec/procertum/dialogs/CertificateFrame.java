/*
 * Shows one certificate in a CertificatePanel inside a standalone frame, with an OK button below
 * it. The constructor builds the empty layout in initComponents, adds the panel, binds Escape and
 * packs once more. OK and Escape both close through a window-closing event. main opens the frame
 * for a test certificate file.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;


public class CertificateFrame extends JFrame {

	/**
	 * Fixed serialization id for this Serializable Swing class.
	 */
	private static final long serialVersionUID = 2462085822762476499L;
	
	/**
	 * Kept as a field, although nothing here reads it after the constructor adds it.
	 */
	private CertificatePanel certificatePanel;
	private JButton okButton;
	private JPanel contentPanel;

	public CertificateFrame(X509Certificate certificate) throws CertificateException {
		initComponents();

		// Must follow initComponents, because contentPanel is only created there.
		certificatePanel = new CertificatePanel(certificate);
		contentPanel.add(certificatePanel, BorderLayout.CENTER);

		// Escape fires a window-closing event and so disposes the frame like the close button.
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);

		pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();

		// Closing this frame disposes only the frame, like CertificateDialog, so the host
		// application keeps running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("Certyfikat"));
		getContentPane().setLayout(new GridBagLayout());

		// Minimum and preferred size of 400×450 set the packed frame's content area before any
		// certificate panel exists.
		contentPanel.setMinimumSize(new Dimension(400, 450));
		contentPanel.setPreferredSize(new Dimension(400, 450));

		contentPanel.setLayout(new BorderLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// The content panel fills all extra space in both directions; the OK button row at gridy 1
		// widens only horizontally and is anchored east.
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(contentPanel, gridBagConstraints);
		
		okButton.setText(messages.getString("OK"));
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleOk(e);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(okButton, gridBagConstraints);

		// This pack sizes the frame without the certificate; the constructor packs again after
		// adding it.
		pack();
	}

	private void handleOk(ActionEvent e) {
		// Goes through a window-closing event so the dispose-on-close operation applies.
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					 // The path is relative to the working directory; any failure is only printed.
					 X509Certificate certificate = CertificateUtils.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny_3.cer");
					 CertificateFrame frame = new CertificateFrame(certificate);
					 frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
