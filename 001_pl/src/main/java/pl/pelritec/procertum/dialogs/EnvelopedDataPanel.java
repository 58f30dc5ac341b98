/*
 * Shows the contents of an encrypted envelope file in a panel with two card views: a tabbed data
 * view and an error message. setEncryptedData parses the file through EnvelopeUtils, fills the
 * general labels and the recipients table model from the first parsed entry through
 * setEncryptedDataInfos, selects the first table row and switches to the data card; any failure is
 * logged and the error card is shown instead. Selecting a recipient row fires
 * recipientSelectionListener, which rewrites the details text area from that row's certificate and
 * key data and enables the certificate button. That button opens a modal CertificateDialog owned
 * by the panel's top-level window.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.util.AlgorithmUtil;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

/**
 * Panel sluzacy do prezentacji informacji o kopercie.
 */
public class EnvelopedDataPanel extends JPanel {
	
	private static final long serialVersionUID = 1941067981045147449L;

	/**
	 * Bundle used by the selection listener to label the details text; initComponents loads its
	 * own local bundle of the same base name for the static labels.
	 */
	private ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	
	private final Logger logger = LoggerFactory.getLogger(EnvelopedDataPanel.class);

	/**
	 * Holds the last file that parsed successfully; it is assigned only after EnvelopeUtils
	 * returns, so a failed load leaves the previous value in place.
	 */
	private File encryptedDataFile;
	
	/**
	 * These card names must equal the constraint strings passed to add() at the end of
	 * initComponents, otherwise showPanel switches to nothing.
	 */
	private static final String DATA_PANEL_CARD = "DataPanel";
	private static final String ERROR_PANEL_CARD = "ErrorPanel";

	/**
	 * Rebuilds the details text whenever the table selection changes. It reads fields created in
	 * initComponents, which is safe only because the constructor registers it after initComponents
	 * has run.
	 */
	private ListSelectionListener recipientSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent evt) {

			try {
				int index = recipientsTable.getSelectedRow();
				// The button is disabled first and re-enabled only when the selected row has a
				// certificate, so a row without one, or no selection, leaves it off.
				showCertificateButton.setEnabled(false);

				// getSelectedRow returns -1 with no selection, and the upper bound guards against
				// a model that has shrunk since the event was queued.
				if ((index >= 0) && (index < recipientsTableModel.getRowCount())) {
					EncryptedDataRecipientInfo recipientInfo = recipientsTableModel.getRecipientInfoAt(index);
					// Clears the whole text by replacing the range from 0 to the current length
					// with an empty string, so nothing from the previous row remains even if the
					// new row has no certificate.
					detailsTextArea.replaceRange("", 0, detailsTextArea.getText().length());
					X509Certificate recipientCertificate = recipientInfo.getX509Certificate();
					if( recipientCertificate != null ) {
						showCertificateButton.setEnabled(true);
						
						detailsTextArea.append(messages.getString("Podmiot")+": \n");
						detailsTextArea.append("    ");
						// The separator passed to PrincipalUtils.format puts each name component
						// on its own line with the same four-space indent used after each heading.
						detailsTextArea.append(PrincipalUtils.format(recipientCertificate.getSubjectX500Principal(), "\n    "));
						detailsTextArea.append("\n" +
								messages.getString("EnvelopedDataPanel.encryptedDataRecipientInfo.issuer")+"\n    ");
						detailsTextArea.append(PrincipalUtils.format(recipientCertificate.getIssuerX500Principal(), "\n    "));
						detailsTextArea.append("\n" +
							messages.getString(
								"EnvelopedDataPanel.encryptedDataRecipientInfo.serialNumber")+"\n    ");
						detailsTextArea.append(CertificateInfoUtil
							.getSerialNumberString(recipientCertificate));
						detailsTextArea.append("\n" +
							messages.getString(
								"EnvelopedDataPanel.encryptedDataRecipientInfo.keyEncryptionAlgorithm")+"\n    ");
						detailsTextArea.append(recipientInfo.getAlgorithm());
						detailsTextArea.append("\n" +
							messages.getString(
								"EnvelopedDataPanel.encryptedDataRecipientInfo.encryptedKey")+"\n    ");
						// The encrypted key bytes are turned into hex, upper-cased, and then
						// passed to StringUtils.addSpaces with 4 before display.
						detailsTextArea.append(StringUtils.addSpaces(
							HexUtil.bytesToHex(
							recipientInfo.getEncryptedKey()).toUpperCase(), 4));
					}

					// Moving the caret to 0 scrolls the text area back to the top after appending,
					// instead of leaving the view at the end of the long key.
					detailsTextArea.setCaretPosition(0);
				}
			}
			catch (Throwable ex ) {
				logger.error("Wyst\u0105pi\u0142 b\u0142\u0105d w trakcie zaznaczania certyfikatu", ex);
			}
		}
	};

	/**
	 * Components built by initComponents; the fields named ValueLabel are the ones
	 * setEncryptedDataInfos writes, while the plain label fields hold fixed bundle text.
	 */
	private JLabel contentTypeLabel;
	private JLabel contentTypeValueLabel;
	private JButton decryptButton;
	private JLabel detailsLabel;
	private JPanel detailsPanel;
	private JScrollPane detailsScrollPane;
	private JTextArea detailsTextArea;
	private JLabel encryptionAlgorithmLabel;
	private JLabel encryptionAlgorithmValueLabel;
	private JLabel encryptionFormatLabel;
	private JLabel encryptionFormatValueLabel;
	private EnvelopedDataRecipientsInfoTableModel recipientsTableModel;
	private JLabel errorLabel;
	private JPanel errorPanel;
	private JPanel generalInfoPanel;
	private JLabel headerLabel;
	private JButton showCertificateButton;
	private JLabel recipientsCountLabel;
	private JLabel recipientsCountValueLabel;
	private JPanel recipientsInfoPanel;
	private JScrollPane recipientsScrollPane;
	private JTable recipientsTable;
	private JSeparator separator1;
	private JSeparator separator2;
	private JTabbedPane tabbedPane;

	/**
	 * Creates new form EnvelopedDataPanel
	 */
	public EnvelopedDataPanel() {
		initComponents();

		// Painting the viewport with the table background makes the empty area below the last
		// recipient row match the rows themselves.
		recipientsScrollPane.getViewport().setBackground(
			UIManager.getColor("Table.background"));

		recipientsTable.getColumnModel().getColumn(0).setWidth(100);

		// Registered last, after initComponents has built the table and text area, because the
		// listener dereferences them on its first event.
		recipientsTable.getSelectionModel().addListSelectionListener(
			recipientSelectionListener);
	}

	/**
	 * Creates new EnvelopedDataPanel and inserts contents of
	 * specified envelope file.
	 * 
	 * @param encryptedData file containing the envelope to display
	 */
	public EnvelopedDataPanel(File encryptedData) {
		// Delegates to the no-argument constructor so the components and listener exist before the
		// file is loaded.
		this();
		setEncryptedData(encryptedData);
	}
	
	/**
	 * Wczytuje z systemu plików plik zawierający kopertę i prezentuje go na ekranie
	 * @param encryptedData plik koperty
	 */
	public void setEncryptedData(File encryptedData) {
		try {
			// A null file and a missing file both throw IllegalArgumentException inside the try,
			// so they end in the same logged error and error card as a parse failure.
			if (encryptedData != null) {
				if (!encryptedData.exists()) {
					throw new IllegalArgumentException("encryptedData file doesn't exist");
				}
				setEncryptedDataInfos(EnvelopeUtils.getEncryptedDataInfo(encryptedData));
				this.encryptedDataFile = encryptedData;

				// Selecting row 0 fires recipientSelectionListener, which fills the details text
				// for the first recipient without any user click.
				recipientsTable.changeSelection(0, 0, false, false);

				showPanel(DATA_PANEL_CARD);
			}
			else {
				throw new IllegalArgumentException("encryptedData parameter is null");
			}
		}
		catch (Exception ex) {
			logger.error("B\u0142ad podczas wczytywania danych z koperty", ex);
			showPanel(ERROR_PANEL_CARD);
		}
	}
	
	
	/**
	 * Metoda umozliwia zmiane widoku panelu znajdujacego sie w layoucie
	 * <code>CardLayout</code>.
	 * 
	 * @param panelName nazwa powiazana z odpowiedni panelem
	 */
	protected void showPanel(String panelName) {
		// The cast holds because initComponents installs a CardLayout on this panel; replacing
		// that layout would make this throw ClassCastException.
		CardLayout layout = (CardLayout) getLayout();
		layout.show(this, panelName);
	}

	/**
	 * Zwraca plik koperty
	 */
	public File getEncryptedData() {
		return this.encryptedDataFile;
	}


	/**
	 * Loads values from presented EncryptedDatas(s).
	 * 
	 * @param encryptedDatas EncryptedData to display.
	 */
	protected void setEncryptedDataInfos(Collection<EncryptedDataInfo> encryptedDatas) {
		// Both stay at their defaults when the collection is null or empty, which drives the else
		// branch that blanks every label.
		List<EncryptedDataRecipientInfo> recipientsInfo = null;
		int receiversCount = 0;

		if ((encryptedDatas != null) && (!encryptedDatas.isEmpty())) {
			// Only the first element of the collection is shown; any further entries are ignored.
			// The iterator is requested twice, each time returning that same first element.
			recipientsInfo = encryptedDatas.iterator().next().getRecipientInfos();
			EncryptedDataInfo encryptedData = encryptedDatas.iterator().next();
			// A null recipients list counts as 0; for example a list of three recipients gives 3,
			// shown as the text "3".
			receiversCount = (recipientsInfo != null) ? recipientsInfo.size() : 0;

			encryptionFormatValueLabel.setText(encryptedData.getFormat());
			encryptionAlgorithmValueLabel.setText(AlgorithmUtil
				.getAlgorithmName(encryptedData.getAlgorithm()));
			// isInclusive selects the bundle entry for implicit content, otherwise the one for
			// explicit content.
			contentTypeValueLabel.setText(encryptedData.isInclusive() ?
				messages.getString(
					"EnvelopedDataPanel.encryptedDataInfo.implicit")
				: messages.getString(
					"EnvelopedDataPanel.encryptedDataInfo.explicit"));
			recipientsCountValueLabel.setText("" + receiversCount);
			
			recipientsTableModel.setRecipientsInfo(recipientsInfo);
		}
		else {
			encryptionFormatValueLabel.setText("");
			encryptionAlgorithmValueLabel.setText("");
			contentTypeValueLabel.setText("");
			recipientsCountValueLabel.setText("");
			
			// The model receives null here, which is how the table is emptied when there is
			// nothing to show.
			recipientsTableModel.setRecipientsInfo(recipientsInfo);
		}

		// Each tooltip copies its label's final text, so a value too long for the column can still
		// be read by hovering; in the empty case the tooltips become empty strings too.
		encryptionFormatValueLabel.setToolTipText(encryptionFormatValueLabel.getText());
		encryptionAlgorithmValueLabel.setToolTipText(encryptionAlgorithmValueLabel.getText());
		contentTypeValueLabel.setToolTipText(contentTypeValueLabel.getText());
		recipientsCountValueLabel.setToolTipText(recipientsCountValueLabel.getText());
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// The table model is created first because recipientsTable.setModel later in this method
		// needs it.
		recipientsTableModel = new EnvelopedDataRecipientsInfoTableModel();

		tabbedPane = new JTabbedPane();
		generalInfoPanel = new JPanel();
		detailsPanel = new JPanel();
		headerLabel = new JLabel();
		separator1 = new JSeparator();
		encryptionFormatLabel = new JLabel();
		encryptionFormatValueLabel = new JLabel();
		encryptionAlgorithmLabel = new JLabel();
		encryptionAlgorithmValueLabel = new JLabel();
		contentTypeLabel = new JLabel();
		contentTypeValueLabel = new JLabel();
		recipientsCountLabel = new JLabel();
		recipientsCountValueLabel = new JLabel();
		separator2 = new JSeparator();
		decryptButton = new JButton();
		// The decrypt button is created hidden and is later disabled as well, so it takes no part
		// in the visible form.
		decryptButton.setVisible(false);
		recipientsInfoPanel = new JPanel();
		recipientsScrollPane = new JScrollPane();
		recipientsTable = new JTable();
		detailsLabel = new JLabel();
		detailsScrollPane = new JScrollPane();
		detailsTextArea = new JTextArea();
		showCertificateButton = new JButton();
		errorPanel = new JPanel();
		errorLabel = new JLabel();

		setName("Form"); // NOI18N
		// CardLayout lets showPanel switch between the tabbed data view and the error panel added
		// at the end of this method.
		setLayout(new CardLayout());

		tabbedPane.setName("tabbedPane"); // NOI18N

		generalInfoPanel.setName("generalInfoPanel"); // NOI18N
		generalInfoPanel.setLayout(new GridBagLayout());

		detailsPanel.setBackground(new Color(255, 255, 255));
		detailsPanel.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		detailsPanel.setName("detailsPanel"); // NOI18N
		detailsPanel.setLayout(new GridBagLayout());

		headerLabel.setFont(headerLabel.getFont().deriveFont(
			headerLabel.getFont().getStyle()
				| java.awt.Font.BOLD));
		// The icon is loaded from a relative file path, so it resolves against the process working
		// directory rather than the classpath.
		headerLabel.setIcon(new ImageIcon("src/pl/pelritec/procertum/resources/images/sig.gif")); // NOI18N
		ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		headerLabel.setText(messages.getString(
			"EnvelopedDataPanel.headerLabel.text")); // NOI18N
		headerLabel.setIconTextGap(10);
		headerLabel.setName("headerLabel"); // NOI18N
		headerLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		// Header and separator span both grid columns; rows 2 to 5 below each pair a bold caption
		// in column 0 with its value label in column 1.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		detailsPanel.add(headerLabel, gridBagConstraints);

		separator1.setName("separator1"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		detailsPanel.add(separator1, gridBagConstraints);

		encryptionFormatLabel.setFont(encryptionFormatLabel.getFont().deriveFont(encryptionFormatLabel.getFont().getStyle() |
			java.awt.Font.BOLD));
		encryptionFormatLabel.setText(messages.getString(
			"EnvelopedDataPanel.encryptionFormatLabel.text")); // NOI18N
		encryptionFormatLabel.setName("encryptionFormatLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 10);
		detailsPanel.add(encryptionFormatLabel, gridBagConstraints);

		encryptionFormatValueLabel.setName("encryptionFormatValueLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		// Value labels fill horizontally and take all extra width through weightx, so long values
		// get the space while captions keep their natural size.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 20);
		detailsPanel.add(encryptionFormatValueLabel, gridBagConstraints);

		encryptionAlgorithmLabel.setFont(encryptionAlgorithmLabel.getFont().deriveFont(encryptionAlgorithmLabel.getFont().getStyle() |
			java.awt.Font.BOLD));
		encryptionAlgorithmLabel.setText(messages.getString(
			"EnvelopedDataPanel.encryptionAlgorithmLabel.text")); // NOI18N
		encryptionAlgorithmLabel.setName("encryptionAlgorithmLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 10);
		detailsPanel.add(encryptionAlgorithmLabel, gridBagConstraints);

		encryptionAlgorithmValueLabel.setName("encryptionAlgorithmValueLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 20);
		detailsPanel.add(encryptionAlgorithmValueLabel, gridBagConstraints);

		contentTypeLabel.setFont(contentTypeLabel.getFont().deriveFont(contentTypeLabel.getFont().getStyle() |
			java.awt.Font.BOLD));
		contentTypeLabel.setText(messages.getString(
			"EnvelopedDataPanel.contentTypeLabel.text")); // NOI18N
		contentTypeLabel.setName("contentTypeLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 10);
		detailsPanel.add(contentTypeLabel, gridBagConstraints);

		contentTypeValueLabel.setName("contentTypeValueLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 20);
		detailsPanel.add(contentTypeValueLabel, gridBagConstraints);

		recipientsCountLabel.setFont(recipientsCountLabel .getFont().deriveFont(recipientsCountLabel.getFont().getStyle() |
			java.awt.Font.BOLD));
		recipientsCountLabel.setText(messages.getString(
			"EnvelopedDataPanel.recipientsCountLabel.text")); // NOI18N
		recipientsCountLabel.setName("recipientsCountLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 10);
		detailsPanel.add(recipientsCountLabel, gridBagConstraints);

		recipientsCountValueLabel.setName("recipientsCountValueLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 20);
		detailsPanel.add(recipientsCountValueLabel, gridBagConstraints);

		separator2.setName("separator2"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		// This separator is the only row with vertical weight and is anchored NORTH, so it absorbs
		// spare height and keeps the caption rows packed at the top.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		detailsPanel.add(separator2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		generalInfoPanel.add(detailsPanel, gridBagConstraints);

		decryptButton.setText(messages.getString(
			"EnvelopedDataPanel.decryptButton.text")); // NOI18N
		decryptButton.setEnabled(false);
		decryptButton.setMaximumSize(new Dimension(120, 23));
		decryptButton.setMinimumSize(new Dimension(80, 23));
		decryptButton.setName("decryptButton"); // NOI18N
		decryptButton.setPreferredSize(new Dimension(80, 23));
		decryptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onDecryptClicked(evt);
			}
		});
		// Placed in row 1 of generalInfoPanel, below the bordered details panel, and
		// right-aligned.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		generalInfoPanel.add(decryptButton, gridBagConstraints);

		tabbedPane.addTab(messages.getString(
			"EnvelopedDataPanel.generalInfoPanel.TabConstraints.tabTitle"), generalInfoPanel);

		recipientsInfoPanel.setName("recipientsInfoPanel"); // NOI18N
		recipientsInfoPanel.setLayout(new GridBagLayout());

		recipientsScrollPane.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		recipientsScrollPane.setName("recipientsScrollPane"); // NOI18N

		recipientsTable.setModel(recipientsTableModel);
		// Resizing only the next column keeps the total table width fixed when a user drags a
		// column border.
		recipientsTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		recipientsTable.setFocusable(false);
		recipientsTable.setIntercellSpacing(new Dimension(0, 0));
		recipientsTable.setName("recipientsTable"); // NOI18N
		// Single selection matches the listener and the certificate handler, which both read just
		// getSelectedRow.
		recipientsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		recipientsTable.setShowHorizontalLines(false);
		recipientsTable.setShowVerticalLines(false);
		recipientsScrollPane.setViewportView(recipientsTable);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// The recipients table and the details text area each have weighty 0.5, so extra height is
		// split equally between them.
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		recipientsInfoPanel.add(recipientsScrollPane, gridBagConstraints);

		detailsLabel.setText(messages.getString(
			"EnvelopedDataPanel.detailsLabel.text")); // NOI18N
		detailsLabel.setName("detailsLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(9, 10, 5, 10);
		recipientsInfoPanel.add(detailsLabel, gridBagConstraints);

		detailsScrollPane.setBorder(BorderFactory
			.createBevelBorder(BevelBorder.LOWERED));
		detailsScrollPane.setName("detailsScrollPane"); // NOI18N

		detailsTextArea.setEditable(false);
		detailsTextArea.setFont(UIManager.getFont("TextField.font"));
		// Word wrapping lets long principal names and the hex key wrap within the panel width.
		detailsTextArea.setLineWrap(true);
		detailsTextArea.setWrapStyleWord(true);
		detailsTextArea.setName("detailsTextArea"); // NOI18N
		detailsTextArea.setOpaque(false);
		detailsScrollPane.setViewportView(detailsTextArea);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		recipientsInfoPanel.add(detailsScrollPane, gridBagConstraints);

		showCertificateButton.setText(messages.getString("Wyświetl certyfikat")); 
		showCertificateButton.setEnabled(false);
		showCertificateButton.setName("jButtonShowCert");
		showCertificateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onShowCertificateClicked(evt);
			}
		});
		// Uses the same cell as detailsLabel, row 1, but anchored EAST, so the caption sits on the
		// left and the button on the right of one line.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(10, 0, 10, 10);
		recipientsInfoPanel.add(showCertificateButton, gridBagConstraints);
		tabbedPane.addTab(messages.getString("EnvelopedDataPanel.recipientsInfoPanel.TabConstraints.tabTitle"), recipientsInfoPanel);

		// This string must equal DATA_PANEL_CARD for showPanel to find the tabbed view.
		add(tabbedPane, "DataPanel"); // NOI18N

		errorPanel.setName("errorPanel"); // NOI18N
		errorPanel.setLayout(new BorderLayout());

		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setText(messages.getString(
			"EnvelopedDataPanel.errorLabel.text")); // NOI18N
		errorLabel.setName("errorLabel"); // NOI18N
		errorPanel.add(errorLabel, BorderLayout.CENTER);

		// This string must equal ERROR_PANEL_CARD, used by setEncryptedData when loading fails.
		add(errorPanel, "ErrorPanel"); // NOI18N
	}

	/**
	 * Obsluga przycisku deszyfrowania; obecnie jedynie zapisuje w logu
	 * wybor tej opcji.
	 * 
	 * @param evt zdarzenie akcji
	 */
	private void onDecryptClicked(ActionEvent evt) {
		logger.info("Wybrano opcj\u0119 deszyfrowania wiadomo\u015bci");
	}

	/**
	 * Metoda wywolywana przy zaznaczeniu przycisku 'Wyswietl certyfikat'.
	 * Wyswietla modalny dialog z certyfikatem zaznaczonego odbiorcy.
	 * 
	 * @param evt event
	 */
    private void onShowCertificateClicked(ActionEvent evt) {
		// Repeats the listener's bounds check, so a click with no valid selection does nothing.
		int index = recipientsTable.getSelectedRow();

		if ((index >= 0) && (index < recipientsTableModel.getRowCount())) {
			EncryptedDataRecipientInfo recipientInfo = recipientsTableModel.getRecipientInfoAt(index);

			X509Certificate recipientCertificate = recipientInfo.getX509Certificate();
			if( recipientCertificate != null ) {
				try {
					CertificateDialog certificateDialog = null;
	
					Component root = SwingUtilities.getRoot(this);
	
					// The dialog is owned by the top-level window that contains this panel when
					// that window is a JDialog or JFrame; otherwise it is created without an
					// owner.
					if (root instanceof JDialog) {
						certificateDialog = new CertificateDialog((JDialog) root, recipientCertificate);
					}
					else if (root instanceof JFrame) {
						certificateDialog = new CertificateDialog((JFrame) root, recipientCertificate);
					}
					else {
						certificateDialog = new CertificateDialog(recipientCertificate);
					}
	
					certificateDialog.setTitle(CertificateInfoUtil.getSubjectFriendlyName(recipientCertificate));
					// Being modal, setVisible below blocks this handler until the certificate
					// dialog is closed.
					certificateDialog.setModal(true);
					certificateDialog.setLocation(
						JFCUtils.getCascadeLocation(this, 50, 50));
					certificateDialog.setVisible(true);
				} catch (CertificateException ex) {
					logger.error("", ex);
				}
			}
		}
    }

}
