/*
 * Swing dialog that lets a user pick one certificate from a CertificateSelectionPanel, which it
 * creates, fills and mostly delegates to. Each constructor first calls initLayout to build the
 * panel. It then loads certificates from a named store through UniCertificateStoreManagerFactory,
 * or takes a given collection of entries. Next it registers itself on the panel's OK and Cancel
 * buttons, passes on an optional refresh listener, and packs and centers the window. Pressing OK
 * or Cancel only hides the dialog, so a caller blocked on a modal setVisible(true) resumes and
 * reads the choice through getCertificate or getCertificateEntry.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

public class CertificateSelectionDialog extends JDialog implements ActionListener {

	/**
	 * Shared by all instances and loaded once with the default locale; it supplies the window
	 * title.
	 */
	private final static ResourceBundle rb = java.util.ResourceBundle
			.getBundle("pl/pelritec/procertum/dialogs/Messages");



	private final Logger logger = LoggerFactory.getLogger(CertificateSelectionDialog.class);
	/**
	 * Created in initLayout; every other method reaches through it, so initLayout must run before
	 * anything touches the panel.
	 */
	private CertificateSelectionPanel selectionPanel;








	/**
	 * Same as the four-argument form with no refresh listener.
	 */
	public CertificateSelectionDialog(java.awt.Frame parent, boolean modal, String windowsStore) {
		this(parent, modal, windowsStore, null);
	}

	public CertificateSelectionDialog(java.awt.Frame parent, boolean modal, String windowsStore, RefreshCertificatesListener refreshCertificatesListener) {
		super(parent, modal);
		initLayout();

		// A PKIException from the store is logged and swallowed, so the dialog still opens with no
		// certificates; a null result likewise leaves the panel unfilled.
		try {
			Collection wCertList = UniCertificateStoreManagerFactory.getInstance().getCertificates(windowsStore);
			if (wCertList != null) {
				// CertificateUtils.convert turns the raw store collection into the entry
				// collection the panel takes.
				selectionPanel.setCertificates(CertificateUtils.convert(wCertList));
			}
		} catch (PKIException e) {
			logger.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + windowsStore, e);
		}

		// The dialog listens to its own buttons so that OK and Cancel hide it; see
		// actionPerformed.
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(refreshCertificatesListener);

		// Escape hides the window through a key action on the root pane.
		SwingUtilities.installHideWindowOnEscapeKeyAction(this.rootPane, this);

		// Packed again because loading changed the panel's content and preferred size since
		// initLayout; centering then uses the final size.
		this.pack();
		JFCUtils.centerOnScreen(this);
	}

	public CertificateSelectionDialog(java.awt.Frame parent, boolean modal, Collection<CertificateEntry> certificateEntityList) {
		this(parent, modal, certificateEntityList, null);
	}

	/**
	 * The entries go to the panel as given, with no store access and no error handling.
	 */
	public CertificateSelectionDialog(java.awt.Frame parent, boolean modal, Collection<CertificateEntry> certificateEntityList, RefreshCertificatesListener refreshCertificatesListener) {
		super(parent, modal);
		initLayout();

		selectionPanel.setCertificates(certificateEntityList);
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(refreshCertificatesListener);

		SwingUtilities.installHideWindowOnEscapeKeyAction(this.rootPane, this);

		this.pack();
		JFCUtils.centerOnScreen(this);
	}




	public CertificateSelectionDialog(java.awt.Dialog parent, boolean modal, String windowsStore) {
		this(parent, modal, windowsStore, null);
	}

	public CertificateSelectionDialog(java.awt.Dialog parent, boolean modal, String windowsStore, RefreshCertificatesListener refreshCertificatesListener) {
		super(parent, modal);
		initLayout();

		try {
			Collection wCertList = UniCertificateStoreManagerFactory.getInstance().getCertificates(windowsStore);
			if (wCertList != null) {
				selectionPanel.setCertificates(CertificateUtils.convert(wCertList));
			}
		} catch (PKIException e) {
			logger.error("Błąd podczas wczytywania certyfikatów z magazynu windows: " + windowsStore, e);
		}

		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(refreshCertificatesListener);

		this.pack();
		JFCUtils.centerOnScreen(this);
	}

	public CertificateSelectionDialog(java.awt.Dialog parent, boolean modal, Collection<CertificateEntry> certificateEntityList) {
		this(parent, modal, certificateEntityList, null);
	}

	public CertificateSelectionDialog(java.awt.Dialog parent, boolean modal, Collection<CertificateEntry> certificateEntityList, RefreshCertificatesListener refreshCertificatesListener) {
		super(parent, modal);
		initLayout();

		selectionPanel.setCertificates(certificateEntityList);
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(refreshCertificatesListener);
		this.pack();
		JFCUtils.centerOnScreen(this);
	}




	/**
	 * Zwraca wybrany certyfikat
	 *
	 * @return certyfikat X509 lub null
	 *         jeszcze nic nie zostanie wybrane
	 */
	public X509Certificate getCertificate() {
		// Unwraps the X509Certificate held by the panel's selected entry.
		CertificateEntry ce = selectionPanel.getCertificateEntry();
		if (ce != null) {
			return ce.getCertificate();
		}
		return null;
	}
	/**
	 * Returns the whole entry rather than only its certificate; null under the same condition as
	 * getCertificate.
	 */
	public CertificateEntry getCertificateEntry() {
		return selectionPanel.getCertificateEntry();
	}

	/**
	 * Reacts only to the "OK" and "CANCEL" commands; other commands leave the window open. The
	 * dialog is hidden, not disposed, so the selection can still be read afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("OK") || e.getActionCommand().equals("CANCEL")) {
			this.setVisible(false);
		}
	}

	/**
	 * These listeners are added to the same buttons the dialog already listens to, so they run in
	 * addition to the hiding.
	 */
	public void addOkButtonActionListener(ActionListener listener) {
		selectionPanel.addOkButtonActionListener(listener);
	}

	public void addCancelButtonActionListener(ActionListener listener) {
		selectionPanel.addCancelButtonActionListener(listener);
	}

	public void addRefreshButtonActionListener(ActionListener listener) {
		selectionPanel.addRefreshButtonActionListener(listener);
	}




	/**
	 * Creates the panel, so it must be the first call in each constructor. The window's close
	 * button disposes the dialog, while OK and Cancel only hide it. The panel gets a minimum size
	 * of 500 by 150 pixels, and the first pack sizes the still-empty window.
	 */
	private void initLayout() {
		selectionPanel = new CertificateSelectionPanel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(rb.getString("Wybierz certyfikat"));

		selectionPanel.setMinimumSize(new Dimension(500, 150));
		getContentPane().add(selectionPanel, java.awt.BorderLayout.CENTER);
		pack();
	}

	/**
	 * Opens the dialog on the event dispatch thread with certificates from the "OTHER" store. The
	 * search panel is shown, and the expired-certificate filter is off but changeable. Closing
	 * through the window's close button exits the JVM. Any exception is only printed.
	 */
	public static void main(final String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Collection wCertList = UniCertificateStoreManagerFactory.getInstance().getCertificates("OTHER");
					CertificateSelectionDialog d = new CertificateSelectionDialog((java.awt.Frame) null, true, CertificateUtils.convert(wCertList));
					d.setFindCertificatesPanelVisible(true);

					d.addWindowListener(new java.awt.event.WindowAdapter() {
						public void windowClosing(java.awt.event.WindowEvent e) {
							System.exit(0);
						}
					});
					d.setFilterExpiredCertificatesSelected(false);
					d.setFilterExpiredCertificatesChangable(true);

					d.pack();

					d.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This and the following filter and visibility accessors forward to the panel unchanged; how
	 * each flag affects the list is decided there.
	 */
	public void setFilterQualifiedCertificatesSelected(boolean filterQualifiedCertificates) {
		selectionPanel.setFilterQualifiedCertificatesSelected(filterQualifiedCertificates);
	}

	public void setFilterExpiredCertificatesSelected(boolean filterExpiredCertificates) {
		selectionPanel.setFilterExpiredCertificatesSelected(filterExpiredCertificates);
	}

	public void setFilterExpiredCertificatesChangable(boolean filterExpiredCertificatesChangable) {
		selectionPanel.setFilterExpiredCertificatesChangable(filterExpiredCertificatesChangable);
	}

	public boolean isFilterQualifiedCertificatesSelected() {
		return selectionPanel.isFilterQualifiedCertificatesSelected();
	}

	public void setFilterQualifiedCertificatesChangable(boolean filterQualifiedCertificatesChangable) {
		selectionPanel.setFilterQualifiedCertificatesChangable(filterQualifiedCertificatesChangable);
	}

	public boolean isShowFilterQualifiedCertificatesCheckBox() {
		return selectionPanel.isShowFilterQualifiedCertificatesCheckBox();
	}

	public void setShowFilterQualifiedCertificatesButton(boolean showFilterQualifiedCheckBox) {
		selectionPanel.setShowFilterQualifiedCertificatesButton(showFilterQualifiedCheckBox);

	}

	public void setFindCertificatesPanelVisible(boolean findCertificatesPanelVisible) {
		selectionPanel.setFindCertificatesPanelVisible(findCertificatesPanelVisible);
	}

	public boolean isFindCertificatesPanelVisible() {
		return selectionPanel.isFindCertificatesPanelVisible();
	}

	public void setFilterCertificatesBySignPurpose(boolean filterCertificatesBySignPurpose) {
		selectionPanel.setFilterCertificatesBySignPurpose(filterCertificatesBySignPurpose);
	}

	public boolean isFilterCertificatesBySignPurpose() {
		return selectionPanel.isFilterCertificatesBySignPurpose();
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filterCertificatesByEncryptPurpose) {
		selectionPanel.setFilterCertificatesByEncryptPurpose(filterCertificatesByEncryptPurpose);
	}

	public boolean isFilterCertificatesByEncryptPurpose() {
		return selectionPanel.isFilterCertificatesByEncryptPurpose();
	}





}
