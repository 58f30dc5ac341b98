/*
 * Shows one certificate in a CertificatePanel inside a dialog, with an OK button underneath. Each
 * constructor first runs initComponents to build the empty layout, then adds the panel, binds
 * Escape to a window-closing event and packs again. OK and Escape both close through that event,
 * so the dispose-on-close setting applies. main opens the dialog for a test certificate file.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;


public class CertificateDialog extends JDialog {

	private JButton okButton;
	private JPanel contentPanel;

	public CertificateDialog(X509Certificate certificate) throws CertificateException {
		// The (Frame) cast picks the Frame constructor from the Frame and Dialog overloads, giving
		// a dialog with no owner.
		this((Frame) null, certificate);
	}
	
	public CertificateDialog(final Frame parent, X509Certificate certificate) throws CertificateException {
		super(parent);
		initComponents();

		// Must come after initComponents, because contentPanel is created there.
		CertificatePanel certView = new CertificatePanel(certificate);
		contentPanel.add(certView, BorderLayout.CENTER);

		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);

		pack();
	}

	public CertificateDialog(final Dialog parent, X509Certificate certificate) throws CertificateException {
		super(parent);
		initComponents();

		CertificatePanel certView = new CertificatePanel(certificate);
		contentPanel.add(certView, BorderLayout.CENTER);

		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);

		pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		okButton = new JButton();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		ResourceBundle res = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(res.getString("Certyfikat"));
		getContentPane().setLayout(new GridBagLayout());

		// Fixes the content area at 400×450 so the packed dialog has room for the certificate
		// panel.
		contentPanel.setMinimumSize(new Dimension(400, 450));
		contentPanel.setPreferredSize(new Dimension(400, 450));

		contentPanel.setLayout(new BorderLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// The content panel has weight 1.0 in both directions and takes all extra space, while the
		// button row at gridy 1 only widens and keeps the button at the east edge.
		gbc.fill = java.awt.GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(contentPanel, gbc);
		
		okButton.setText(res.getString("OK"));
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				handleOk(e);
			}
		});

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(okButton, gbc);

		// Packs before the certificate panel exists; the constructors pack again once it has been
		// added.
		pack();
	}

	private void handleOk(ActionEvent e) {
		// Goes through a window-closing event rather than dispose(), so OK behaves like the close
		// button.
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					 // The file path is relative to the working directory; any failure is only
					 // printed.
					 X509Certificate certificate = CertificateUtils.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny_3.cer");
					 CertificateDialog dialog = new CertificateDialog(certificate);
					 dialog.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
