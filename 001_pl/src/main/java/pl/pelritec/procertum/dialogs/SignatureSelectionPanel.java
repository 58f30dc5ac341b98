package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Panel potrafiący wyświetlić informacje o podpisach oraz pozwalający wybrać
 * jeden lub wiele podpisów. To, czy będzie można zaznaczyć jeden lub wiele
 * podpisów określa się przy pomocy metod {@link #setMultipleSelectionAllowed(boolean)} oraz
 * {@link #isMultipleSelectionAllowed()}<br>
 * <br>
 * Informacje o certyfikacie danego podpisu można wyświetlić na specjalnym
 * oknie, które otwiera się po naciśnięciu przycisku "Wyświetl certyfikat"
 * 
 * 
 * <br>
 * <br>
 * Sposób użycia:<br>
 * Tworzymy obiekt z odpowiednim plikiem sygnatury oraz opcjonalnie listenera
 * lub ewentualną konfigurację tego panelu na temat tego, czy ma to być
 * możliwość wybrania jednej lub wielu linii.<br>
 * <br>
 * Informacje na temat zmiany zaznaczonych podpisów są
 * wysyłane do każdego zarejestrowanego listenera (
 * {@link SignatureSelectionListener}).<br>
 * <br>
 * Listę informacji o wybranych przez użytkownika podpisach można pobrać
 * metodą {@link #getSelectedSignatures()}<br>
 * <br>
 * 
 */
public class SignatureSelectionPanel extends JPanel
                                             implements
                                                 SignatureTree.SignatureSelectionCallback
{

    private static final long                    serialVersionUID = -7442647269024697025L;
    /**
     * Logging is guarded by isDebugEnabled so the messages are not built when debug is off.
     */
    private static final Logger                  logger           = LoggerFactory.getLogger(SignatureSelectionPanel.class);

    // format czasu podpisu
    private final SimpleDateFormat               dateFormat       = new SimpleDateFormat(
                                                                          "yyyy-MM-dd HH:mm:ss Z");

    // lista sluchaczy zmian zaznaczonego w drzewie podpisu
    private Set<SignatureSelectionListener> signatureSelectionListeners = new LinkedHashSet<SignatureSelectionListener>();
    /**
     * Set only while exactly one signature is selected, otherwise null.
     */
    private X509Certificate                      selectedCertificate;
    private List<SignatureInfo>                  selectedSignatures;
    private List<SignatureInfo>                  signatures;
    /**
     * Only one of signatureFile and signatureBytes is the source of a load. openSignatureStream
     * tries the file first.
     */
    private File                                 signatureFile;
    private byte[]                               signatureBytes;
    private boolean                              multipleSelectionAllowed;

    private JButton                              showCertificateButton;
    private JLabel                               subjectLabel;
    private JLabel                               serialNumberLabel;
    private JLabel                               signatureFileNameLabel;
    private JLabel                               signingTimeLabel;
    private JPanel                               signatureInfoPanel;
    private JPanel                               buttonPanel;
    private JCheckBox                            selectAllCheckBox;
    private SignatureTree                        signatureTree;
    private JTextField                           subjectField;
    private JTextField                           serialNumberField;
    private JTextField                           signatureFileNameField;
    private JTextField                           signingTimeField;

    // END of GUI components declaration

    /**
     * Konstruktor bezargumentowy pozwala utworzyc obiekt i ustawic wszystko co
     * trzeba ze stworzenia panelu.<br>
     * Ta instancja nie bedzie od razu gotowa do uzycia. Trzeba jeszcze ustawic
     * plik sygnatury za pomoca metody {@link #setSignatureFile(File)}
     * 
     * @see #setSignatureFile(File)
     */
    public SignatureSelectionPanel()
    {
        // logger
        if (logger.isDebugEnabled()) {
            logger.debug("Default constructor");
        }

        // Must exist before initComponents. The tree is given this panel as its callback, and
        // handle clears and refills this list in place.
        selectedSignatures = new ArrayList<SignatureInfo>();

        initComponents();

        // No certificate until exactly one signature is selected.
        showCertificateButton.setEnabled(false);
        // The file name row stays hidden until a file or a named stream is set.
        setSignatureFileNameVisible(false);

        // przypisz wybrana wartosc boolowa okreslajaca to, czy mozna zaznaczyc
        // wiele podpisow
        multipleSelectionAllowed = isMultipleSelectionAllowed();
    }

    /**
     * Konstruktor panelu do pokazania informacji o
     * podpisach.
     * 
     * @param signatureFile
     *            Plik sygnatury
     * @throws IOException
     * @throws PKIException
     */
    public SignatureSelectionPanel(File signatureFile) throws PKIException,
            IOException
    {
        // Builds the whole UI first, so the checks below run on a fully built panel.
        this();

        // logs
        if (logger.isDebugEnabled()) {
            logger.debug("constructor SignatureSelectionPanel(File signatureFile)");
        }

        // Null and directory arguments are rejected before any reading, with
        // IllegalArgumentException.
        if (signatureFile == null) {
            throw new IllegalArgumentException(
                    "'signatureFile' can't be null");
        }

        if (signatureFile.isDirectory()) {
            throw new IllegalArgumentException(
                    "'signatureFile' must point to a file, not a directory");
        }

        setSignatureFile(signatureFile);
    }


    /**
     * Konstruktor panelu do pokazania informacji o podpisach.
     * 
     * @param signatureStream
     *            Strumień podpisu
     * @param signatureFileName
     * @throws IOException
     * @throws PKIException
     */
    public SignatureSelectionPanel(InputStream signatureStream, String signatureFileName)
            throws IOException, PKIException
    {
        // Builds the UI before the stream is read.
        this();

        // logs
        if (logger.isDebugEnabled()) {
            logger.debug("constructor SignatureSelectionPanel(InputStream signatureStream)");
        }

        // A null stream is rejected here. The file name may still be null.
        if (signatureStream == null) {
            throw new IllegalArgumentException(
                    "'signatureStream' can't be null");
        }

        setSignatureStream(signatureStream, signatureFileName);
    }

    /**
     * Metoda do pobierania wybranego przez użytkownika certyfikatu. Uzytkownik
     * ma mozliwosc wybrania jednego certyfikatu (patrz
     * {@link #setMultipleSelectionAllowed(boolean)}
     * 
     * @return Wybrany przez użytkownika certyfikat lub null, (jesli nie wybrano
     *         certyfikatu lub wybrano wiele podpisów)
     */
    public X509Certificate getSelectedCertificate()
    {
        // Null when no signature or more than one signature is selected.
        return selectedCertificate;
    }

    /**
     * Metoda do pobierania zaznaczonych przez użytkownika podpisów.
     * 
     * @return Wybrane przez użytkownika podpisy(y) lub pusta lista (nie null),
     *         gdy nikt nie zaznaczył żadnego podpisu
     */
    public List<SignatureInfo> getSelectedSignatures()
    {
        // zwracaj kopie
        return new ArrayList<SignatureInfo>(selectedSignatures);
    }

    /**
     * Metoda do zwrócenia aktualnie używanego pliku sygnatury.
     * 
     * @return Plik sygnatury lub null, jesli podpis byl odczytany ze strumienia
     */
    public File getSignatureFile()
    {
        // Null after setSignatureStream, which clears the file.
        return signatureFile;
    }

    /**
     * Metoda do zmiany aktualnego pliku sygnatury. Wywolanie spowoduje
     * ponowne odczytanie podpisu i przekazanie informacji o nim do drzewa
     * wyswietlajacego wszystkie podpisy.
     * 
     * @param signatureFile
     *            Nowy plik sygnatury.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PKIException
     */
    public void setSignatureFile(File signatureFile) throws IOException,
            PKIException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Changing signatureFile from '" + this.signatureFile + "' to '" + signatureFile + "'");
        }

        // Assigned before loading because openSignatureStream reads this field. A non-null file
        // takes precedence over any stored bytes.
        this.signatureFile = signatureFile;

        // wczytaj podpisy
        loadSignatures();

        // wyczysc stary strumien ze starego podpisu
        signatureBytes = null;

        // Shows the absolute path and also puts it in the tooltip, where it stays readable when
        // the field is too narrow.
        if (signatureFile != null) {
            signatureFileNameField.setText(signatureFile.getAbsolutePath());
            signatureFileNameField.setToolTipText(signatureFile.getAbsolutePath());

            setSignatureFileNameVisible(true);
        } else {
            signatureFileNameField.setText("");
            signatureFileNameField.setToolTipText("");

            setSignatureFileNameVisible(false);
        }
    }

    /**
     * Metoda do zmiany aktualnego podpisu (strumienia sygnatury). Podobnie do
     * {@link #setSignatureFile(File)}, kasuje poprzednia zawartosc
     * i wywoluje ponownie {@link #loadSignatures()}
     * 
     * @param signatureStream
     *            Nowa sygnatura.
     * @param signatureFileName
     * @throws IOException
     * @throws PKIException
     */
    public void setSignatureStream(InputStream signatureStream,
            String signatureFileName) throws IOException, PKIException {

        // skopiuj sobie podpis do tablicy
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads the stream to its end and keeps the whole signature in memory. The caller remains
        // responsible for closing signatureStream.
        org.apache.commons.io.IOUtils.copy(signatureStream, baos);

        // The bytes are kept so every load attempt can open a new stream positioned at the start.
        signatureBytes = baos.toByteArray();

        // poprzednie informacje o pliku podpisu sa juz niepotrzebne
        signatureFile = null;

        // wczytaj podpisy ze strumienia
        loadSignatures();

        // A null name hides the file name row but the signatures are still loaded.
        if (signatureFileName != null) {
            signatureFileNameField.setText(signatureFileName);
            signatureFileNameField.setToolTipText(signatureFileName);

            setSignatureFileNameVisible(true);
        } else {
            signatureFileNameField.setText("");
            signatureFileNameField.setToolTipText("");

            setSignatureFileNameVisible(false);
        }
    }

    /**
     * Metoda wolana przez użytkownika do ustalenia tego, czy
     * będzie można wybrać pojedyńczy lub wiele podpisów.
     * 
     * @param multipleSelectionAllowed
     *            true gdy chcemy mozliwosc zaznaczenia wielu podpisow.
     */
    public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed)
    {
        // The tree holds the actual mode. The field remembers the chosen mode so
        // onSelectAllChanged can restore it after a temporary switch.
        signatureTree.setMultipleSelectionAllowed(multipleSelectionAllowed);

        this.multipleSelectionAllowed = multipleSelectionAllowed;
    }

    /**
     * Metoda do sprawdzenia, czy można będzie
     * zaznaczyć jeden czy wiele podpisów.
     * 
     * @return true, gdy zezwalamy na zaznaczenie wielu podpisow.
     */
    public boolean isMultipleSelectionAllowed()
    {
        // Reads the tree's mode, which the select-all checkbox may have switched on for a while.
        return signatureTree.isMultipleSelectionAllowed();
    }

    /**
     * Wylacz przycisk "zaznacz wszystkie"
     * 
     */
    public void disableSelectAllCheckbox()
    {
        // Only disables the checkbox. Its current state and the tree state are left as they are.
        selectAllCheckBox.setEnabled(false);

    }

    /**
     * Metoda do aktualizowania informacji o aktualnie zaznaczonym(ych)
     * podpisie(ach).<br>
     * Wywolywana przez drzewo podpisow po zmianie zaznaczenia; aktualizuje pola
     * {@link #selectedCertificate}, {@link #selectedSignatures} oraz pola
     * tekstowe i powiadamia sluchaczy.
     */
    @Override
    public void handle(List<SignatureInfo> selectedSignatures)
    {
        // Null is rejected with an explicit message. An empty list is valid and clears all the
        // fields.
        if( selectedSignatures == null) {
            throw new NullPointerException("Selectec signatures collecion must be not-null");
        }

        // zaktualizuj liste zaznaczonych podpisow
        this.selectedSignatures.clear();
        this.selectedSignatures.addAll(
                selectedSignatures);

        // zaktualizuj informacja na temat certyfikatu - gdy wybrany tylko jeden
        // podpis
        if (selectedSignatures.size() == 1) {
            selectedCertificate = selectedSignatures.get( 0).getCertificate();
        } else {
            selectedCertificate = null;
        }

        // gdy brak certyfikatu, pole zostaje puste
        String newSubjectField = "";
        if ( null != selectedCertificate) {
            newSubjectField = CertificateInfoUtil.getSubjectFriendlyName(selectedCertificate);
        }
        // zaktualizuj informacje o wybranym podpisie
        subjectField.setText(newSubjectField);
        subjectField.setToolTipText(newSubjectField);

        // zaktualizuj nr seryjny
        String newSerialNumberField = "";
        if (null != selectedCertificate) {
            newSerialNumberField = CertificateInfoUtil.getSerialNumberString(selectedCertificate);
        }

        // zaktualizuj informacje o wybranym podpisie
        serialNumberField.setText(newSerialNumberField);
        serialNumberField.setToolTipText(newSerialNumberField);

        // zaktualizuj czas podpisu - tylko gdy jeden podpis
        Date newSigningTimeField = null;
        // The signing time may be null even for a single signature, and then the field stays
        // empty.
        if (this.selectedSignatures.size() == 1) {
            newSigningTimeField = this.selectedSignatures.get(0)
                                                    .getSigningTime();
        }
        if (null == newSigningTimeField) {
            signingTimeField.setText("");
            signingTimeField.setToolTipText("");
        } else {
            String signingTime = dateFormat.format( newSigningTimeField);
            signingTimeField.setText( signingTime);
            signingTimeField.setToolTipText(signingTime);
        }

        // ustaw w zaleznosci czy cos wybrano czy nie ...
        showCertificateButton.setEnabled( selectedCertificate != null);

        // powiadom sluchaczy o zmianie zaznaczenia
        fireSignatureSelectionEvent(this,
                getSelectedSignatures());
    }

    /**
     * Metoda do otwarcia strumienia podpisu (z pliku sygnatury lub z pamięci,
     * do której skopiowano sygnaturę).
     * 
     * @return Strumień z podpisem lub null, gdy brak podpisu
     * @throws FileNotFoundException
     */
    private InputStream openSignatureStream() throws FileNotFoundException {
        // Each call opens a new stream from the start, because the XAdES attempt consumes the one
        // it read.
        if( signatureFile != null) {
            // otwórz strumień z podpisem "resetowanym"
            if (logger.isDebugEnabled()) {
                logger.debug("getting ResetSignatureStream from file ("
                        + signatureFile + ")");
            }

            // Throws FileNotFoundException if the file is missing or unreadable. That exception is
            // not caught in loadSignatures and propagates to the caller.
            return new FileInputStream(signatureFile);
        } else if( signatureBytes != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getting ResetSignatureStream from stream");
            }

            // utworz strumien tymczasowy swiezo z podpisu
            return new ByteArrayInputStream( signatureBytes);
        } else {
            // brak zarówno pliku jak strumienia bajtów
            return null;
        }
    }

    /**
     * Metoda do wczytania podpisow (jako XAdES, a gdy sie nie uda - jako CAdES)
     * i przekazania ich do drzewa.
     * 
     * @throws IOException
     * @throws PKIException
     */
    private void loadSignatures() throws FileNotFoundException, IOException,
            PKIException
    {

        // dodaj od nowa zawartosc do drzewa

        InputStream signatureInputStream = null;

        // zapomnij podpisy wczytane poprzednio
        signatures = null;

        // 1)sprobuj rozkodowac podpis jako XAdES
        try {
            // otworz strumien
            signatureInputStream = openSignatureStream();

            // utworz sobie liste podpisow w pliku
            // o ile jest to podpis XAdES
            signatures = UniXAdESFactory.getInstance().getSignatures( signatureInputStream);

            // Only parse errors (LSException) and PKIException lead to the CAdES fallback.
            // IOException propagates, and the stream is still closed in finally.
            if (logger.isDebugEnabled()) {
                logger.debug("Odczytano podpis XAdES (" + signatures + ")");
            }
        } catch (LSException lsEx) {
            //spowoduje to, iz bedziemy ladowali to jako CAdES
            logger.warn("B\u0142\u0105d przy pr\u00f3bie odczytania podpisu jako XAdES",
                    lsEx);
        } catch (PKIException pkiEx) {
            //spowoduje to, iz bedziemy ladowali to jako CAdES
            logger.warn("B\u0142\u0105d przy pr\u00f3bie odczytania podpisu jako XAdES",
                    pkiEx);
        } finally {
            // zamknij strumien do pliku podpisu
            org.apache.commons.io.IOUtils.closeQuietly( signatureInputStream);
        }

        // 2)o ile nadal nie ma podpisu, to sprobuj CAdES
        if (null == signatures) {
            // A failed CAdES parse is only logged. The tree then receives null, and the stream is
            // always closed.
            try {
                // otworz podpis od nowa
                signatureInputStream = openSignatureStream();

                signatures = UniETSIFactory.getInstance().getSignatures( signatureInputStream);

                if (logger.isDebugEnabled()) {
                    logger.debug("Odczytano podpis CAdES (" + signatures + ")");
                }
            } catch (PKIException pkiEx) {
                // jesli sie nie uda, to zostaw...
                logger.warn("B\u0142\u0105d przy pr\u00f3bie odczytania podpisu jako CAdES",
                        pkiEx);
            } finally {
                // zamknij strumien do pliku podpisu
                org.apache.commons.io.IOUtils.closeQuietly( signatureInputStream);
            }
        }

        // ustaw nowe podpisy do drzewa
        signatureTree.setSignatures( signatures);

    }

    // / ========================= GUI ======================

    private void initComponents()
    {
        // The tree is built first with this panel as its selection callback and no filter. This
        // needs selectedSignatures to exist already.
        signatureTree = new SignatureTree(null /* bez filtra */, this);
        buttonPanel = new javax.swing.JPanel();
        showCertificateButton = new javax.swing.JButton();
        selectAllCheckBox = new javax.swing.JCheckBox();
        signatureInfoPanel = new javax.swing.JPanel();
        subjectLabel = new javax.swing.JLabel();
        subjectField = new javax.swing.JTextField();
        serialNumberLabel = new javax.swing.JLabel();
        serialNumberField = new javax.swing.JTextField();
        signingTimeLabel = new javax.swing.JLabel();
        signingTimeField = new javax.swing.JTextField();
        signatureFileNameLabel = new javax.swing.JLabel();
        signatureFileNameField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        // drzewo podpisow
        signatureTree.setBorder(javax.swing
                                      .BorderFactory
                                      .createEtchedBorder());

        // rozmiary panelu podpisu z certyfikatami
        signatureTree.setMinimumSize(new java.awt.Dimension(500, 150));
        // Minimum and preferred sizes of 500x150 keep the tree usable when the dialog is packed or
        // shrunk.
        signatureTree.setPreferredSize(new java.awt.Dimension(500, 150));

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        add(signatureTree, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        showCertificateButton.setText(messages.getString("Wy\u015bwietl certyfikat"));
        showCertificateButton.addActionListener(new java.awt.event.ActionListener()
                                                    {
                                                        @Override
                                                        public void actionPerformed(
                                                                java.awt.event.ActionEvent evt)
                                                        {
                                                            onShowCertificate(evt);
                                                        }

                                                    });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        buttonPanel.add(showCertificateButton, gridBagConstraints);

        selectAllCheckBox.setText(messages.getString("SignatureSelectionPanel.selectAllCheckBox.text"));
        selectAllCheckBox.addActionListener(new java.awt.event.ActionListener()
                                                {
                                                    @Override
                                                    public void actionPerformed(
                                                            java.awt.event.ActionEvent evt)
                                                    {
                                                        onSelectAllChanged(evt);
                                                    }
                                                });
        // Default constraints place the checkbox right of the button. The button's weightx pushes
        // it to the right edge.
        buttonPanel.add(selectAllCheckBox, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        add(buttonPanel, gridBagConstraints);

        // The info panel sits in row 2, below the tree (row 0) and the buttons (row 1).
        signatureInfoPanel.setBorder(javax.swing.BorderFactory
                                             .createTitledBorder(messages.getString("Informacje o podpisie i certyfikacie podpisuj\u0105cego:")));
        signatureInfoPanel.setLayout(new java.awt.GridBagLayout());

        subjectLabel.setFont(subjectLabel.getFont()
                                         .deriveFont(subjectLabel.getFont()
                                                                 .getStyle()
                                                             | java.awt.Font.BOLD));
        subjectLabel.setText(messages.getString("Podmiot"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        signatureInfoPanel.add(subjectLabel, gridBagConstraints);

        subjectField.setColumns(20);
        // All info fields are read-only with an empty border, so they look like labels but the
        // text can be selected and copied.
        subjectField.setEditable(false);
        subjectField.setFont(subjectField.getFont());
        subjectField.setBorder(javax.swing
                                     .BorderFactory
                                     .createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        signatureInfoPanel.add(subjectField, gridBagConstraints);

        serialNumberLabel.setFont(serialNumberLabel.getFont().deriveFont(
                serialNumberLabel.getFont().getStyle()| java.awt.Font.BOLD));
        serialNumberLabel.setText(messages.getString("certPropSerial"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        signatureInfoPanel.add(serialNumberLabel, gridBagConstraints);

        serialNumberField.setColumns(20);
        serialNumberField.setEditable(false);
        serialNumberField.setFont(serialNumberField.getFont());
        serialNumberField.setBorder(javax.swing.BorderFactory.
                createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);

        signatureInfoPanel.add(serialNumberField, gridBagConstraints);

        signingTimeLabel.setFont(signingTimeLabel.getFont()
                                                 .deriveFont(signingTimeLabel.getFont()
                                                                             .getStyle()
                                                                     | java.awt.Font.BOLD));
        signingTimeLabel.setText(messages.getString("Czas podpisu"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        signatureInfoPanel.add(signingTimeLabel, gridBagConstraints);

        signingTimeField.setColumns(20);
        signingTimeField.setEditable(false);
        signingTimeField.setFont(signingTimeField.getFont());
        signingTimeField.setBorder(javax.swing
                                         .BorderFactory
                                         .createEmptyBorder(1, 1, 1, 1));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        signatureInfoPanel.add(signingTimeField, gridBagConstraints);

        /* plik oryginalny podpisu */
        signatureFileNameLabel.setFont(signatureFileNameLabel.getFont().deriveFont(
                signatureFileNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        signatureFileNameLabel.setText(messages.getString("SignatureSelectionPanel.labelSignatureFileName.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The file name is row 0 of the info panel, above the subject, serial number and signing
        // time rows.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        signatureInfoPanel.add(signatureFileNameLabel, gridBagConstraints);

        signatureFileNameField.setColumns(20);
        signatureFileNameField.setEditable(false);
        signatureFileNameField.setFont(signatureFileNameField.getFont());
        signatureFileNameField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1,
                1));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        signatureInfoPanel.add(signatureFileNameField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        add(signatureInfoPanel, gridBagConstraints);
    }

    private void onShowCertificate( java.awt.event.ActionEvent evt)
    {
        // otwórz dialog zawierający informacje o certyfikacie

        // pobierz rodzica
        Component welt = SwingUtilities.getRoot( this);

        // cert dialog
        CertificateDialog certDialog = null;
        try {
            // utworz obiekt dialogu z odpowiednim rodzicem
            if( welt instanceof javax.swing.JDialog) {
                certDialog = new CertificateDialog((JDialog) welt,
                        getSelectedCertificate());
            } else if( welt instanceof javax.swing.JFrame) {
                certDialog = new CertificateDialog((JFrame) welt,
                        getSelectedCertificate());
            } else {
                certDialog = new CertificateDialog(getSelectedCertificate());
            }

            certDialog.setModal(true);
            certDialog.setVisible(true);

            JFCUtils.centerOnParent( welt, certDialog);

        } catch (CertificateException certEx) {
            logger.error("Nie mo\u017cna wy\u015bwietli\u0107 certyfikatu", certEx);
        }
    }

    private void onSelectAllChanged(java.awt.event.ActionEvent evt)
    {
        // Select-all overrides the chosen mode. While it is checked, every signature is selected
        // and the tree is locked.
        if (selectAllCheckBox.isSelected()) {

            // zaznaczenie wszystkich wymaga mozliwosci zaznaczenia wielu podpisow
            if (!multipleSelectionAllowed) {
                // Multiple selection is switched on for a while, because selecting all is
                // impossible in single mode.
                signatureTree.setMultipleSelectionAllowed(true);
            }
            signatureTree.selectAllSignatures();

            // zablokuj drzewo
            signatureTree.setEnabled(false);

        } else {
            // odblokuj drzewo i zaznacz pierwszy podpis
            signatureTree.setEnabled(true);

            // Unchecking leaves only the first signature selected. This fits both modes before
            // single mode is restored.
            signatureTree.selectFirstSignature();

            // przywroc pojedyncze zaznaczanie, jesli tak bylo ustawione
            if (!multipleSelectionAllowed) {
                signatureTree.setMultipleSelectionAllowed(false);
            }

        }
    }

    /**
     * Metoda do sprawdzania, czy widac nazwe pliku z ktorego zostal
     * wczytany podpis.
     * 
     * @return Stan widocznosci pola nazwy pliku z ktorego zostal
     *         wczytany podpis.
     */
    public boolean isSignatureFileNameVisible()
    {
        return signatureFileNameField.isVisible();
    }

    /**
     * Metoda do sterowania widocznoscia nazwy pliku z którego zostal wczytany
     * podpis.
     * 
     * @param visibility
     *            Stan widocznosci pola z nazwa pliku.
     */
    public void setSignatureFileNameVisible(boolean visibility)
    {
        // The field and its label are always shown or hidden together.
        signatureFileNameField.setVisible(visibility);
        signatureFileNameLabel.setVisible(visibility);
    }

    /**
     * Metoda do dodania listenera wywolywanego przy zdarzeniu selekcji podpisu w
     * drzewie.
     * 
     * @param listener
     *            Listener zmiany wybranego podpisu.
     */

    public void addSignatureSelectionListener(SignatureSelectionListener listener)
    {
        // dodaj listenera do listy
        signatureSelectionListeners.add( listener);
    }

    public void removeSignatureSelectionListener(SignatureSelectionListener listener)
    {
        // Does nothing for a listener that was never added.
        signatureSelectionListeners.remove( listener);
    }

    protected void fireSignatureSelectionEvent(Object source,
            List<SignatureInfo> newSignatureInfo)
    {
        // utworz zdarzenie
        SignatureSelectionEvent evt = new SignatureSelectionEvent(
                this, newSignatureInfo);

        logger.debug("Odpalono zdarzenie SignatureSelectionEvent; newSignatureInfo: "+newSignatureInfo);

        // powiadom kazdego listenera
        for (SignatureSelectionListener listener : signatureSelectionListeners) {
            listener.signatureSelectionActionPerformed( evt);
        }

    }

}
