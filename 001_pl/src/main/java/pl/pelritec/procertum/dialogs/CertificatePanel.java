/*
 * Shows one X.509 certificate in a Swing panel with three tabs: a general summary (intended usage,
 * subject, issuer, validity dates and an issuer statement button), a details table whose selected
 * row's extended value appears in a text area and can be exported to a file, and a certification
 * path tree with a status area and a button that opens the selected chain member in its own
 * dialog. The constructor converts the incoming JCA certificate to the IAIK type. It then builds
 * the path tree, then the components, then fills them, and that order is required: initComponents
 * reads status strings from certTree, and populateFields writes into components that
 * initComponents creates. The converted certificate, the tree and the two policy strings are the
 * state shared across these steps and the later button handlers.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.CertificateTree;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Panel pozwalajacy na wyswietlanie certyfikatu.
 */
public class CertificatePanel extends JPanel {
  /**
   * Most caught errors in this class are logged here with an empty message and then swallowed, so
   * the panel still opens with partial data.
   */
  private final static Logger logger = LoggerFactory.getLogger(CertificatePanel.class);
  
  /**
   * Used by getCertificateUsageString and openPolicyInfo; initComponents loads its own local
   * bundle with the same base name instead of reading this field.
   */
  private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

  /**
   * IAIK form of the constructor argument, assigned once; the tabs, the table model, the tree and
   * the file export all read this one instance.
   */
  private X509Certificate certificate;
  /**
   * Day precision only, so the time of day in notBefore and notAfter is not shown on the general
   * tab.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * Created before the components because getBuildPathStatus and getCertificateUsageString read it
   * during initComponents; its selection callback uses showCertButton and buildPathStatusArea, so
   * it relies on those existing before any selection happens.
   */
  private CertificateTree certTree = null;

  /**
   * Starts as an empty string so that a failed lookup still counts as blank in the checks that
   * enable the issuer statement button.
   */
  private String policyNotice = "";
  /**
   * After populateFields this is blank, a string that parses as a URL, or null when neither the
   * raw value nor its http-prefixed form parses.
   */
  private String cpsUri = "";
  /**
   * Receives the extended value of the row selected in detailsTable.
   */
  private JTextArea detailsArea;

  /**
   * Holds the end certificate's status at first and is overwritten with the selected tree node's
   * status on each selection.
   */
  private JTextArea buildPathStatusArea;
  /**
   * Its model must be the CertificateModel installed by populateFields, because the selection
   * listener casts to that type.
   */
  private JTable detailsTable;
  /**
   * Holds the CertificateTree as its first child; showCertificate reads it back through
   * getComponent(0).
   */
  private JPanel certTreePanel;
  private JLabel certIconLabel;
  private JLabel validFromValueLabel;
  private JLabel validToValueLabel;
  private JTextArea usageArea;
  private JLabel purposeLabel;
  private JLabel issuerValueLabel;

  private JLabel buildPathStatusLabel;
  private JLabel subjectLabel;
  private JLabel issuerLabel;
  private JLabel validFromLabel;

  private JLabel validToLabel;
  private JPanel subjectPanel;
  private JPanel certInfoPanel;
  private JPanel generalPanel;
  private JPanel detailsPanel;
  private JPanel certPathPanel;

  private JPanel infoPanel;
  private JPanel issuerPanel;
  private JPanel detailsTextPanel;
  private JPanel certPathBorderPanel;
  private JPanel validityPanel;

  private JScrollPane detailsTableScroll;
  private JScrollPane detailsAreaScroll;
  private JScrollPane usageScroll;
  private JScrollPane buildPathScroll;
  private JSeparator separatorTop;
  private JSeparator separatorBottom;
  private JTabbedPane tabbedPane;
  /**
   * Enabled only when a policy user notice or a CPS URI was found.
   */
  private JButton issuerStatementButton;
  private JButton copyToFileButton;
  private JLabel subjectValueLabel;
  /**
   * Enabled only while a node is selected in the certificate tree.
   */
  private JButton showCertButton;

  /**
   * Rejects a null certificate with IllegalArgumentException; a CertificateException from the IAIK
   * conversion propagates to the caller and no panel is built.
   */
  public CertificatePanel(java.security.cert.X509Certificate cert)
      throws CertificateException {
    super();

    if (cert == null) {
      throw new IllegalArgumentException("cert is null");
    }

    // X509Cert binary to use
    certificate = CertificateUtils.convert(cert);

    // Must precede initComponents, which reads the tree's end status and build path error.
    initCertTree();
    initComponents();
    // Runs last because it fills components that initComponents creates.
    populateFields();
  }

  private void initCertTree() {
    // The callback keeps the show button and status area in step with the tree selection; certTree
    // is read inside it only after this assignment has completed.
    certTree = new CertificateTree(certificate, new CertificateTree.CertSelectionCallback() {
      public void select() {
        showCertButton.setEnabled(true);
        // Replaces the initial end certificate status with the status of the node just selected.
        buildPathStatusArea.setText(certTree.getSelectedCertStatusString());
      }

      public void deselect() {
        // Only disables the button; the status area keeps the text of the last selected node.
        showCertButton.setEnabled(false);
      }
    });
  }

  /**
   * Finishes the panel after the components exist: swaps in the real table model, places the tree
   * and icon, resolves the policy notice and CPS URI, and wires the details selection listener.
   */
  private void populateFields() {
    // Replaces the placeholder DefaultTableModel set in initComponents, so none of those
    // placeholder rows remain visible.
    detailsTable.setModel(new CertificateModel(certificate));
    detailsTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());

    detailsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Stays disabled until the tree reports a selection through the callback.
    showCertButton.setEnabled(false);

    certTreePanel.add(certTree, BorderLayout.CENTER);

    // The large icon is chosen from the certificate by CertificateStoreTableModel and replaces the
    // text-only label state left by initComponents.
    Icon certificateBigIcon = CertificateStoreTableModel.getCertificateBigIcon(certificate);
    certIconLabel.setIcon(certificateBigIcon);

    // informacje o politykach
    try {
      // On failure policyNotice keeps its empty value and only the CPS URI can enable the issuer
      // statement button.
      policyNotice = CertificateInfoUtil.getPolicyQualifierUserNotice(certificate);
    } catch (CertificateException e) {
      logger.error("", e);
    }

    try {
      cpsUri = CertificateInfoUtil.getPolicyQualifierCPSURI(certificate);
      if (StringUtils.isNotBlank(cpsUri)) {
        try {
          new URL(cpsUri);
        } catch (MalformedURLException e) {
          String http = "http://" + cpsUri;
          try {
            new URL(http);
            cpsUri = http;
          } catch (MalformedURLException ex) {
            cpsUri = null;
          }
        }
      }
    } catch (CertificateException e) {
      logger.error("", e);
    }

    // isNotBlank is false for null, so a CPS URI that failed both parses counts as absent here.
    if (!(StringUtils.isNotBlank(policyNotice) || StringUtils.isNotBlank(cpsUri))) {
      issuerStatementButton.setEnabled(false);
    } else {
      issuerStatementButton.setEnabled(true);
    }

    // listeners to display selected value from table in textarea
    class CertTreeSelectionListener implements ListSelectionListener {
      private JTable table;
      private JTextArea textArea;

      CertTreeSelectionListener(JTable table, JTextArea textArea) {
        this.table = table;
        this.textArea = textArea;
      }

      public void valueChanged(ListSelectionEvent e) {
        int selectedLine = table.getSelectedRow();

        // getSelectedRow returns -1 when the selection is cleared, and there is nothing to show
        // then.
        if (selectedLine == -1) return;

        // Relies on the table holding the CertificateModel installed above; getExtendedPropValue
        // supplies the long form of the field.
        Property prop = ((CertificateModel) table.getModel()).getPropertyAt(selectedLine);
		textArea.setText(prop.getExtendedPropValue().toString());

        // Puts the caret at the start so a long value is shown from its first line.
        textArea.setCaretPosition(0);
      }
    }

    CertTreeSelectionListener selectionListener = new CertTreeSelectionListener(detailsTable,
        detailsArea);

    // Registered on both the row and column selection models, so clicking another column in the
    // same row also fires; reading the same row again is harmless.
    detailsTable.getSelectionModel().addListSelectionListener(selectionListener);
    detailsTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
  }

  /**
   * Status of the end certificate of the built path, used as the initial text of the path status
   * area.
   */
  protected String getBuildPathStatus() {
    return certTree.getEndCertStatusString();
  }

  /**
   * Chooses the text for the usage area. A path build error wins first, then an invalid date
   * range; otherwise key usages and extended key usages are listed as "- " lines. For key usages A
   * and B and no extended ones, the result is separator, "- A", "- B", then three blank separators
   * and the moreInfo text. If both lists are empty, allRules is shown instead.
   */
  protected String getCertificateUsageString() {
    String otherUsage = "";

    // Checked before the dates, so a certificate with a path error shows certErr even when it is
    // outside its validity period.
    if (certTree.getBuildPathError() != null) {
      return bundle.getString("certErr");
    }

    // Validity is judged by CertificateInfoHelpers, independent of the path result.
    if (!(CertificateInfoHelpers.certDateValid(certificate))) {
      return bundle.getString("certBad");
    }

    String keyUsage = "";
    String extKeyUsage = "";
    try {
      // A failure here leaves keyUsage empty but extended usages are still read; if both reads
      // fail, the allRules text is shown.
      String[] keyUsages = CertificateUsage.getKeyUsageStrings(certificate);
      for (int i = 0; i < keyUsages.length; i++) {
        keyUsage += "- " + keyUsages[i] + SystemUtils.LINE_SEPARATOR;
      }
    } catch (CertificateException e) {
      logger.error("", e);
    }

    try {
      String[] extKeyUsages = CertificateUsage.getExtendedKeyUsageStrings(certificate);
      for (int i = 0; i < extKeyUsages.length; i++) {
        extKeyUsage += "- " + extKeyUsages[i] + SystemUtils.LINE_SEPARATOR;
      }
    } catch (CertificateException e) {
      logger.error("", e);
    }

    // Empty only when neither list yielded any entries, either because the certificate has none or
    // because both reads failed.
    if (StringUtils.isEmpty(keyUsage) && StringUtils.isEmpty(extKeyUsage)) {
      otherUsage += bundle.getString("allRules") + SystemUtils.LINE_SEPARATOR;
    } else {
      otherUsage += SystemUtils.LINE_SEPARATOR + keyUsage + SystemUtils.LINE_SEPARATOR;
      otherUsage += extKeyUsage + SystemUtils.LINE_SEPARATOR;
    }

    return otherUsage + SystemUtils.LINE_SEPARATOR + bundle.getString("moreInfo");
  }

  protected String getDateValidFrom() {
    // Formats notBefore with the yyyy-MM-dd pattern of dateFormat.
    return dateFormat.format(certificate.getNotBefore());
  }

  protected String getDateValidTo() {
    // Formats notAfter the same way as getDateValidFrom.
    return dateFormat.format(certificate.getNotAfter());
  }

  // zainicjuj komponenty
  private void initComponents() {
    // Creates every component first, then lays out the general, details and certification path
    // tabs in that order, so tab indexes are 0, 1 and 2.
    tabbedPane = new JTabbedPane();
    generalPanel = new JPanel();
    issuerStatementButton = new JButton();
    certInfoPanel = new JPanel();
    infoPanel = new JPanel();
    certIconLabel = new JLabel();
    separatorTop = new JSeparator();
    purposeLabel = new JLabel();
    separatorBottom = new JSeparator();
    usageScroll = new JScrollPane();
    usageArea = new JTextArea();
    subjectPanel = new JPanel();
    subjectLabel = new JLabel();
    subjectValueLabel = new JLabel();
    issuerPanel = new JPanel();
    issuerLabel = new JLabel();
    issuerValueLabel = new JLabel();
    validityPanel = new JPanel();
    validToValueLabel = new JLabel();
    validToLabel = new JLabel();
    validFromValueLabel = new JLabel();
    validFromLabel = new JLabel();
    detailsPanel = new JPanel();
    detailsTableScroll = new JScrollPane();
    // Sets each cell's tooltip to its full text so truncated values can be read by hovering; a
    // null cell clears the tooltip rather than keeping the one from a previously rendered cell.
    detailsTable = new JTable() {
      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);
        if (comp instanceof JComponent) {
          JComponent jcomp = (JComponent) comp;
          Object val = getValueAt(row, column);
          if (val != null) {
            jcomp.setToolTipText(val.toString());
          } else {
            jcomp.setToolTipText(null);
          }

        }
        return comp;
      }
    };

    detailsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    detailsTextPanel = new JPanel();
    detailsAreaScroll = new JScrollPane();
    detailsArea = new JTextArea();
    copyToFileButton = new JButton();
    certPathPanel = new JPanel();
    certPathBorderPanel = new JPanel();
    certTreePanel = new JPanel();
    showCertButton = new JButton();
    buildPathStatusLabel = new JLabel();
    buildPathScroll = new JScrollPane();
    buildPathStatusArea = new JTextArea();

    // Height is the same for minimum and preferred size; only the width may shrink from 350 to
    // 250.
    setMinimumSize(new Dimension(250, 299));
    setPreferredSize(new Dimension(350, 299));
    setLayout(new BorderLayout());

    // ZAKŁADKA OGÓLNE

    generalPanel.setFocusable(false);

    generalPanel.setLayout(new GridBagLayout());


    // This local shadows the bundle field for the rest of the method; both load the same base
    // name.
    ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    // The Polish display strings are used as bundle keys, so each must exist in Messages or
    // getString throws MissingResourceException.
    issuerStatementButton.setText(bundle.getString("Oświadczenie wystawcy"));
    issuerStatementButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        openPolicyInfo(evt);
      }
    });

    // Row 1 of generalPanel, right aligned below certInfoPanel in row 0.
    GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
    gridBagConstraints_1.gridx = 0;
    gridBagConstraints_1.gridy = 1;
    gridBagConstraints_1.anchor = GridBagConstraints.EAST;
    gridBagConstraints_1.weightx = 1.0;
    gridBagConstraints_1.insets = new Insets(5, 10, 10, 10);

    generalPanel.add(issuerStatementButton, gridBagConstraints_1);

    certInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle
        .getString("Informacje o certyfikacie")));
    certInfoPanel.setLayout(new GridBagLayout());


    infoPanel.setBackground(SystemColor.window);
    infoPanel.setBorder(BorderFactory.createEtchedBorder());
    infoPanel.setAlignmentX(0.0F);
    infoPanel.setAlignmentY(0.0F);
    infoPanel.setLayout(new GridBagLayout());

    // Style 1 is Font.BOLD; style 0, used further down, is Font.PLAIN.
    certIconLabel.setFont(new Font("Tahoma", 1, 11));

    // Only text is set here; populateFields adds the certificate icon next to it.
    certIconLabel.setText(bundle.getString("Informacje o certyfikacie"));
    GridBagConstraints gridBagCertIconLabel = new GridBagConstraints();
    gridBagCertIconLabel.anchor = GridBagConstraints.WEST;
    gridBagCertIconLabel.weightx = 1.0;
    gridBagCertIconLabel.insets = new Insets(10, 10, 5, 10);
    infoPanel.add(certIconLabel, gridBagCertIconLabel);

    // infoPanel rows run from 0 to 7: icon label, separator, purpose label, usage area, separator,
    // subject, issuer and validity.
    GridBagConstraints gridBagConstraints_separatorTop = new GridBagConstraints();
    gridBagConstraints_separatorTop.gridx = 0;
    gridBagConstraints_separatorTop.gridy = 1;
    gridBagConstraints_separatorTop.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints_separatorTop.anchor = GridBagConstraints.WEST;
    gridBagConstraints_separatorTop.weightx = 1.0;
    gridBagConstraints_separatorTop.insets = new Insets(5, 10, 5, 10);
    infoPanel.add(separatorTop, gridBagConstraints_separatorTop);


    purposeLabel.setFont(new Font("Tahoma", 1, 11));
    purposeLabel.setText(bundle.getString("Ten certyfikat jest przeznaczony do:"));
    GridBagConstraints gridBagConstraints_purposeLabel = new GridBagConstraints();
    gridBagConstraints_purposeLabel.gridx = 0;
    gridBagConstraints_purposeLabel.gridy = 2;
    gridBagConstraints_purposeLabel.anchor = GridBagConstraints.WEST;
    gridBagConstraints_purposeLabel.weightx = 1.0;
    gridBagConstraints_purposeLabel.insets = new Insets(5, 10, 5, 10);
    infoPanel.add(purposeLabel, gridBagConstraints_purposeLabel);

    GridBagConstraints gridBagConstraints_separatorBottom = new GridBagConstraints();
    gridBagConstraints_separatorBottom.gridx = 0;
    gridBagConstraints_separatorBottom.gridy = 4;
    gridBagConstraints_separatorBottom.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints_separatorBottom.anchor = GridBagConstraints.WEST;
    gridBagConstraints_separatorBottom.weightx = 1.0;
    gridBagConstraints_separatorBottom.insets = new Insets(5, 10, 5, 10);
    infoPanel.add(separatorBottom, gridBagConstraints_separatorBottom);

    usageScroll.setBackground(UIManager.getDefaults().getColor(
        "window"));
    usageScroll.setBorder(null);

    usageArea.setEditable(false);
    usageArea.setBackground(Color.WHITE);
    usageArea.setColumns(20);
    usageArea.setFont(new Font("Arial", 0, 12));
    usageArea.setLineWrap(true);
    usageArea.setRows(5);
    // Computed once while building, so the usage text is not refreshed when the tree selection
    // changes.
    usageArea.setText(getCertificateUsageString());
    usageArea.setWrapStyleWord(true);
    usageArea.setBorder(null);
    usageArea.setDoubleBuffered(true);
    usageArea.setFocusable(false);
    usageArea.setName("destinationArea");
    usageScroll.setViewportView(usageArea);

    GridBagConstraints gbc_usageArea = new GridBagConstraints();
    gbc_usageArea.gridx = 0;
    gbc_usageArea.gridy = 3;
    gbc_usageArea.fill = GridBagConstraints.BOTH;
    gbc_usageArea.anchor = GridBagConstraints.WEST;
    gbc_usageArea.weightx = 1.0;
    // The only infoPanel row with vertical weight, so the usage area takes all extra height.
    gbc_usageArea.weighty = 1.0;
    gbc_usageArea.insets = new Insets(5, 10, 5, 10);

    infoPanel.add(usageScroll, gbc_usageArea);

    subjectPanel.setOpaque(false);

    subjectPanel.setLayout(new GridBagLayout());

    subjectLabel.setFont(new Font("Tahoma", 1, 11));
    subjectLabel.setText(bundle.getString("Wystawiony dla"));
    GridBagConstraints gbc_subject = new GridBagConstraints();
    gbc_subject.gridx = 0;
    gbc_subject.gridy = 0;
    gbc_subject.anchor = GridBagConstraints.WEST;
    gbc_subject.insets = new Insets(0, 0, 0, 5);

    subjectPanel.add(subjectLabel, gbc_subject);

    // Friendly name from CertificateInfoUtil rather than the raw distinguished name, which the
    // details tab shows.
    subjectValueLabel.setText(CertificateInfoUtil.getSubjectFriendlyName(certificate));
    GridBagConstraints gbc_subjectLabel = new GridBagConstraints();
    gbc_subjectLabel.gridx = 1;
    gbc_subjectLabel.gridy = 0;
    gbc_subjectLabel.anchor = GridBagConstraints.WEST;
    gbc_subjectLabel.weightx = 1.0;
    gbc_subjectLabel.insets = new Insets(0, 5, 0, 0);
    subjectPanel.add(subjectValueLabel, gbc_subjectLabel);

    GridBagConstraints cgbc_subjectPanel = new GridBagConstraints();
    cgbc_subjectPanel.gridx = 0;
    cgbc_subjectPanel.gridy = 5;
    cgbc_subjectPanel.fill = GridBagConstraints.HORIZONTAL;
    cgbc_subjectPanel.insets = new Insets(5, 10, 5, 10);

    infoPanel.add(subjectPanel, cgbc_subjectPanel);

    issuerPanel.setOpaque(false);
    issuerPanel.setLayout(new GridBagLayout());

    issuerLabel.setFont(new Font("Tahoma", 1, 11));
    issuerLabel.setText(bundle.getString("Wystawiony przez"));


    GridBagConstraints gbc_issuerLabel = new GridBagConstraints();
    gbc_issuerLabel.gridx = 0;
    gbc_issuerLabel.gridy = 0;
    gbc_issuerLabel.anchor = GridBagConstraints.WEST;
    gbc_issuerLabel.insets = new Insets(0, 0, 0, 5);

    issuerPanel.add(issuerLabel, gbc_issuerLabel);

    issuerValueLabel.setText(CertificateInfoUtil.getIssuerFriendlyName(certificate));

    GridBagConstraints gbc_issuerValueLabel = new GridBagConstraints();
    gbc_issuerValueLabel.gridx = 1;
    gbc_issuerValueLabel.gridy = 0;
    gbc_issuerValueLabel.anchor = GridBagConstraints.WEST;
    gbc_issuerValueLabel.weightx = 1.0;
    gbc_issuerValueLabel.insets = new Insets(0, 5, 0, 0);
    issuerPanel.add(issuerValueLabel, gbc_issuerValueLabel);

    GridBagConstraints cgbc_issuerPanel = new GridBagConstraints();
    cgbc_issuerPanel.gridx = 0;
    cgbc_issuerPanel.gridy = 6;
    cgbc_issuerPanel.fill = GridBagConstraints.HORIZONTAL;
    cgbc_issuerPanel.insets = new Insets(5, 10, 5, 10);

    infoPanel.add(issuerPanel, cgbc_issuerPanel);

    validityPanel.setOpaque(false);
    validityPanel.setLayout(new GridBagLayout());

    // Columns in validityPanel run from 0 to 3: "Ważny od" label, start date, "do" label, end
    // date. They are added out of order, but gridx fixes the positions, and only the end date has
    // weightx, so slack goes to the right.
    validToValueLabel.setText(getDateValidTo());

    GridBagConstraints gbc_validToValueLabel = new GridBagConstraints();
    gbc_validToValueLabel.gridx = 3;
    gbc_validToValueLabel.gridy = 0;
    gbc_validToValueLabel.anchor = GridBagConstraints.WEST;
    gbc_validToValueLabel.weightx = 1.0;
    gbc_validToValueLabel.insets = new Insets(0, 5, 0, 0);

    validityPanel.add(validToValueLabel, gbc_validToValueLabel);

    validToLabel.setFont(new Font("Tahoma", 1, 11));
    validToLabel.setText(bundle.getString("do"));

    GridBagConstraints gbc_validToLabel = new GridBagConstraints();
    gbc_validToLabel.gridx = 2;
    gbc_validToLabel.gridy = 0;
    gbc_validToLabel.anchor = GridBagConstraints.WEST;
    gbc_validToLabel.insets = new Insets(0, 5, 0, 5);

    validityPanel.add(validToLabel, gbc_validToLabel);

    validFromValueLabel.setText(getDateValidFrom());

    GridBagConstraints gbc_validFromValueLabel = new GridBagConstraints();
    gbc_validFromValueLabel.gridx = 1;
    gbc_validFromValueLabel.gridy = 0;
    gbc_validFromValueLabel.anchor = GridBagConstraints.WEST;
    gbc_validFromValueLabel.insets = new Insets(0, 5, 0, 5);

    validityPanel.add(validFromValueLabel, gbc_validFromValueLabel);

    validFromLabel.setFont(new Font("Tahoma", 1, 11));
    validFromLabel.setText(bundle.getString("Ważny od"));

    GridBagConstraints gbc_validFromLabel = new GridBagConstraints();
    gbc_validFromLabel.gridx = 0;
    gbc_validFromLabel.gridy = 0;
    gbc_validFromLabel.anchor = GridBagConstraints.WEST;
    gbc_validFromLabel.insets = new Insets(0, 0, 0, 5);

    validityPanel.add(validFromLabel, gbc_validFromLabel);

    GridBagConstraints cgbc_validityPanel = new GridBagConstraints();
    cgbc_validityPanel.gridx = 0;
    cgbc_validityPanel.gridy = 7;
    cgbc_validityPanel.fill = GridBagConstraints.HORIZONTAL;
    cgbc_validityPanel.insets = new Insets(5, 10, 10, 10);

    infoPanel.add(validityPanel, cgbc_validityPanel);

    GridBagConstraints cgbc_infoPanel = new GridBagConstraints();

    cgbc_infoPanel.fill = GridBagConstraints.BOTH;
    cgbc_infoPanel.weightx = 1.0;
    cgbc_infoPanel.weighty = 1.0;
    cgbc_infoPanel.insets = new Insets(5, 10, 10, 10);

    // gridx and gridy stay RELATIVE here, which is enough because infoPanel is the only child of
    // certInfoPanel.
    certInfoPanel.add(infoPanel, cgbc_infoPanel);

    GridBagConstraints certInfoPanelConstraints = new GridBagConstraints();
    certInfoPanelConstraints.gridx = 0;
    certInfoPanelConstraints.gridy = 0;

    certInfoPanelConstraints.fill = GridBagConstraints.BOTH;
    certInfoPanelConstraints.weightx = 1.0;
    certInfoPanelConstraints.weighty = 1.0;
    certInfoPanelConstraints.insets = new Insets(10, 10, 5, 10);

    generalPanel.add(certInfoPanel, certInfoPanelConstraints);

    // Utworzenie ogólnych w tabulatorze

    tabbedPane.addTab(bundle.getString("Ogólne"), generalPanel);

    // ZAKŁADKA SZCZEGÓŁY

    detailsPanel.setFocusable(false);

    detailsPanel.setLayout(new GridBagLayout());

    detailsTableScroll.setFocusable(false);

    detailsTable.setFont(detailsTable.getFont());
    // Placeholder rows with Polish field names, replaced by CertificateModel in populateFields;
    // both columns are read only through canEdit.
    detailsTable.setModel(new DefaultTableModel(new Object[][]{
        {"Wersja", null}, {"Numer Seryjny", null}, {"Algorytm podpisu", ""},
        {"Wystawca", null}, {"Ważny od", null}, {"Ważny do", null}, {"Podmiot", null},
        {"Klucz publiczny", null}, {"Ty certyfikatu", null},
        {"Punkt dystrybucji listyCRL", null}, {"Zasady certyfikatu", null},
        {"Podstawowe warunki ograniczające", null}, {"Użycie klucza", null},
        {"Algorytm odcisku palca", null}, {"Odcisk palca", null}},
        new String[]{"Pole", "Wartość"}) {
      boolean[] canEdit = new boolean[]{false, false};

      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return canEdit[columnIndex];
      }
    });
    detailsTable.setDoubleBuffered(true);
    // With grid lines hidden, a vertical spacing of 1 leaves a one-pixel gap between rows.
    detailsTable.setIntercellSpacing(new Dimension(0, 1));
    detailsTable.setShowHorizontalLines(false);
    detailsTable.setShowVerticalLines(false);
    detailsTable.setSurrendersFocusOnKeystroke(true);
    detailsTable.getTableHeader().setReorderingAllowed(false);
    detailsTableScroll.setViewportView(detailsTable);

    GridBagConstraints gbc_detailsTableScroll = new GridBagConstraints();
    gbc_detailsTableScroll.fill = GridBagConstraints.BOTH;
    gbc_detailsTableScroll.weightx = 1.0;
    // Weights 0.6 here and 0.4 for the text area split extra height 60/40 between table and detail
    // text.
    gbc_detailsTableScroll.weighty = 0.6;
    gbc_detailsTableScroll.insets = new Insets(10, 10, 5, 10);

    detailsPanel.add(detailsTableScroll, gbc_detailsTableScroll);

    // textarea_scroll


    detailsTextPanel.setBackground(UIManager.getDefaults().getColor("window"));

    detailsTextPanel.setLayout(new BorderLayout());


    detailsAreaScroll.setBackground(UIManager.getDefaults().getColor("window"));
    detailsAreaScroll.setBorder(null);

    detailsArea.setEditable(false);
    detailsArea.setBackground(Color.WHITE);
    detailsArea.setColumns(20);
    // A monospaced font keeps columns of hex values aligned in the detail text.
    detailsArea.setFont(new Font("Lucida Console", 0, 12));
    detailsArea.setLineWrap(true);
    detailsArea.setRows(3);
    detailsArea.setWrapStyleWord(true);
    detailsArea.setBorder(BorderFactory.createEtchedBorder());

    detailsAreaScroll.setViewportView(detailsArea);

    detailsTextPanel.add(detailsAreaScroll, BorderLayout.CENTER);

    GridBagConstraints gbc_textarea_scroll = new GridBagConstraints();
    gbc_textarea_scroll.gridx = 0;
    gbc_textarea_scroll.gridy = 1;
    gbc_textarea_scroll.fill = GridBagConstraints.BOTH;
    gbc_textarea_scroll.weightx = 1.0;
    gbc_textarea_scroll.weighty = 0.4;
    gbc_textarea_scroll.insets = new Insets(5, 10, 5, 10);

    detailsPanel.add(detailsTextPanel, gbc_textarea_scroll);

    // Saves the whole certificate, not the selected field.
    copyToFileButton.setText(bundle.getString("Kopiuj do pliku..."));
    copyToFileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveCertificate(evt);
      }
    });

    GridBagConstraints gbc_copyToFileButton = new GridBagConstraints();
    gbc_copyToFileButton.gridx = 0;
    gbc_copyToFileButton.gridy = 2;
    gbc_copyToFileButton.anchor = GridBagConstraints.EAST;
    gbc_copyToFileButton.insets = new Insets(5, 10, 10, 10);

    detailsPanel.add(copyToFileButton, gbc_copyToFileButton);

    // Utworzenie szczegółów w tabulatorze

    tabbedPane.addTab(bundle.getString("Szczegóły"), detailsPanel);

    // ZAKŁADKA ŚCIEŻKA CERTYFIKACJI

    certPathPanel.setFocusable(false);
    certPathPanel.setLayout(new GridBagLayout());

    certPathBorderPanel.setBorder(BorderFactory.createTitledBorder(bundle
        .getString("Ścieżka certyfikacji")));
    certPathBorderPanel.setLayout(new GridBagLayout());

    // Left empty here; populateFields adds the tree at CENTER.
    certTreePanel.setBackground(SystemColor.window);
    certTreePanel.setFocusable(false);
    certTreePanel.setRequestFocusEnabled(false);
    certTreePanel.setLayout(new BorderLayout());

    GridBagConstraints certTreePanelCfg = new GridBagConstraints();

    certTreePanelCfg.fill = GridBagConstraints.BOTH;
    certTreePanelCfg.weightx = 1.0;
    certTreePanelCfg.weighty = 1.0;
    certTreePanelCfg.insets = new Insets(5, 10, 5, 10);
    certPathBorderPanel.add(certTreePanel, certTreePanelCfg);

    showCertButton.setText(bundle.getString("Wyświetl certfikat"));
    showCertButton.setFocusPainted(false);
    showCertButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        showCertificate(evt);
      }
    });

    GridBagConstraints showCertButtonCfg = new GridBagConstraints();
    showCertButtonCfg.gridx = 0;
    showCertButtonCfg.gridy = 1;
    showCertButtonCfg.anchor = GridBagConstraints.EAST;
    showCertButtonCfg.weightx = 1.0;
    showCertButtonCfg.insets = new Insets(5, 10, 10, 10);

    certPathBorderPanel.add(showCertButton, showCertButtonCfg);

    GridBagConstraints certPathBorderPanelCfg = new GridBagConstraints();

    certPathBorderPanelCfg.fill = GridBagConstraints.BOTH;
    certPathBorderPanelCfg.weightx = 1.0;
    // Same 60/40 vertical split as the details tab, here between the tree box and the status area.
    certPathBorderPanelCfg.weighty = 0.6;
    certPathBorderPanelCfg.insets = new Insets(10, 10, 5, 10);

    certPathPanel.add(certPathBorderPanel, certPathBorderPanelCfg);

    certPathBorderPanel.getAccessibleContext().setAccessibleName(
        bundle.getString("certPath"));

    buildPathStatusLabel.setBackground(new Color(255, 255, 255));
    buildPathStatusLabel.setText(bundle.getString("Stan certyfikatu:"));

    GridBagConstraints gbc_buildPathStatusLabel = new GridBagConstraints();
    gbc_buildPathStatusLabel.gridx = 0;
    gbc_buildPathStatusLabel.gridy = 1;

    gbc_buildPathStatusLabel.anchor = GridBagConstraints.WEST;
    gbc_buildPathStatusLabel.weightx = 1.0;
    gbc_buildPathStatusLabel.insets = new Insets(5, 10, 5, 10);

    certPathPanel.add(buildPathStatusLabel, gbc_buildPathStatusLabel);

    buildPathScroll.setBackground(new Color(255, 255, 255));
    buildPathScroll.setBorder(null);

    buildPathStatusArea.setEditable(false);
    buildPathStatusArea.setBackground(Color.WHITE);
    buildPathStatusArea.setColumns(20);
    buildPathStatusArea.setFont(new Font("Arial", 0, 12));
    buildPathStatusArea.setLineWrap(true);
    buildPathStatusArea.setRows(3);
    // The initial text is the end certificate's status; selecting a tree node replaces it.
    buildPathStatusArea.setText(getBuildPathStatus());
    buildPathStatusArea.setWrapStyleWord(true);
    buildPathStatusArea.setBorder(BorderFactory.createEtchedBorder());
    buildPathScroll.setViewportView(buildPathStatusArea);

    GridBagConstraints gbc_buildPathScroll = new GridBagConstraints();
    gbc_buildPathScroll.gridx = 0;
    gbc_buildPathScroll.gridy = 2;
    gbc_buildPathScroll.fill = GridBagConstraints.BOTH;
    gbc_buildPathScroll.weightx = 1.0;
    gbc_buildPathScroll.weighty = 0.4;
    gbc_buildPathScroll.insets = new Insets(0, 10, 10, 10);

    certPathPanel.add(buildPathScroll, gbc_buildPathScroll);

    // Utworzenie ścieżki certyfikacji w tabulatorze
    tabbedPane.addTab(bundle.getString("Ścieżka certyfikacji"), certPathPanel);

    add(tabbedPane, BorderLayout.CENTER);

    tabbedPane.getAccessibleContext().setAccessibleName(bundle.getString("mainTab"));
    // Opens on the general tab.
    tabbedPane.setSelectedIndex(0);
  }

  // wyzwaniacz wydarzen

  private void openPolicyInfo(ActionEvent evt) {

    // The button is enabled only when the notice or the URI is non-blank, so with a blank notice
    // cpsUri is non-blank here. Any failure to build the URL or launch the browser is only logged.
    if (StringUtils.isBlank(policyNotice)) {
      try {
        pl.pelritec.commons.lang.SystemUtils.launchBrowser(new URL(cpsUri));
      } catch (Exception e) {
        logger.error("", e);
      }
    } else {
      JDialog dialog = null;
      // Uses the panel's root window as owner when it is a dialog or frame, so the new dialog
      // stays over it.
      Component component = SwingUtilities.getRoot(this);
      if (component instanceof JDialog) {
        dialog = new JDialog((JDialog) component);
      } else if (component instanceof JFrame) {
        dialog = new JDialog((JFrame) component);
      } else {
        // The cast picks the JDialog(Dialog) overload; a bare null would match several
        // constructors and not compile.
        dialog = new JDialog((JDialog) null);
      }

      dialog.setLayout(new BorderLayout());
      dialog.setSize(new Dimension(500, 300));
      dialog.setTitle(bundle.getString("pqInfo"));
      dialog.add(new PolicyQualifierInfoPanel(dialog, policyNotice, cpsUri), BorderLayout.CENTER);


      // Modal, so setVisible below blocks until the user closes the dialog.
      dialog.setModal(true);
      dialog.setLocation(JFCUtils.getCascadeLocation(this, -25, 50));
      dialog.setVisible(true);
    }
  }

  /**
   * Opens the tree's selected certificate in a modal CertificateDialog owned by this panel's
   * window; with nothing selected it does nothing.
   */
  private void showCertificate(ActionEvent evt) {

    // The local reads the tree back from the panel and shadows the field; this relies on the tree
    // being the panel's first child, as populateFields adds it.
    CertificateTree certTree = (CertificateTree) certTreePanel.getComponent(0);

    if (certTree.getSelectedNode() != null) {
      try {
        CertificateDialog dialog = null;
        Component component = SwingUtilities.getRoot(this);
        if (component instanceof JDialog) {
          dialog = new CertificateDialog((JDialog) component, certTree
              .getSelectedCertificate());
        } else if (component instanceof JFrame) {
          dialog = new CertificateDialog((JFrame) component, certTree.getSelectedCertificate());
        } else {
          dialog = new CertificateDialog(certTree.getSelectedCertificate());
        }
        // The dialog title is the text of the selected tree node.
        dialog.setTitle(certTree.getSelectedNode());
        dialog.setModal(true);
        // Offset from this panel so nested dialogs cascade instead of stacking exactly.
        dialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
        dialog.setVisible(true);
      } catch (CertificateException e) {
        logger.error("", e);
      }
    }
  }

  /**
   * Writes the certificate's encoded bytes, from getEncoded, to a file chosen by the user; the
   * .cer filter only filters the listing and adds no extension to the chosen name.
   */
  private void saveCertificate(ActionEvent evt) {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
        "*.cer", "cer"));

    int val = fileChooser.showSaveDialog(this);
    // 0 is JFileChooser.APPROVE_OPTION; cancel and error both return without writing.
    if (val != 0) {
      // plik nie zostal wybrany
      return;
    }
    try {

      byte[] certByte = certificate.getEncoded();
      // FileUtils creates missing parent directories and replaces any existing file at that path.
      FileUtils.writeByteArrayToFile(fileChooser.getSelectedFile(), certByte);
    } catch (IOException IO) {
      logger.error("Błąd podczas zapisywania certyfikatu do pliku", IO);
      FaultUtils.showFault("Błąd podczas zapisywania certyfikatu do pliku", IO);

    } catch (CertificateEncodingException CE) {
      logger.error("Bład podczas pobierania zakodowanej postaci certyfikatu", CE);
	  FaultUtils.showFault("Błąd podczas zapisywania certyfikatu do pliku", CE);
    }
  }
}
