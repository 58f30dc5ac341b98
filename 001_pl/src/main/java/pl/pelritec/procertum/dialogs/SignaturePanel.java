/*
 * Builds a Swing panel that shows a signature file's signers and attributes, and can save its
 * signed content or verify its integrity. The constructor reads the whole input into a
 * ByteArrayInputStream and tries, in a fixed order, to read it as XAdES, ASiC, a time-stamp token
 * or an ETSI (CMS) signature; the first match sets format and fills the signatures list. Every
 * later reader resets that shared stream before use, so the format probes, parsers, save action
 * and verification can all re-read the same bytes. Counter-signatures are then gathered
 * recursively, the widgets are built, and the signature tree and table listeners are attached.
 * Package-visible fields such as signerInfo, xadesSignature and selectedProperty hold the current
 * selection, which the inner table-model builders and the show and verify actions read.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.tsp.TimeStampToken;
import iaik.utils.ASN1InputStream;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.XAdESSignature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.xml.crypto.dsig.Reference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;

/**
 * Panel prezentujący atrybuty podpisu. W zależności od formatu podpisu może zawierać kilka sekcji.
 * <ul>
 *  <li>Niezależnie od formatu podpisu prezentowane są informacje o danych podpisanych: format podpisu, liczba podpisów i kontrasygnat,
 *  przycisk pozwalający zapisać zawartość pliku.</li>
 *  <li>Zakładka "Podpisy" jest obecna dla wszystkich formatów podpisu - pozwala wyświetlić certyfikat wybranego podpisującego oraz
 *  przeprowadzić weryfikację integralności podpisu.</li>
 *  <li>Zakładka prezentująca atrybuty podpisu w wersji podstawowej i rozszerzonej.</li>
 *  <li>Zakładka prezentująca atrybuty znacznika czasu (jeżeli wczytany plik jest znacznikiem czasu).</li>
 * </ul>
 */
public class SignaturePanel extends JPanel {
	/**
	 * Format podpisu.
	 */
	SignatureFormat format = SignatureFormat.UNKNOWN;
	/**
	 * Lista podpisów
	 */
	private List<SignatureInfo> signatures;
	/**
	 * Drzewo podpisów
	 */
	private SignatureTree signatureTree = null;
	/**
	 * Zbiór komunikatów.
	 */
	private final ResourceBundle messages;

	X509Certificate certificate;
	SignatureInfo selectedSignature = null;
	/**
	 * Lista kontrasygnat.
	 */
	private final List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();

	/**
	 * Service singletons are fetched once per panel. xadesService and asicService are used only
	 * for integrity verification; etsiService also parses CMS signatures and reports whether their
	 * content is embedded.
	 */
	private final UniXAdES xadesService = UniXAdESFactory.getInstance();
	private final UniASiC asicService = UniASiCFactory.getInstance();

	private final UniETSI etsiService = UniETSIFactory.getInstance();

	/**
	 * Plik podpisu.
	 */
	private ByteArrayInputStream documentStream;
	/**
	 * Informacje o podpisującym
	 */
	SignerInfo signerInfo = null;
	/**
	 * Set only by parseTimeStamp, after the input was detected as a time-stamp token and its bytes
	 * decoded. Otherwise it stays null. It feeds the time-stamp properties table and the TIMESTAMP
	 * branch of integrity verification.
	 */
	private TimeStampToken timeStampToken = null;

	/**
	 * Dokument XML podpisu.
	 */
	Document xmlDocument;
	/**
	 * Wybrane atrybuty podpisu.
	 */
	Property selectedProperty;

	/**
	 * Strumień z zawartością podpisu.
	 */
	SignedDataStream signedDataStream = null;
	/**
	 * Podpis w formacie XAdES.
	 */
	XAdESSignature xadesSignature;

	/**
	 * Parse failures are logged at debug level and leave the panel empty. Failures of user actions
	 * (save, verify, show dialogs) are logged at error level.
	 */
	static final Logger logger = LoggerFactory.getLogger(SignaturePanel.class);

	/**
	 * Ostatnio wybrany katalog.
	 */
	private String lastDirectory = "";
	/**
	 * Typ podpisu (w formacie ETSI).
	 */
	private SignatureType signatureType = null;

	/**
	 * Determinuje czy pokazuje się informacja o podpisie i certyfikacie podpisującego.
	 */
	private boolean signAndCertInfoVisible = false;
	/**
	 * Widgets below are created only in initComponents. When the input yields no signatures they
	 * all stay null, which is why the constructor and setVerifyIntegrityButtonVisible test for
	 * null before touching them.
	 */
	private JLabel signatureCountValue;
	private JLabel counterCountValue;
	private JLabel signAndCertInfoLabel;
	private JLabel mainValueLabel;
	private JLabel signedValueLabel;
	private JLabel unsignedValueLabel;
	private JLabel timestampValueLabel;
	private JPanel infoPanel;
	private JPanel signsPanel;
	private JPanel signedDataInfoPanel;
	private JPanel signedDataPanel;
	private JPanel mainAttrPanel;
	private JPanel signedAttrPanel;
	private JPanel unsignedAttrPanel;
	private JScrollPane timestampPropsScroll;
	private JScrollPane timestampValueScroll;
	private JScrollPane signAndCertScroll;
	private JScrollPane mainAttrScroll;
	private JScrollPane mainValueScroll;
	private JScrollPane signedAttrScroll;
	private JScrollPane signedValueScroll;
	private JScrollPane unsignedAttrScroll;
	private JScrollPane unsignedValueScroll;
	private JSeparator separator1;
	private JSeparator separator2;
	private JPanel mainTabPanel;
	private JTabbedPane mainTabbedPane;
	private JButton saveButton;
	private JButton showSignedButton;
	/**
	 * Package-visible, like the tables, value areas and certificate button further down, so other
	 * classes in the same package can reach them. The row-selection listeners created in
	 * initSignatureViews receive this panel.
	 */
	JButton showUnsignedButton;
	private JLabel signatureCountLabel;
	private JLabel counterCountLabel;
	private JLabel signedDataInfoLabel;
	private JLabel signatureFormatLabel;
	private JLabel signatureFormatValue;
	private JTextArea signAndCertInfoTextArea;
	private JTabbedPane signatureAttributesTabs;
	JTable mainAttrTable;
	JTable unsignedAttrTable;
	JTextArea signedAttrValueArea;
	JTable signedAttrTable;
	private JPanel signsTabPanel;
	private JPanel signatureTreePanel;
	JButton showCertificateButton;
	private JTable timestampPropsTable;
	private JTextArea timestampValueArea;
	private JPanel timestampTabPanel;
	JTextArea mainValueArea;
	JTextArea unsignedValueArea;
	private JButton verifyIntegrityButton;

	/**
	 * Nazwa pliku zawierającego podpisane dane.
	 */
	private String signedDocumentFileName = "";
	/**
	 * Podpisane dane w przypadku podpisów zewnętrznych.
	 */
	private byte[] signedDocument;
	/**
	 * Katalog w którym mają być szukane pliki z danymi podpisanymi. Ma zastosowanie w przypadku referencji lokalnych
	 * (bez URI zewnętrznych).
	 */
	private File signedDocumentsDir;

	/**
	 * Fails with IOException only while buffering the input; parse errors inside the probes are
	 * caught and logged by the parse methods. A null stream behaves like unreadable input: the
	 * panel shows only the no-data message.
	 */
	public SignaturePanel(InputStream signatureStream) throws IOException, PKIException {
		// Loaded before anything else because both the no-data path and initComponents read
		// messages from it.
		messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		if (signatureStream != null) {
			// Buffering the whole input lets reset() rewind to position 0, since no mark is set.
			// Each probe and parser reads the stream to some position, and every following step
			// resets it first.
			documentStream = new ByteArrayInputStream(IOUtils.toByteArray(signatureStream));
			// Probes run in the order XAdES, ASiC, time stamp, ETSI. Each later probe runs only
			// while format is still UNKNOWN, so the first match wins. A time-stamp token is
			// therefore never reported as ETSI, while parseTimeStamp still runs the ETSI parse to
			// fill the signatures list.
			if (SignatureUtils.isXAdESSignature(documentStream)) {
				// The format is fixed before parsing and the parse result is ignored. A file that
				// passes the probe but fails to parse keeps its format, has null signatures, and
				// ends in the no-data branch below.
				format = SignatureFormat.XADES;
				parseXAdES();
			}
			// Required because the probe and the parser above may have consumed the buffer;
			// without it the next probe would see a truncated stream.
			documentStream.reset();
			if (format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isASiCSignature(documentStream)) {
				format = SignatureFormat.ASIC;
				parseASiC();
			}
			documentStream.reset();
			if (format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isTimeStampToken(documentStream)) {
				format = SignatureFormat.TIMESTAMP;
				parseTimeStamp();
			}
			documentStream.reset();
			if (format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isETSISignature(documentStream)) {
				format = SignatureFormat.ETSI;
				parseETSI();
			}
		}
		// Everything else depends on at least one parsed signature. With a null or empty list only
		// a message label is added, and no tabs or buttons exist.
		if (signatures != null && signatures.size() > 0) {
			// The order matters. counterSignatures must be complete before initComponents writes
			// its size into a label, and initSignatureViews needs the widgets initComponents
			// creates.
			collectAllCounterSignatures();
			initComponents();
			initSignatureViews();
		} else {
			add(new JLabel(messages.getString("noDataToShow")), BorderLayout.CENTER);
		}

		// initComponents always builds the time-stamp tab. It is removed again here for every
		// other format, and only when the tabs exist.
		if (!format.equals(SignatureFormat.TIMESTAMP)) {
			if (mainTabbedPane != null) {
				mainTabbedPane.remove(timestampTabPanel);
			}
		}
	}

	/**
	 * Runs the ETSI parse first, so signatures and signedDataStream are filled from the token's
	 * CMS structure, then decodes the complete buffered bytes as a TimeStampToken. parseETSI
	 * catches its own errors, so a failure there does not stop the token decoding. Any exception
	 * here is only logged, and timeStampToken stays null.
	 */
	private void parseTimeStamp() {
		try {
			parseETSI();
			documentStream.reset();
			timeStampToken = new TimeStampToken(IOUtils.toByteArray(documentStream));
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania znacznika czasu", ex);
		}
	}

	/**
	 * Parses the buffered bytes into a DOM kept in xmlDocument, which saving and the
	 * canonicalisation in getSignatureValueBytes reuse later. It then extracts the signature list.
	 * If the DOM parses but extraction throws, xmlDocument is set while signatures stays null.
	 * Returns false on any exception.
	 */
	private boolean parseXAdES() {
		try {
			documentStream.reset();
			xmlDocument = DOMUtils.parse(documentStream);
			signatures = UniXAdESUtils.getSignatures(xmlDocument);
			return true;
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania podpisu XAdES", ex);
			return false;

		}
	}

	/**
	 * Extracts the XAdES signature bytes from the ASiC container and handles them as in
	 * parseXAdES. xmlDocument then holds the inner signature document, not the container, which is
	 * what saving and getSignatureValueBytes expect.
	 */
	private boolean parseASiC() {
		try {
			documentStream.reset();
			byte[] xadesSignature = UniASiCFactory.getInstance().getXAdESSignature(documentStream);
			xmlDocument = DOMUtils.parse(new ByteArrayInputStream(xadesSignature));
			signatures = UniXAdESUtils.getSignatures(xmlDocument);
			return true;
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania podpisu ASiC", ex);
			return false;

		}
	}

	/**
	 * Reads the buffer twice: once through the ETSI service for the signature list, and once as an
	 * IAIK SignedDataStream kept in the signedDataStream field. Returns true only if both reads
	 * and the content drain succeed.
	 */
	private boolean parseETSI() {
		try {
			documentStream.reset();
			signatures = etsiService.getSignatures(documentStream);
			documentStream.reset();
			signedDataStream = new SignedDataStream(new ASN1InputStream(documentStream));
			// podpis zewnętrzny - struktura nie zawiera podpisanych danych
			if (2 == signedDataStream.getMode()) {
				// A detached structure carries no content stream of its own. An empty one is
				// supplied so the copy below has something to read.
				signedDataStream.setInputStream(new ByteArrayInputStream(new byte[] {}));
			}
			// The content is read to its end and discarded, leaving signedDataStream past the
			// content. Nothing is written anywhere.
			IOUtils.copy(signedDataStream.getInputStream(), new NullOutputStream());
			return true;
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", ex);
			return false;
		}
	}

	/**
	 * Called once, right after initComponents, so every widget it touches already exists.
	 */
	private void initSignatureViews() {

		if (signatures != null) {
			// The tree gets a closure holding this panel, and it is added as the tree panel's only
			// child. onShowCertificateClicked later retrieves it as component 0.
			signatureTree = new SignatureTree(signatures, new SignaturePanelClosure(this));
			signatureTreePanel.add(signatureTree, BorderLayout.CENTER);
			// All action buttons start disabled. The show buttons are handed to the row listeners
			// below. The save button is re-enabled only when the signature carries its own
			// content: an enveloping XAdES or ASiC signature with a single reference, or an ETSI
			// or time-stamp structure of IMPLICIT type.
			showCertificateButton.setEnabled(false);
			showSignedButton.setEnabled(false);
			showUnsignedButton.setEnabled(false);
			saveButton.setEnabled(false);

			if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				try {
					if (UniXAdESUtils.isEnvelopingWithSingleReference(signatures)) {
						saveButton.setEnabled(true);
					}
				} catch (Exception ex) {
					// Failure to classify only leaves saving disabled; the rest of the view is
					// still set up.
					logger.error("Błąd podczas sprawdzania typu podpisu", ex);
				}
			} else if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
				// getSignatureType reads the buffer from the start, and earlier steps may have
				// left it at any position.
				documentStream.reset();
				try {
					// Kept in a field because onVerifyIntegrityClicked branches on EXPLICIT versus
					// IMPLICIT for ETSI signatures. It stays null if this call throws.
					signatureType = etsiService.getSignatureType(documentStream);
					if (signatureType.equals(SignatureType.IMPLICIT)) {
						saveButton.setEnabled(true);
					}
				} catch (Exception ex) {
					logger.error("Błąd pobrania typu podpisu", ex);
				}
				if (format.equals(SignatureFormat.TIMESTAMP)) {
					// The time-stamp tab gets a model built from the decoded token. A
					// single-selection table matches the listener attached below, which shows one
					// property value at a time.
					timestampPropsTable.setModel(new TimeStampTokenTableModel(timeStampToken));
					timestampPropsTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
					timestampPropsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				}
			}
			signatureTree.selectFirstSignature();
		}

		// Each attribute table gets one listener on both its row and its column selection model,
		// so moving between cells of the same row also fires. The main table has no show button
		// and passes null. The signed and unsigned tables pass their buttons so the listener can
		// drive them.
		PropertyRowSelectionListener mainSelectionListener = new PropertyRowSelectionListener(this, mainAttrTable, mainValueArea, null);
		mainAttrTable.getSelectionModel().addListSelectionListener(mainSelectionListener);
		mainAttrTable.getColumnModel().getSelectionModel().addListSelectionListener(mainSelectionListener);
		PropertyRowSelectionListener selectedSelectionListener = new PropertyRowSelectionListener(this, signedAttrTable, signedAttrValueArea,
				showSignedButton);
		signedAttrTable.getSelectionModel().addListSelectionListener(selectedSelectionListener);
		signedAttrTable.getColumnModel().getSelectionModel().addListSelectionListener(selectedSelectionListener);
		PropertyRowSelectionListener unsignedSelectionListener = new PropertyRowSelectionListener(this, unsignedAttrTable, unsignedValueArea,
				showUnsignedButton);
		unsignedAttrTable.getSelectionModel().addListSelectionListener(unsignedSelectionListener);
		unsignedAttrTable.getColumnModel().getSelectionModel().addListSelectionListener(unsignedSelectionListener);
		// The time-stamp table uses a different listener type, which takes no button.
		ExtendedPropertySelectionListener tstSelectionListener = new ExtendedPropertySelectionListener(this, timestampPropsTable, timestampValueArea);
		timestampPropsTable.getSelectionModel().addListSelectionListener(tstSelectionListener);
		timestampPropsTable.getColumnModel().getSelectionModel().addListSelectionListener(tstSelectionListener);

	}

	/**
	 * Zwraca liczbę podpisów
	 */
	private Integer getSignatureCount() {
		// Assumes signatures is non-null; it is only reached through initComponents, which runs
		// only when the list is non-empty.
		return signatures.size();
	}

	/**
	 * Pobiera rekurencyjnie listę wszystkich kontrasygnat podpisu.
	 */
	private void collectCounterSignatures(SignatureInfo signInfo) {
		List childSignatures = signInfo.getCounterSignatures();
		counterSignatures.addAll(childSignatures);
		for (Iterator childSig = childSignatures.iterator(); childSig.hasNext();) {
			SignatureInfo singleSignInfo = (SignatureInfo) childSig.next();
			collectCounterSignatures(singleSignInfo);
		}
	}

	/**
	 * Zwraca liczbę kontrasygnat
	 */
	private Integer getCounterSignatureCount() {
		return counterSignatures.size();
	}

	/**
	 * Called once from the constructor. The counter-signature count covers every top-level
	 * signature's whole subtree.
	 */
	private void collectAllCounterSignatures() {
		for (Iterator i = signatures.iterator(); i.hasNext();) {
			SignatureInfo sigInfo = (SignatureInfo) i.next();
			collectCounterSignatures(sigInfo);
		}
	}

	/**
	 * ASiC is a fixed, unlocalised label; the other formats come from the message bundle. The null
	 * for UNKNOWN is not reached in practice, because an unknown format never produces signatures
	 * and so never reaches initComponents.
	 */
	private String getSignatureFormatText() {
		if (format.equals(SignatureFormat.ETSI)) {
			return messages.getString("sigEtsi");
		}
		if (format.equals(SignatureFormat.XADES)) {
			return messages.getString("sigXades");
		}
		if (format.equals(SignatureFormat.ASIC)) {
			return "ASiC";
		}
		if (format.equals(SignatureFormat.TIMESTAMP)) {
			return messages.getString("timestamp");
		}
		return null;
	}

	/**
	 * Ustawia format podpisu na PAdES.
	 */
	public void setSigTypePades() {
		signatureFormatValue.setText(messages.getString("sigPades"));
	}

	/**
	 * Creates every widget first, then configures each and places it with GridBagConstraints. All
	 * four tabs are always built: main info, signers with attribute sub-tabs, and time stamp; the
	 * constructor removes the last one when it is not needed. Must run before initSignatureViews.
	 */
	private void initComponents() {

		mainTabbedPane = new JTabbedPane();
		mainTabPanel = new JPanel();
		saveButton = new JButton();
		infoPanel = new JPanel();
		signedDataPanel = new JPanel();
		signedDataInfoPanel = new JPanel();
		signedDataInfoLabel = new JLabel();
		separator1 = new JSeparator();
		signatureFormatLabel = new JLabel();
		signatureCountLabel = new JLabel();
		counterCountLabel = new JLabel();
		signatureFormatValue = new JLabel();
		signatureCountValue = new JLabel();
		counterCountValue = new JLabel();
		separator2 = new JSeparator();
		signsTabPanel = new JPanel();
		signsPanel = new JPanel();
		showCertificateButton = new JButton();
		verifyIntegrityButton = new JButton();
		signatureTreePanel = new JPanel();
		signAndCertInfoLabel = new JLabel();
		signAndCertScroll = new JScrollPane();
		signAndCertInfoTextArea = new JTextArea();
		signatureAttributesTabs = new JTabbedPane();
		mainAttrPanel = new JPanel();
		mainAttrScroll = new JScrollPane();
		// The override sets each cell's tooltip to its value's text, so long values cut off in the
		// narrow column can be read by hovering. The null branch clears the tooltip because Swing
		// reuses one renderer component for many cells, and a previous cell's tooltip would
		// otherwise stay.
		mainAttrTable = new JTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Object value = getValueAt(rowIndex, vColIndex);
					if (value != null) {
						jc.setToolTipText(value.toString());
					} else {
						jc.setToolTipText(null);
					}
				}
				return c;
			}
		};
		mainAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainValueScroll = new JScrollPane();
		mainValueArea = new JTextArea();
		mainValueLabel = new JLabel();
		signedAttrPanel = new JPanel();
		signedAttrScroll = new JScrollPane();
		// Same tooltip-on-hover override as the main attribute table.
		signedAttrTable = new JTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Object value = getValueAt(rowIndex, vColIndex);
					if (value != null) {
						jc.setToolTipText(value.toString());
					} else {
						jc.setToolTipText(null);
					}
				}
				return c;
			}
		};
		signedAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		signedValueScroll = new JScrollPane();
		signedAttrValueArea = new JTextArea();
		signedValueLabel = new JLabel();
		showSignedButton = new JButton();
		unsignedAttrPanel = new JPanel();
		unsignedAttrScroll = new JScrollPane();
		// Same tooltip-on-hover override as the main attribute table.
		unsignedAttrTable = new JTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Object value = getValueAt(rowIndex, vColIndex);
					if (value != null) {
						jc.setToolTipText(value.toString());
					} else {
						jc.setToolTipText(null);
					}
				}
				return c;
			}
		};
		unsignedAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unsignedValueScroll = new JScrollPane();
		unsignedValueArea = new JTextArea();
		unsignedValueLabel = new JLabel();
		showUnsignedButton = new JButton();
		timestampTabPanel = new JPanel();
		timestampPropsScroll = new JScrollPane();
		// Same tooltip-on-hover override as the main attribute table.
		timestampPropsTable = new JTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Object value = getValueAt(rowIndex, vColIndex);
					if (value != null) {
						jc.setToolTipText(value.toString());
					} else {
						jc.setToolTipText(null);
					}
				}
				return c;
			}
		};
		timestampPropsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		timestampValueLabel = new JLabel();
		timestampValueScroll = new JScrollPane();
		timestampValueArea = new JTextArea();

		setName("Form"); // NOI18N
		// The panel's layout becomes BorderLayout only here, so the tabbed pane added at the end
		// with CENTER fills the panel.
		setLayout(new BorderLayout());

		mainTabbedPane.setName("mainTabbedPane"); // NOI18N

		mainTabPanel.setName("mainTab"); // NOI18N
		mainTabPanel.setLayout(new GridBagLayout());
		// Same bundle as messages. Most keys in it are display phrases themselves, so each key
		// must exist in the bundle or getString throws MissingResourceException during
		// construction.
		ResourceBundle resBundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

		// The save button sits at row 1 of the main tab, right-aligned under the info panel that
		// fills row 0.
		saveButton.setText(resBundle.getString("Zapisz zawartość...")); // NOI18N
		saveButton.setName("saveButton"); // NOI18N
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onSaveClicked(evt);
			}
		});
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
		mainTabPanel.add(saveButton, gridBagConstraints);

		infoPanel.setName("jPanel1"); // NOI18N
		infoPanel.setLayout(new GridBagLayout());

		signedDataPanel.setBorder(BorderFactory.createTitledBorder(resBundle.getString("Informacje o danych podpisanych")));
		signedDataPanel.setName("jPanel4"); // NOI18N
		signedDataPanel.setLayout(new GridBagLayout());

		signedDataInfoPanel.setBackground(new java.awt.Color(255, 255, 255));
		signedDataInfoPanel.setBorder(BorderFactory.createEtchedBorder());
		signedDataInfoPanel.setName("jPanel3"); // NOI18N
		signedDataInfoPanel.setLayout(new GridBagLayout());

		signedDataInfoLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
		signedDataInfoLabel.setIcon(new javax.swing.ImageIcon("src/pl/pelritec/procertum/resources/images/sig.gif"));
		signedDataInfoLabel.setText(resBundle.getString("Informacje o danych podpisanych")); // NOI18N
		signedDataInfoLabel.setName("sigInfoLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		// Spans both columns; the rows below put captions in column 0 and values in column 1, at
		// rows 2 to 4.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
		signedDataInfoPanel.add(signedDataInfoLabel, gridBagConstraints);

		separator1.setName("jSeparator1"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		signedDataInfoPanel.add(separator1, gridBagConstraints);

		signatureFormatLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		signatureFormatLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signatureFormatLabel.setLabelFor(signatureFormatValue);
		signatureFormatLabel.setText(resBundle.getString("Format podpisu:")); // NOI18N
		signatureFormatLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		signatureFormatLabel.setName("sigTypeLabel"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 5);
		signedDataInfoPanel.add(signatureFormatLabel, gridBagConstraints);

		signatureCountLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		signatureCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signatureCountLabel.setText(resBundle.getString("Liczba podpisów:")); // NOI18N
		signatureCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		signatureCountLabel.setName("sigCountLabel"); // NOI18N

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 5);
		signedDataInfoPanel.add(signatureCountLabel, gridBagConstraints);

		counterCountLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		counterCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
		counterCountLabel.setText(resBundle.getString("Liczba kontrasygnat:")); // NOI18N
		counterCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		counterCountLabel.setName("sigCountersLabel"); // NOI18N

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 20, 5, 5);
		signedDataInfoPanel.add(counterCountLabel, gridBagConstraints);

		// Value cells take weightx 1, so extra horizontal space goes to column 1 and the captions
		// keep their natural width.
		signatureFormatValue.setText(getSignatureFormatText());
		signatureFormatValue.setName("sigTypeVal"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 5, 5, 20);
		signedDataInfoPanel.add(signatureFormatValue, gridBagConstraints);

		// Both counts are read at build time. The counter-signature count relies on
		// collectAllCounterSignatures having already run in the constructor.
		signatureCountValue.setText(getSignatureCount().toString());
		signatureCountValue.setName("countVal"); // NOI18N

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 5, 5, 20);
		signedDataInfoPanel.add(signatureCountValue, gridBagConstraints);

		counterCountValue.setText(getCounterSignatureCount().toString());
		counterCountValue.setName("counterVal"); // NOI18N

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 5, 5, 20);
		signedDataInfoPanel.add(counterCountValue, gridBagConstraints);

		separator2.setName("jSeparator2"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0D;
		// The bottom separator is the only element with vertical weight in this panel, so it
		// absorbs the extra height and keeps the info rows packed at the top.
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		signedDataInfoPanel.add(separator2, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		signedDataPanel.add(signedDataInfoPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		infoPanel.add(signedDataPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		mainTabPanel.add(infoPanel, gridBagConstraints);

		mainTabbedPane.addTab(resBundle.getString("sigMain"), mainTabPanel); // NOI18N

		signsTabPanel.setName("signsTab"); // NOI18N
		signsTabPanel.setLayout(new GridBagLayout());

		signsPanel.setBorder(BorderFactory.createTitledBorder(resBundle.getString("sigSigns")));
		signsPanel.setName("jPanel2"); // NOI18N
		signsPanel.setLayout(new GridBagLayout());

		showCertificateButton.setText(resBundle.getString("Wyświetl certyfikat")); // NOI18N
		showCertificateButton.setName("sigsShowCert"); // NOI18N
		showCertificateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onShowCertificateClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
		signsPanel.add(showCertificateButton, gridBagConstraints);

		verifyIntegrityButton.setText(resBundle.getString("Weryfikuj integralność")); // NOI18N
		verifyIntegrityButton.setName("verifyIntegrityButton"); // NOI18N
		verifyIntegrityButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onVerifyIntegrityClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		signsPanel.add(verifyIntegrityButton, gridBagConstraints);

		signatureTreePanel.setBorder(BorderFactory.createEtchedBorder());
		signatureTreePanel.setName("signsTree"); // NOI18N
		signatureTreePanel.setLayout(new BorderLayout());

		gridBagConstraints = new GridBagConstraints();

		// weighty 2 and the extra 30 pixels of internal height give the tree most of the signers
		// panel's vertical space.
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 30;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 2.0D;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 10);
		signsPanel.add(signatureTreePanel, gridBagConstraints);

		signAndCertInfoLabel.setText(resBundle.getString("Informacje o podpisie i certyfikacie podpisującego:")); // NOI18N
		signAndCertInfoLabel.setName("jLabel1"); // NOI18N
		// Reads the flag while it still holds false, since the setter can only be called after
		// construction. The label and its text area therefore start hidden until
		// setSignAndCertInfoTextAreaVisible(true).
		signAndCertInfoLabel.setVisible(signAndCertInfoVisible);
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
		signsPanel.add(signAndCertInfoLabel, gridBagConstraints);

		signAndCertScroll.setBorder(BorderFactory.createEtchedBorder());
		signAndCertScroll.setName("jScrollPane3"); // NOI18N
		signAndCertScroll.setVisible(signAndCertInfoVisible);

		signAndCertInfoTextArea.setEditable(false);
		signAndCertInfoTextArea.setColumns(20);
		signAndCertInfoTextArea.setFont(new Font("Arial", Font.PLAIN, 11));
		signAndCertInfoTextArea.setLineWrap(true);
		signAndCertInfoTextArea.setRows(2);
		signAndCertInfoTextArea.setWrapStyleWord(true);
		signAndCertInfoTextArea.setName("signAndCertInfoTextArea");
		signAndCertScroll.setViewportView(signAndCertInfoTextArea);
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 15;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		signsPanel.add(signAndCertScroll, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		signsTabPanel.add(signsPanel, gridBagConstraints);

		signatureAttributesTabs.setName("signatureAttributesTabbedPane"); // NOI18N

		mainAttrPanel.setName("jPanel5"); // NOI18N
		mainAttrPanel.setLayout(new GridBagLayout());

		mainAttrScroll.setBorder(BorderFactory.createEtchedBorder());
		mainAttrScroll.setName("jScrollPane4"); // NOI18N

		// A two-column, read-only model is placed here only as a placeholder. canEdit is indexed
		// by column, so both columns refuse editing. Rows arrive later when the property builders
		// below supply whole new models.
		mainAttrTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Pole", "Wartość" }) {
			boolean[] canEdit = new boolean[] { false, false };

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		mainAttrTable.setIntercellSpacing(new Dimension(0, 1));
		mainAttrTable.setName("signatureTableMain"); // NOI18N
		mainAttrTable.setShowHorizontalLines(false);
		mainAttrTable.setShowVerticalLines(false);
		mainAttrScroll.setViewportView(mainAttrTable);
		// getParent() is the scroll pane's viewport only after setViewportView, so this must
		// follow it. The empty area under the rows then matches the table background instead of
		// the panel colour.
		Color color = UIManager.getDefaults().getColor("Table.background");
		mainAttrTable.getParent().setBackground(color);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		// Weights 0.6 and 0.4 split extra height between the table and the value area. For
		// example, 100 spare pixels give about 60 to the table and 40 to the value text.
		gridBagConstraints.weighty = 0.6D;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
		mainAttrPanel.add(mainAttrScroll, gridBagConstraints);

		mainValueScroll.setBorder(BorderFactory.createEtchedBorder());
		mainValueScroll.setName("jScrollPane5"); // NOI18N

		mainValueArea.setEditable(false);
		mainValueArea.setBackground(Color.WHITE);
		mainValueArea.setColumns(20);
		// A monospaced font keeps long hex values, such as digests and signature values, aligned
		// when they wrap.
		mainValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		mainValueArea.setLineWrap(true);
		mainValueArea.setWrapStyleWord(true);
		mainValueArea.setName("valMain"); // NOI18N
		mainValueScroll.setViewportView(mainValueArea);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.4D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
		mainAttrPanel.add(mainValueScroll, gridBagConstraints);

		mainValueLabel.setText(resBundle.getString("Wartość:")); // NOI18N
		mainValueLabel.setName("jLabel2"); // NOI18N
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		mainAttrPanel.add(mainValueLabel, gridBagConstraints);
		signatureAttributesTabs.addTab(resBundle.getString("sigMain"), mainAttrPanel); // NOI18N

		signedAttrPanel.setName("jPanel6"); // NOI18N
		signedAttrPanel.setLayout(new GridBagLayout());

		signedAttrScroll.setBorder(BorderFactory.createEtchedBorder());
		signedAttrScroll.setName("jScrollPane6"); // NOI18N

		signedAttrTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Pole", "Wartość" }) {
			boolean[] canEdit = new boolean[] { false, false };

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		signedAttrTable.setIntercellSpacing(new Dimension(0, 1));
		signedAttrTable.setName("signedAttributesTable"); // NOI18N
		signedAttrTable.setShowHorizontalLines(false);
		signedAttrTable.setShowVerticalLines(false);
		signedAttrScroll.setViewportView(signedAttrTable);
		color = UIManager.getDefaults().getColor("Table.background");
		signedAttrTable.getParent().setBackground(color);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.6D;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
		signedAttrPanel.add(signedAttrScroll, gridBagConstraints);

		signedValueScroll.setBorder(BorderFactory.createEtchedBorder());
		signedValueScroll.setName("jScrollPane7"); // NOI18N

		signedAttrValueArea.setEditable(false);
		signedAttrValueArea.setBackground(Color.WHITE);
		signedAttrValueArea.setColumns(20);
		signedAttrValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		signedAttrValueArea.setLineWrap(true);
		signedAttrValueArea.setWrapStyleWord(true);
		signedAttrValueArea.setName("signedAttributeValueTextArea"); // NOI18N
		signedValueScroll.setViewportView(signedAttrValueArea);
		signedAttrValueArea.getAccessibleContext().setAccessibleName("");
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.4D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		signedAttrPanel.add(signedValueScroll, gridBagConstraints);

		signedValueLabel.setText(resBundle.getString("Wartość:")); // NOI18N
		signedValueLabel.setName("jLabel3"); // NOI18N
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		signedAttrPanel.add(signedValueLabel, gridBagConstraints);

		showSignedButton.setText(resBundle.getString("Pokaż")); // NOI18N
		showSignedButton.setName("showSignedButton"); // NOI18N
		// Both show buttons end in showSelectedProperty: this one through onShowSignedClicked, the
		// unsigned one directly. What they open depends only on the selected property.
		showSignedButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onShowSignedClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		signedAttrPanel.add(showSignedButton, gridBagConstraints);

		signatureAttributesTabs.addTab(resBundle.getString("sigSignedAttr"), signedAttrPanel); // NOI18N

		unsignedAttrPanel.setName("jPanel7"); // NOI18N
		unsignedAttrPanel.setLayout(new GridBagLayout());

		unsignedAttrScroll.setBorder(BorderFactory.createEtchedBorder());
		unsignedAttrScroll.setName("jScrollPane8"); // NOI18N

		unsignedAttrTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Pole", "Wartość" }) {
			boolean[] canEdit = new boolean[] { false, false };

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		unsignedAttrTable.setIntercellSpacing(new Dimension(0, 1));
		unsignedAttrTable.setName("signatureTableUnsigned"); // NOI18N
		unsignedAttrTable.setShowHorizontalLines(false);
		unsignedAttrTable.setShowVerticalLines(false);
		unsignedAttrScroll.setViewportView(unsignedAttrTable);
		color = UIManager.getDefaults().getColor("Table.background");
		unsignedAttrTable.getParent().setBackground(color);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.6D;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
		unsignedAttrPanel.add(unsignedAttrScroll, gridBagConstraints);

		unsignedValueScroll.setBorder(BorderFactory.createEtchedBorder());
		unsignedValueScroll.setName("jScrollPane9"); // NOI18N

		unsignedValueArea.setBackground(Color.WHITE);
		unsignedValueArea.setColumns(20);
		unsignedValueArea.setEditable(false);
		unsignedValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		unsignedValueArea.setLineWrap(true);
		unsignedValueArea.setWrapStyleWord(true);
		unsignedValueArea.setName("valUnsigned"); // NOI18N
		unsignedValueScroll.setViewportView(unsignedValueArea);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.4D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		unsignedAttrPanel.add(unsignedValueScroll, gridBagConstraints);

		unsignedValueLabel.setText(resBundle.getString("Wartość:")); // NOI18N
		unsignedValueLabel.setName("jLabel4"); // NOI18N
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		unsignedAttrPanel.add(unsignedValueLabel, gridBagConstraints);

		showUnsignedButton.setText(resBundle.getString("Pokaż")); // NOI18N
		showUnsignedButton.setName("showUnsignedButton"); // NOI18N
		showUnsignedButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showSelectedProperty(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
		unsignedAttrPanel.add(showUnsignedButton, gridBagConstraints);

		signatureAttributesTabs.addTab(resBundle.getString("sigUnsignedAttr"), unsignedAttrPanel); // NOI18N

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 2.0D;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		// The attribute sub-tabs sit below the signers panel with weighty 2, so they take most of
		// the tab's height.
		signsTabPanel.add(signatureAttributesTabs, gridBagConstraints);

		mainTabbedPane.addTab(resBundle.getString("sigSigns"), signsTabPanel); // NOI18N

		timestampTabPanel.setName("tstTab"); // NOI18N
		timestampTabPanel.setLayout(new GridBagLayout());

		timestampPropsScroll.setBorder(BorderFactory.createEtchedBorder());
		timestampPropsScroll.setName("jScrollPane10"); // NOI18N

		timestampPropsTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Pole", "Wartość" }) {
			boolean[] canEdit = new boolean[] { false, false };

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		timestampPropsTable.setIntercellSpacing(new Dimension(0, 1));
		timestampPropsTable.setName("timestampPropertiesTable"); // NOI18N
		timestampPropsTable.setShowHorizontalLines(false);
		timestampPropsTable.setShowVerticalLines(false);
		timestampPropsScroll.setViewportView(timestampPropsTable);
		color = UIManager.getDefaults().getColor("Table.background");
		timestampPropsTable.getParent().setBackground(color);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.6D;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
		timestampTabPanel.add(timestampPropsScroll, gridBagConstraints);

		timestampValueLabel.setText(resBundle.getString("Wartość:")); // NOI18N
		timestampValueLabel.setName("jLabel5"); // NOI18N
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		timestampTabPanel.add(timestampValueLabel, gridBagConstraints);

		timestampValueScroll.setBorder(BorderFactory.createEtchedBorder());
		timestampValueScroll.setName("jScrollPane11"); // NOI18N

		timestampValueArea.setBackground(Color.WHITE);
		timestampValueArea.setColumns(20);
		timestampValueArea.setEditable(false);
		timestampValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		timestampValueArea.setLineWrap(true);
		timestampValueArea.setRows(5);
		timestampValueArea.setWrapStyleWord(true);
		timestampValueArea.setName("timestampPropertyValueTextArea"); // NOI18N
		timestampValueScroll.setViewportView(timestampValueArea);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.4D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
		timestampTabPanel.add(timestampValueScroll, gridBagConstraints);

		// Always added; the constructor removes it unless the input was detected as a time-stamp
		// token.
		mainTabbedPane.addTab(resBundle.getString("Znacznik czasu"), timestampTabPanel); // NOI18N

		add(mainTabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Thin wrapper so the signed-attributes button shares the handler used by the
	 * unsigned-attributes button.
	 */
	private void onShowSignedClicked(ActionEvent evt) {
		showSelectedProperty(evt);
	}

	/**
	 * Dispatches on the OID of selectedProperty, which the table listeners are expected to set
	 * before a show button is clicked. A time-stamp-token attribute opens a nested signature
	 * dialog, a certificate-values attribute opens a certificate list, and any other OID does
	 * nothing.
	 */
	private void showSelectedProperty(ActionEvent evt) {
		ObjectID oid = selectedProperty.getOid();
		
		if (pl.pelritec.procertum.ObjectID.timeStampToken.equals(oid)) {
			showTimeStampValue(selectedProperty);
		} else if (pl.pelritec.procertum.ObjectID.id_aa_ets_certValues.equals(oid)) {
			showCertificateValues(selectedProperty);
		}
	}

	/**
	 * Expects the property value to be a List of certificates, which is converted for the
	 * selection dialog. Both filters are switched off so expired and non-qualified certificates
	 * are listed as well. Failures are only logged; the user gets no message.
	 */
	private void showCertificateValues(Property property) {
		try {
			Component parent = SwingUtilities.getRoot(this);
			List certs = (List) property.getValue();
			Collection icertificates = CertificateUtils.convert(certs);
			CertificateSelectionDialog dialog;
			// The modal dialog is owned by this panel's top-level window when that is a JDialog or
			// JFrame, and is unowned otherwise.
			if (parent instanceof JDialog) {
				dialog = new CertificateSelectionDialog((JDialog) parent, true, icertificates);
			} else if (parent instanceof JFrame) {
				dialog = new CertificateSelectionDialog((JFrame) parent, true, icertificates);
			} else {
				dialog = new CertificateSelectionDialog((JFrame) null, true, icertificates);
			}
			dialog.setFilterExpiredCertificatesSelected(false);
			dialog.setFilterQualifiedCertificatesSelected(false);
			dialog.setTitle(messages.getString("certificateValues"));
			dialog.setModal(true);
			dialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
			dialog.setVisible(true);
		} catch (Exception ex) {
			logger.error("Błąd podczas wizualizacji listy certyfikatów", ex);
		}
	}

	/**
	 * Opens another SignatureDialog on the embedded token bytes, then hands it the data the token
	 * covers as its signed document. For CMS formats that is the raw signature value of
	 * signerInfo; for XAdES and ASiC it is the canonicalised SignatureValue element. The nested
	 * dialog can then verify the token against those bytes through its TIMESTAMP verification
	 * path, without asking for a file.
	 */
	private void showTimeStampValue(Property property) {
		try {
			byte[] timeStampTokenBytes = property.getByteValue();
			SignatureDialog dialog = null;
			Component parent = SwingUtilities.getRoot(this);
			if (parent instanceof JDialog) {
				dialog = new SignatureDialog((JDialog) parent, new ByteArrayInputStream(timeStampTokenBytes));
			} else if (parent instanceof JFrame) {
				dialog = new SignatureDialog((JFrame) parent, new ByteArrayInputStream(timeStampTokenBytes));
			} else {
				dialog = new SignatureDialog(new ByteArrayInputStream(timeStampTokenBytes));
			}
			byte[] signatureValueBytes;
			if (isCadesFormat(format)) {
				signatureValueBytes = signerInfo.getSignatureValue();
			} else {
				signatureValueBytes = getSignatureValueBytes(xadesSignature);
			}
			dialog.setSignedDocument(signatureValueBytes);
			dialog.setTitle(messages.getString("Znacznik czasu"));
			dialog.setModal(true);
			dialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
			dialog.setVisible(true);

		} catch (Exception ex) {
			logger.error("Błąd podczas wizualizacji znacznika czasu", ex);
		}
	}

	/**
	 * Finds the SignatureValue element either directly by its Id, or through the Signature
	 * element's Id and its ds:SignatureValue child. It then copies namespace declarations onto
	 * that element so it canonicalises on its own, and returns inclusive C14N bytes. Throws
	 * RuntimeException when neither element has an Id. Example: with no SignatureValue Id and
	 * Signature Id "S1", the element with Id "S1" is looked up and its SignatureValue child is
	 * canonicalised.
	 */
	private byte[] getSignatureValueBytes(XAdESSignature signature) throws IOException {
		String signatureValueId = signature.getSignatureValue().getId();
		Element signatureValueElement = null;

		if (StringUtils.isBlank(signatureValueId)) {
			String signatureId = signature.getId();
			if (StringUtils.isBlank(signatureId)) {
				throw new RuntimeException("One of Signature or SignatureValue elements must have Id attribute");
			} else {
				Element signatureElement = DOMUtil.getElementById(xmlDocument, signatureId);
				signatureValueElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
				DOMUtils.distributeNSDeclarations(signatureValueElement);
			}
		} else {
			signatureValueElement = DOMUtil.getElementById(xmlDocument, signatureValueId);
			DOMUtils.distributeNSDeclarations(signatureValueElement);
		}
		return DOMUtil.canonizeNode(signatureValueElement, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	}

	/**
	 * Time-stamp tokens are CMS structures, so they share the CMS branches with ETSI signatures
	 * throughout the panel.
	 */
	private boolean isCadesFormat(SignatureFormat format) {
		if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Offers a file name, writes the embedded signed content there, and reports success or failure
	 * in a dialog. The cursor is reset and the output stream closed in finally, including when the
	 * user cancels and the stream is null.
	 */
	private void onSaveClicked(ActionEvent evt) {
		FileOutputStream outStream = null;
		String suggestedFileName;
		if (StringUtils.isBlank(signedDocumentFileName)) {
			suggestedFileName = "";
		} else {
			suggestedFileName = signedDocumentFileName;
		}
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			outStream = showSaveAsDialog(null, suggestedFileName, true);

			if (outStream == null) {
				return;
			}

			// A fresh SignedDataStream is built from the rewound buffer, and this local one
			// shadows the field, whose content stream parseETSI has already drained. The embedded
			// content is then copied to the file. Saving is enabled only for IMPLICIT structures,
			// so content is present.
			if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
				documentStream.reset();
				SignedDataStream signedDataStream = new SignedDataStream(documentStream);
				InputStream signedDataInputStream = signedDataStream.getInputStream();
				IOUtils.copy(signedDataInputStream, outStream);
			} else if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				// For XADES and ASIC, the content is extracted from the parsed DOM rather than
				// from the raw bytes.
				UniXAdESUtils.getContent(xmlDocument, outStream);
			}
			logger.info("Dane zostały zapisane");
			showConfirmSuccess();
		} catch (Throwable th) {
			logger.error("Błąd zapisu pliku", th);
			FaultUtils.showFault(SignaturePanel.this, messages.getString("Błąd zapisu pliku"), th);
		} finally {
			IOUtils.closeQuietly(outStream);
			setCursor(null);
		}
	}

	/**
	 * Metoda wyświetla okno dialogowe umożliwiające wybór nazwy i lokalizacji pliku do zapisu danych.
	 * 
	 * @param title
	 *            tytuł okna dialogowego
	 * @param defaultName
	 *            domyślna nazwa pliku
	 * @param includeAllFiles
	 *            dołączyć filtr akceptujący wszystkie pliki
	 * @return strumień wyjściowy do zapisu
	 */
	public FileOutputStream showSaveAsDialog(String title, String defaultName, boolean includeAllFiles) {
		JFileChooser dlgFinalFile = null;
		File selectedFile = null;
		FileOutputStream out = null;
		boolean success = false;

		// The chooser starts in lastDirectory, which each accepted choice updates, so a reopened
		// dialog appears in the folder the user last picked.
		dlgFinalFile = new JFileChooser(getLastDirectory());

		if (title == null) {
			dlgFinalFile.setDialogTitle(messages.getString("saveIn"));
		} else {
			dlgFinalFile.setDialogTitle(title);
		}
		if (defaultName != null) {
			dlgFinalFile.setSelectedFile(new File(defaultName));
		}
		dlgFinalFile.setAcceptAllFileFilterUsed(includeAllFiles);

		int finalDialogReturnValue = dlgFinalFile.showSaveDialog(SignaturePanel.this);

		if (finalDialogReturnValue != JFileChooser.APPROVE_OPTION) {
			return null;
		} else {
			selectedFile = dlgFinalFile.getSelectedFile();
			if (selectedFile != null) {
				setLastDirectory(selectedFile.getParent());
			}
		}
		logger.debug("Plik zostanie zapisany w: " + selectedFile);
		// A new file needs no confirmation. For an existing one, any answer other than the
		// overwrite option leads to the recursive call below, e.g. picking an existing report.pdf
		// and declining shows the dialog again with report.pdf prefilled.
		if (showConfirmOverrideDialog(selectedFile.getPath())) {
			try {
				out = new FileOutputStream(selectedFile);
				success = true;
			} catch (FileNotFoundException ex) {
				success = false;
			}
			if (success) {
				return out;
			} else {
				logger.info("Brak uprawnień do zapisu");
				showConfirmNoAccess(selectedFile.getPath());
				return showSaveAsDialog(title, selectedFile.getName(), includeAllFiles);
			}
		} else {
			return showSaveAsDialog(title, selectedFile.getName(), includeAllFiles);
		}
	}

	/**
	 * Returns true only when the user explicitly picks the first option; closing the dialog
	 * counts as a refusal to overwrite.
	 */
	public boolean showConfirmOverrideDialog(String fileToOverride) {
		// Only a file that already exists triggers the question. The "don't overwrite" option is
		// the initial choice, so just pressing Enter keeps the file.
		File file = new File(fileToOverride);

		if (file.exists()) {
			String options[] = { messages.getString("yesOverride"), messages.getString("noDontOverride") };
			return (JOptionPane.showOptionDialog(null, messages.getString("fileExists") + "\n\n" + file.toString() + "\n\n"
					+ messages.getString("overrideFile") + "\n\n", messages.getString("error"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
					null, options, options[1]) == JOptionPane.YES_OPTION) ? true : false;
		} else {
			return true;
		}
	}

	/**
	 * Shows the parent directory of the failed path, since the problem is writing into that
	 * folder. It has one OK option and returns true whatever the user does; showSaveAsDialog
	 * ignores the result.
	 */
	public boolean showConfirmNoAccess(String fileToOverride) {
		File file = new File(fileToOverride);
		String options[] = { messages.getString("okButton") };
		JOptionPane.showOptionDialog(null, messages.getString("noAccess") + "\n" + file.getParent(), messages.getString("error"), JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
		return true;
	}

	/**
	 * Single-option confirmation; always returns true.
	 */
	public boolean showConfirmSuccess() {
		String options[] = { messages.getString("okButton") };
		JOptionPane.showOptionDialog(null, messages.getString("saveSuccess"), messages.getString("success"), JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
		return true;
	}

	/**
	 * Shared by the save dialog and the verification choosers, which all update it. Only
	 * showSaveAsDialog reads it back as a starting folder.
	 */
	private void setLastDirectory(String path) {
		lastDirectory = path;
	}

	private String getLastDirectory() {
		return lastDirectory;
	}

	/**
	 * Checks the selected input against its signed data and reports the outcome in a dialog and in
	 * the sign-and-cert text area. Where the data is not inside the signature, it comes from
	 * setSignedDocument bytes if present, otherwise from a file or folder the user chooses. A
	 * cancel in any chooser returns immediately, leaving the text area unchanged; the finally
	 * block still restores the cursor.
	 */
	private void onVerifyIntegrityClicked(ActionEvent evt) {
		boolean isVerified = false;
		Throwable throwedException = null;
		File selectedFile = null;
		FileInputStream documentStreamFile = null;

		// Every validate call reads the buffered signature from its start, and earlier actions may
		// have left it anywhere.
		documentStream.reset();
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				// For XML signatures only the first top-level signature's references choose the
				// verification path, even when the file holds several signatures.
				SignatureInfo sigInfo = (SignatureInfo) signatures.get(0);
				SignedDataReference sdReference = (SignedDataReference) sigInfo.getSignedDataReferences().get(0);
				URI documentUri = sdReference.getURI();
				// With several references, the user is asked for a folder only when some reference
				// points to local data. The chooser starts in signedDocumentsDir when that is an
				// existing directory. XAdES then validates against the folder, while ASiC
				// validates from the container alone even after a folder was chosen.
				if (sigInfo.getSignedDataReferences().size() > 1) {
					if (UniXAdESUtils.hasReferencesToLocalData(sigInfo)) {
						logger.debug("Wskazywanie katalogu z danymi do weryfikacji integralności");
						JFileChooser chooseFolder = new JFileChooser();
						if (signedDocumentsDir != null && signedDocumentsDir.isDirectory()) {
							chooseFolder.setCurrentDirectory(signedDocumentsDir);
						}
						chooseFolder.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooseFolder.setDialogTitle(messages.getString("chooseDir"));
						int selectionResult = chooseFolder.showOpenDialog(this);
						if (selectionResult == JFileChooser.CANCEL_OPTION) {
							return;
						}
						if (selectionResult == JFileChooser.APPROVE_OPTION) {
							File selectedDir = chooseFolder.getSelectedFile();
							logger.debug("Wskazano katalog: {}", selectedDir);
							String folderPath = selectedDir.getPath();
							setLastDirectory(folderPath);
							if (format.equals(SignatureFormat.XADES)) {
								xadesService.validate(documentStream, folderPath);
							} else if (format.equals(SignatureFormat.ASIC)) {
								asicService.validate(documentStream);
							}
							isVerified = true;
						}
					} else {					
						if (format.equals(SignatureFormat.XADES)) {
							xadesService.validate(documentStream);
						} else if (format.equals(SignatureFormat.ASIC)) {
							asicService.validate(documentStream);
						}
						isVerified = true;
					}
				} else if (documentUri == null || documentUri.toString().startsWith("#") || StringUtils.isBlank(documentUri.toString())
						|| format.equals(SignatureFormat.ASIC)) {
					if (format.equals(SignatureFormat.XADES)) {
						xadesService.validate(documentStream);
					} else if (format.equals(SignatureFormat.ASIC)) {
						asicService.validate(documentStream);
					}
					isVerified = true;
				} else if (signedDocument != null) {
					xadesService.validate(documentStream, new ByteArrayInputStream(signedDocument));
					isVerified = true;
				} else {
					JFileChooser choosePayload = new JFileChooser();
					// The chooser is preset with signedDocumentFileName. The file's parent folder
					// is also passed to the validator when File reports one; getParent is null for
					// a bare file name.
					if (signedDocumentFileName != null) {
						choosePayload.setSelectedFile(new File(signedDocumentFileName));
					}
					choosePayload.setDialogTitle(messages.getString("chooseFile"));
					int selectionResult = choosePayload.showOpenDialog(this);
					if (selectionResult == JFileChooser.CANCEL_OPTION) {
						return;
					}
					if (selectionResult == JFileChooser.APPROVE_OPTION) {
						File selectedFile2 = choosePayload.getSelectedFile();
						String folderPath = selectedFile2.getParent();
						setLastDirectory(folderPath);

						documentStreamFile = new FileInputStream(selectedFile2);
						if (folderPath != null) {
							xadesService.validate(documentStream, documentStreamFile, folderPath);
						} else {
							xadesService.validate(documentStream, documentStreamFile);
						}
						isVerified = true;
					}
				}

			} else if (format.equals(SignatureFormat.ETSI)) {
				// EXPLICIT CMS signatures need the detached data, taken from signedDocument or a
				// chosen file. IMPLICIT ones carry it, so null is passed as the data stream.
				if (signatureType.equals(SignatureType.EXPLICIT)) {
					if (signedDocument != null) {
						etsiService.validate(documentStream, new ByteArrayInputStream(signedDocument));
						isVerified = true;
					} else {
						JFileChooser documentFileChooser = new JFileChooser();
						if (signedDocumentFileName != null) {
							documentFileChooser.setSelectedFile(new File(signedDocumentFileName));
						}
						documentFileChooser.setDialogTitle(messages.getString("chooseFile"));
						int selectionResult = documentFileChooser.showOpenDialog(this);
						if (selectionResult == JFileChooser.CANCEL_OPTION) {
							return;
						}
						if (selectionResult == JFileChooser.APPROVE_OPTION) {
							selectedFile = documentFileChooser.getSelectedFile();
							if (selectedFile != null) {
								setLastDirectory(selectedFile.getParent());
							}
							documentStreamFile = new FileInputStream(selectedFile);
							etsiService.validate(documentStream, documentStreamFile);
							isVerified = true;
						}
					}
				} else if (signatureType.equals(SignatureType.IMPLICIT)) {
					etsiService.validate(documentStream,null);
					isVerified = true;
				}
			} else if (format.equals(SignatureFormat.TIMESTAMP)) {
				// The token is checked against signedDocument when supplied, which is how a nested
				// dialog opened from showTimeStampValue verifies without a file. Otherwise a file
				// is chosen and its content is checked.
				if (signedDocument != null) {
					UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), signedDocument);
					isVerified = true;
				} else {
					JFileChooser documentFileChooser = new JFileChooser();
					if (signedDocumentFileName != null) {
						documentFileChooser.setSelectedFile(new File(signedDocumentFileName));
					}
					documentFileChooser.setDialogTitle(messages.getString("chooseFile"));
					int selectionResult = documentFileChooser.showOpenDialog(this);
					if (selectionResult == JFileChooser.CANCEL_OPTION) {
						return;
					}
					if (selectionResult == JFileChooser.APPROVE_OPTION) {
						selectedFile = documentFileChooser.getSelectedFile();
						if (selectedFile != null) {
							setLastDirectory(selectedFile.getParent());
						}
						documentStreamFile = new FileInputStream(selectedFile);
						UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), documentStreamFile);
						isVerified = true;
					}
				}
			}
		} catch (Throwable th) {
			isVerified = false;
			throwedException = th;
			logger.error("Błąd weryfikacji integralności podpisu", th);
		} finally {
			setCursor(null);
			// Only the user-chosen data file is closed. The buffered signature stream stays open
			// because every other action reuses it.
			IOUtils.closeQuietly(documentStreamFile);
		}

		if (isVerified == true) {
			signAndCertInfoTextArea.setText(messages.getString("verifiedOK"));
			JOptionPane.showMessageDialog(this, messages.getString("verifiedOK"), messages.getString("success"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// The failure text is the localised message followed by the exception's message on its
			// own line.
			signAndCertInfoTextArea.setText(messages.getString("verifiedError") + SystemUtils.LINE_SEPARATOR + throwedException.getMessage());
			FaultUtils.showFault(SignaturePanel.this, messages.getString("verifiedError"), throwedException);
		}
		// Moves the caret to the start so the text area shows the top of the message rather than
		// scrolling to its end.
		signAndCertInfoTextArea.setCaretPosition(0);
	}

	/**
	 * Safe to call on a panel that showed the no-data message, because the button then does not
	 * exist.
	 */
	public void setVerifyIntegrityButtonVisible(boolean visible) {
		if (verifyIntegrityButton != null) {
			verifyIntegrityButton.setVisible(visible);
		}
	}

	/**
	 * Takes the tree as the first child of the tree panel, which initSignatureViews made its only
	 * component. The local variable shadows the field. Nothing happens when the tree has no
	 * selected certificate. A CertificateException from the dialog constructors is only logged,
	 * and the wait cursor is reset in finally.
	 */
	private void onShowCertificateClicked(ActionEvent evt) {
		SignatureTree signatureTree = (SignatureTree) signatureTreePanel.getComponent(0);
		if (signatureTree.getSelectedCertificate() != null) {
			try {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));

				CertificateDialog dialog = null;
				Component parent = SwingUtilities.getRoot(this);
				if (parent instanceof JDialog) {
					dialog = new CertificateDialog((JDialog) parent, signatureTree.getSelectedCertificate());
				} else if (parent instanceof JFrame) {
					dialog = new CertificateDialog((JFrame) parent, signatureTree.getSelectedCertificate());
				} else {
					dialog = new CertificateDialog(signatureTree.getSelectedCertificate());
				}
				dialog.setModal(true);
				dialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
				dialog.setVisible(true);

			} catch (CertificateException ce) {
				logger.error("Błąd pobierania certyfikatu", ce);
			} finally {
				setCursor(null);
			}
		}
	}

	/**
	 * Used as the suggested name in the save dialog (a blank value gives an empty suggestion) and
	 * as the preselected file in the verification choosers.
	 */
	public void setSignedDocumentFileName(String signedFileName) {
		signedDocumentFileName = signedFileName;
	}

	/**
	 * When set, verification of a single external XAdES reference, an EXPLICIT ETSI signature or a
	 * time-stamp token uses these bytes instead of asking for a file.
	 */
	public void setSignedDocument(byte[] data) {
		signedDocument = data;
	}

	/**
	 * Metoda zwraca true, jeśli informacja o podpisie i certyfikacie podpisującego powinna się pokazać.
	 * 
	 * @return true, jeśli to pole powinno być widoczne
	 */
	public boolean isSignAndCertInfoTextAreaVisible() {
		return signAndCertInfoVisible;
	}

	/**
	 * Metoda ustawia widoczność tego pola. Domyślnie pole nie jest wyświetlane.
	 * 
	 * @param visible
	 *            true, jeśli to pole ma być wyświetlane
	 */
	public void setSignAndCertInfoTextAreaVisible(boolean visible) {
		// Requires the widgets built by initComponents, so it must be called only on a panel that
		// found signatures. The flag is kept for the getter.
		signAndCertInfoVisible = visible;
		signAndCertScroll.setVisible(visible);
		signAndCertInfoLabel.setVisible(visible);
	}

	/**
	 * Only a starting point for the folder chooser in multi-reference XAdES and ASiC verification.
	 * It is ignored unless it names an existing directory.
	 */
	public void setSignedDocumentsDir(File signedDocumentsDir) {
		this.signedDocumentsDir = signedDocumentsDir;
	}

	/**
	 * Table model for the unsigned-attributes tab. Rows come from the panel's current
	 * xadesSignature for XAdES and ASiC, or from its signerInfo for CMS formats, so those fields
	 * must already point at the selected signature when it is built. An UNKNOWN format yields an
	 * empty model.
	 */
	class UnsignedPropertiesBuilder extends PropertyTableModel {
		public UnsignedPropertiesBuilder(SignatureInfo signatureInfo, X509Certificate certificate) {
			SignaturePropertiesParser propParser = new SignaturePropertiesParser();
			if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				List xadesUnsignedProperties = propParser.parseXAdESUnsignedProperties(xadesSignature);
				properties.addAll(xadesUnsignedProperties);
			} else if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
				List cadesUnsignedProperties = propParser.parseCAdESUnsignedProperties(signerInfo);
				properties.addAll(cadesUnsignedProperties);
			}
		}

	}

	/**
	 * Table model for the signed-attributes tab. It picks its source like
	 * UnsignedPropertiesBuilder: the panel's xadesSignature for XAdES and ASiC, or its signerInfo
	 * for CMS formats.
	 */
	class SignedPropertiesBuilder extends PropertyTableModel {

		public SignedPropertiesBuilder(SignatureInfo signatureInfo) {
			SignaturePropertiesParser propParser = new SignaturePropertiesParser();
			if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				List xadesSignedProperties = propParser.parseXAdESSignedProperties(xadesSignature);
				properties.addAll(xadesSignedProperties);
			} else if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
				List cadesSignedProperties = propParser.parseCAdESSignedProperties(signerInfo);
				properties.addAll(cadesSignedProperties);
			}
		}
	}

	/**
	 * Table model for the main attribute tab. It adds issuer and serial-number rows when the
	 * helpers return them, then format-specific rows, and always ends with the signature-value
	 * row. For TIMESTAMP neither format branch matches, so only the certificate rows and the
	 * signature value appear.
	 */
	class CertificatePropertiesBuilder extends PropertyTableModel {
		public CertificatePropertiesBuilder(SignatureInfo signatureInfo, X509Certificate certificate) {
			Property prop;

			prop = CertificateInfoHelpers.getIssuerProperty(certificate);
			if (prop != null) {
				properties.add(prop);
			}

			prop = CertificateInfoHelpers.getSerialNumberProperty(certificate);
			if (prop != null) {
				properties.add(prop);
			}

			if (format.equals(SignatureFormat.ETSI)) {
				// The version is shown with a "V" prefix, e.g. signer-info version 1 appears as
				// "V1". The digest algorithm row stays blank if its name cannot be resolved.
				properties.add(new Property(bundle.getString("certPropVer"), "V" + signerInfo.getVersion(), 1));
				String algName = "";
				try {
					algName = signerInfo.getDigestAlgorithm().getImplementationName();
				} catch (NoSuchAlgorithmException e) {
					logger.error("Błąd pobierania nazwy algorytmu skrótu", e);
				}
				properties.add(new Property(bundle.getString("sigAlg"), algName, 1));
			} else if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				List l = xadesSignature.getSignedInfo().getReferences();
				Reference tmpRef;
				StringBuilder val = new StringBuilder();
				// The printed number uses the loop index, so skipped references still use up a
				// number. For example, references [document, signed properties, attachment] are
				// listed as [1] and [3].
				for (int i = 0; i < l.size(); i++) {
					tmpRef = (Reference) l.get(i);
					// References whose Type equals this URI are left out of the listing.
					if ("http://uri.solsavan.org/01903#SignedProperties".equals(tmpRef.getType())) {
						continue;
					}
					val.append(bundle.getString("Referencja") + "[" + (i + 1) + "]:" + SystemUtils.LINE_SEPARATOR);
					if (StringUtils.isNotBlank(tmpRef.getId())) {
						val.append("ID: " + tmpRef.getId() + SystemUtils.LINE_SEPARATOR);
					}
					val.append("URI: " + tmpRef.getURI() + SystemUtils.LINE_SEPARATOR);
					// Each listed reference gets its optional Id, its URI and its digest in hex,
					// followed by a blank separator line.
					val.append(bundle.getString("Skrót") + ": " + HexUtil.bytesToHex(tmpRef.getDigestValue()) + SystemUtils.LINE_SEPARATOR);
					val.append(SystemUtils.LINE_SEPARATOR);
				}
				// The second argument is empty, and the full reference listing goes in as the
				// third argument.
				properties.add(new Property(bundle.getString("sigPropRef"), "", val.toString()));
			}

			addSignatureValueProperty();
		}

		/**
		 * For CMS formats the row holds the signature algorithm's implementation name and the hex
		 * signature value passed through addSpaces. If the algorithm name cannot be resolved, a
		 * single error-text row is added instead. For XAdES and ASiC the algorithm is the
		 * SignatureMethod URI as written in the signature.
		 */
		private void addSignatureValueProperty() {
			Property prop;
			String algName;
			String signatureValue;
			if (format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
				try {
					algName = "";
					algName = signerInfo.getSignatureAlgorithm().getImplementationName();
					signatureValue = pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(signerInfo.getSignatureValue()), 2);
					prop = new Property(bundle.getString("sigPropHash"), algName, signatureValue);
					properties.add(prop);
				} catch (NoSuchAlgorithmException e) {
					logger.error("Błąd pobierania nazwy algorytmu podpisu", e);
					prop = new Property(bundle.getString("sigPropHash"), bundle.getString("Błąd podczas odczytu atrybutu"));
					properties.add(prop);
				}
			} else if (format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				algName = xadesSignature.getSignedInfo().getSignatureMethod().getAlgorithm();
				signatureValue = pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(xadesSignature.getSignatureValue().getValue()), 2);
				prop = new Property(bundle.getString("sigPropHash"), algName, signatureValue);
				properties.add(prop);
			}

		}

	}

	/**
	 * UNKNOWN is the starting value. The constructor replaces it with the first format whose probe
	 * succeeds, and nothing changes it afterwards.
	 */
	enum SignatureFormat {
		UNKNOWN,ETSI,XADES,ASIC ,TIMESTAMP;
	}



}
