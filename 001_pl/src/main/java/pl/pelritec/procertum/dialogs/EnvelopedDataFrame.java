package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * Okno dialogowe zawierajace dane o kopercie
 */
public class EnvelopedDataFrame extends JFrame {

	private static final long serialVersionUID = -5012004937193371324L;

	private JButton okButton;
	private EnvelopedDataPanel dataPanel;

	/**
	 * Tworzy nowa ramke do przegladania danych koperty
	 */
	public EnvelopedDataFrame() {
		initComponents();
		// Escape fires the same window-closing event as OK, so the close operation set in
		// initComponents applies to both.
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
		// Must run after initComponents, since okButton is null until then.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Tworzy nowe okno dialogowe wraz z wczytaniem danych z kopery zawartej w encryptedData
	 * @param encryptedData obiekt koperty
	 * @throws IOException w przypadku, gdy obiekt nie ma wlasciwego formatu
	 * @throws PKIException w przypadku, gdy obiekt nie ma prawidlowego formatu
	 */
	public EnvelopedDataFrame(File encryptedData) throws IOException, PKIException {
		// Delegating first builds dataPanel; setEncryptedData below would throw a
		// NullPointerException without it.
		this();
		// The panel catches its own load errors and switches to its error card, so in practice
		// this call does not throw the declared exceptions.
		setEncryptedData(encryptedData);
	}

	/**
	 * Wczytuje z systemu plików plik zawierający kopertę i prezentuje go w oknie dialogowym.
	 * @param encryptedData obiekt koperty
	 * @throws IOException w przypadku, gdy obiekt nie ma wlasciwego formatu
	 * @throws PKIException w przypadku, gdy obiekt nie ma prawidlowego formatu
	 */
	public void setEncryptedData(File encryptedData) throws IOException, PKIException {
		dataPanel.setEncryptedData(encryptedData);
	}
	
	/**
	 * Zwraca plik zawierajacy dane koperty
	 * @return file zawierajacy koperte
	 */
	public File getEncryptedData() {
		return dataPanel.getEncryptedData();
	}

	/**
	 * Inicjalizuje wizualnie komponenty panela
	 */
	private void initComponents() {

		dataPanel = new EnvelopedDataPanel();
		okButton = new JButton();

		// DISPOSE_ON_CLOSE releases only this frame, so closing it by OK, Escape or the window
		// button leaves the host application running.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("EnvelopedDataDialog.title"));
		getContentPane().setLayout(new GridBagLayout());

		// Minimum and preferred size match so pack() sizes the window around a 400x450 panel
		// rather than the panel's own content size.
		dataPanel.setMinimumSize(new Dimension(400, 450));
		dataPanel.setPreferredSize(new Dimension(400, 450));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(dataPanel, gridBagConstraints);

		okButton.setText(messages.getString("OK"));
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onOkClicked(evt);
			}
		});
		// A fresh constraints object puts the button in row 1 under the panel, which sits at the
		// default grid position (0,0).
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(okButton, gridBagConstraints);

		// pack() must come after every add so the window size includes both rows.
		pack();
	}

	/**
	 * Metoda wywolywana przy zaznaczeniu przycisku 'OK'.
	 * Po jej wywolaniu dialog jest zamykany.
	 * 
	 * @param evt event
	 */
	private void onOkClicked(ActionEvent evt) {
		// Sends the same event as the window close button, so closing goes through the normal
		// window-closing path.
		SwingUtilities.fireWindowClosingEvent(this);
	}
	
	public static void main(final String[] args) {
		// Providers, look and feel and frame are all set up on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Providers go at positions 2 and 3, ahead of the rest of the list but after
					// the first; they must be registered before the file is parsed.
					Security.insertProviderAt(new IAIK(), 2);
					Security.insertProviderAt(new XSecProvider(), 3);

					// The look and feel is set before the frame is built so its components pick it
					// up.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					File f = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
					
					EnvelopedDataFrame dialog = new EnvelopedDataFrame(f);
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				} catch (Exception ex) {
					// Any failure in setup or loading is only printed; no window is shown.
					ex.printStackTrace();
				}
			}
		});
	}

}
