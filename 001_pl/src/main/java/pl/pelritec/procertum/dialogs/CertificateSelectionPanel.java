/*
 * Swing panel that lists certificate entries in a table backed by CertificateStoreTableModel and
 * lets the user pick exactly one of them. The skip-expired and qualified-only checkboxes, the
 * optional find field and the purpose setters all change the shared table model, and
 * updateButtonsState then enables OK and Show only when exactly one row is selected. The OK
 * button, a double click and Enter all go through approveSelection, which stores the chosen entry
 * before notifying the listeners registered with addOkButtonActionListener, so those listeners can
 * read it with getCertificateEntry. Cancel and refresh listeners are attached directly to their
 * buttons, and the refresh button is shown only when a RefreshCertificatesListener supplies new
 * entries. Show opens a modal CertificateDialog owned by the panel's top-level window.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Panel pozwalajacy na wybór certyfikatu.
 */
public class CertificateSelectionPanel extends JPanel {

    protected final Logger log = LoggerFactory.getLogger(CertificateSelectionPanel.class);
    /**
     * Localized strings for the tooltip heading and the refresh error dialog; initComponents loads
     * the same bundle separately for its labels.
     */
    protected final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * OK listeners are kept here rather than on okButton so that approveSelection can set
     * selectedCertificateEntry before any of them runs.
     */
    private final EventListenerList okButtonListeners = new EventListenerList();
    /**
     * Null until the first approval; afterwards it keeps the last approved entry, since cancelling
     * or refiltering never clears it.
     */
    private CertificateEntry selectedCertificateEntry;
    /**
     * Source of fresh entries for the refresh button; when null, refreshing does nothing and the
     * button is hidden.
     */
    private RefreshCertificatesListener refreshListener;
    /**
     * Component names set with setName on the cancel and OK buttons, so those buttons can be found
     * by name.
     */
    public static final String CANCEL_BUTTON_NAME = "CANCEL_CERTIFICATE_SELECTION";
    public static final String OK_BUTTON_NAME = "APPROVE_CERTIFICATE_SELECTION";
    public static final String REFRESH_BUTTON_NAME = "REFRESH_CERTIFICATE_LIST";

    /**
     * One shared wait cursor, shown while a filter or refresh rebuilds the table model and cleared
     * in each finally block.
     */
    final protected static Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    public CertificateSelectionPanel() {
        this(null, null);
    }

    public CertificateSelectionPanel(Collection<CertificateEntry> certificateEntriesList) {
        this(certificateEntriesList, null);
    }

    /**
     * initComponents must run first because it creates tableModel, refreshButton and findPanel,
     * which the following calls use. The find panel starts hidden, and column sizing comes last so
     * it overrides the resize mode set during initialization.
     */
    public CertificateSelectionPanel(Collection<CertificateEntry> certificateEntriesList, RefreshCertificatesListener refreshCertificateListener) {
        initComponents();
        tableModel.setCertificates(certificateEntriesList);
        setRefreshableCertificateList(refreshCertificateListener);
        setFindCertificatesPanelVisible(false);
        setColumnsSizes();
    }

    /**
     * Fixes columns 0 and 1 at minimum widths of 200 and 100 pixels.
     * AUTO_RESIZE_SUBSEQUENT_COLUMNS replaces the AUTO_RESIZE_ALL_COLUMNS set in initComponents,
     * so dragging a column border resizes only the columns to its right. The table model must have
     * at least two columns.
     */
    protected void setColumnsSizes() {
        certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        TableColumn col = null;
        int width = 0;
        col = certificatesTable.getColumnModel().getColumn(0);
        width = 200;
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setMinWidth(width);

        col = certificatesTable.getColumnModel().getColumn(1);
        width = 100;
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setMinWidth(width);
    }

    /**
     * Replaces the table contents without calling updateButtonsState, so the button state is
     * refreshed only by the next table event.
     */
    void setCertificates(Collection<CertificateEntry> certificateEntriesList) {
        tableModel.setCertificates(certificateEntriesList);
    }

    public CertificateEntry getCertificateEntry() {
        return this.selectedCertificateEntry;
    }

    /**
     * The listener receives the event passed to approveSelection: the OK button's own event, or a
     * synthesized event with command "OK" and this panel as source for a double click or Enter.
     */
    public void addOkButtonActionListener(ActionListener listener) {
        this.okButtonListeners.add(ActionListener.class, listener);
    }

    /**
     * Attached directly to the button, so listeners see action command "CANCEL"; the panel itself
     * does nothing on cancel.
     */
    public void addCancelButtonActionListener(ActionListener listener) {
        this.cancelButton.addActionListener(listener);
    }

    public void addRefreshButtonActionListener(ActionListener listener) {
        this.refreshButton.addActionListener(listener);
    }

    /**
     * Shows the refresh button only when a listener is given; passing null hides it again.
     */
    public void setRefreshableCertificateList(RefreshCertificatesListener listener) {
        this.refreshListener = listener;
        if (listener == null) {
            this.refreshButton.setVisible(false);
        } else {
            this.refreshButton.setVisible(true);
        }
    }

    /**
     * Builds the component tree and wires every event handler. Layout uses three rows: the tabbed
     * table spans both columns at the top, the filter panel and refresh/show panel share the
     * middle row, and the OK/cancel panel spans the bottom row.
     */
    private void initComponents() {

        java.awt.GridBagConstraints gridBagConstraints;

        tableModel = new CertificateStoreTableModel();

        tabbedPane = new JTabbedPane();
        tableScrollPane = new JScrollPane();
        certificatesTable = new JTable() {

            // Builds a per-row tooltip: a qualified or unqualified heading, then one "column:
            // value" line per column, with separators only between lines. For example, four
            // columns give a heading line followed by four lines, with no trailing separator.
            // Returns null outside any row, so no tooltip appears below the last row.
            public String getToolTipText(MouseEvent event) {

                int row = rowAtPoint(event.getPoint());

                int rowCount = getRowCount();

                String tip = null;

                // rowAtPoint returns -1 for points outside any row, which this range check filters
                // out.
                if (row > -1 && row < rowCount) {

                    String tmpTip = "";
                    if (tableModel.getCertificateEntryAt(row).isCertificateQualified()) {
                        tmpTip += bundle.getString("Certyfikat kwalifikowany") + ":";
                    } else {
                        tmpTip += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    }
                    tmpTip += SystemUtils.LINE_SEPARATOR;
                    int colCount = getColumnCount();
                    for (int col = 0; col < colCount; col++) {
                        tmpTip += getColumnName(col);
                        tmpTip += ": ";
                        tmpTip += getValueAt(row, col);
                        if (col != (colCount - 1)) {
                            tmpTip += SystemUtils.LINE_SEPARATOR;
                        }
                    }

                    tip = tmpTip;
                }

                return tip;
            }

            // Uses a MultilineToolTip bound to this table instead of the default tooltip, so the
            // line separators added in getToolTipText reach a multiline tooltip component.
            public JToolTip createToolTip() {
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        // Only one row can be selected, which is the case updateButtonsState requires before it
        // enables OK and Show.
        certificatesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        certificatesTable.setRowHeight(22);
        // Nadanie domyślnemu TableCellRenderer'owi wybranego przez nas kolorowania wierszy
        certificatesTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());

        refreshPanel = new JPanel();
        refreshButton = new JButton();
        showDetailsButton = new JButton();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        filterPanel = new JPanel();
        skipExpiredCheckBox = new JCheckBox();
        showOnlyQualifiedCheckBox = new JCheckBox();

        findPanel = new JPanel();
        findTextField = new JTextField();
        // Each insertion, removal or attribute change re-filters immediately using the whole
        // current text, so typing one character runs the filter once.
        findTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            // Filtering may drop the selected row, so the buttons are re-evaluated; the finally
            // block restores the inherited cursor even if the model throws.
            public void applyFilter() {
                try {
                    CertificateSelectionPanel.this.setCursor(PREDEFINIED_WAIT_CURSOR);
                    tableModel.setFilterCertificatesByTextInSubjectData(findTextField.getText());
                    updateButtonsState();
                } finally {
                    CertificateSelectionPanel.this.setCursor(null);
                }
            }
        });
        findTextLabel = new JLabel();

        setLayout(new GridBagLayout());

        tabbedPane.setPreferredSize(new java.awt.Dimension(525, 185));
        tableScrollPane.setBackground(java.awt.SystemColor.menu);
        tableScrollPane.setFocusable(false);
        certificatesTable.setModel(tableModel);
        certificatesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        certificatesTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        certificatesTable.setName("certificatesTable"); // NOI18N
        certificatesTable.setShowHorizontalLines(false);
        certificatesTable.setShowVerticalLines(false);
        certificatesTable.setSurrendersFocusOnKeystroke(true);
        certificatesTable.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onTableMouseClicked(evt);
            }
        });
        certificatesTable.addFocusListener(new java.awt.event.FocusAdapter() {

            public void focusGained(java.awt.event.FocusEvent evt) {
                onTableFocusGained(evt);
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                onTableFocusLost(evt);
            }
        });
        certificatesTable.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                onTableKeyPressed(evt);
            }

            public void keyTyped(java.awt.event.KeyEvent evt) {
                onTableKeyTyped(evt);
            }
        });

        tableScrollPane.setViewportView(certificatesTable);

        // Local copy of the message bundle used for every label and header below.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

        // Headers are localized only if the model already exposes columns; the four indices assume
        // at least four columns.
        if (certificatesTable.getColumnModel().getColumnCount() > 0) {
            certificatesTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("issuedFor"));
            certificatesTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("issuedBy"));
            certificatesTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("certPropNotAfter"));
            certificatesTable.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("certPropSerial"));
        }

        // After setViewportView the table's parent is the viewport, so this whitens the empty area
        // below the rows; before that call the parent would be null.
        certificatesTable.getParent().setBackground(java.awt.Color.WHITE);

        tabbedPane.addTab(bundle.getString("Certyfikaty"), tableScrollPane);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        add(tabbedPane, gridBagConstraints);

        refreshPanel.setLayout(new GridBagLayout());

        refreshButton.setText(bundle.getString("Odśwież"));
        refreshButton.setMaximumSize(new Dimension(91, 23));
        refreshButton.setMinimumSize(new Dimension(100, 23));
        // A plain string is set here as the name, not the REFRESH_BUTTON_NAME constant's value.
        refreshButton.setName("REFRESH_BUTTON_NAME");
        refreshButton.setPreferredSize(new Dimension(100, 23));
        // Internal handler that reloads the model; listeners added through
        // addRefreshButtonActionListener are attached to the same button as well.
        refreshButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                onRefreshButtonClicked(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        refreshPanel.add(refreshButton, gridBagConstraints);

        showDetailsButton.setText(bundle.getString("Pokaż"));
        // Starts disabled; updateButtonsState enables it once exactly one row is selected.
        showDetailsButton.setEnabled(false);
        showDetailsButton.setMaximumSize(new Dimension(91, 23));
        showDetailsButton.setMinimumSize(new Dimension(100, 23));
        showDetailsButton.setPreferredSize(new Dimension(100, 23));
        showDetailsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                showCertificateDetails(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        refreshPanel.add(showDetailsButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 10);
        add(refreshPanel, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());
        okButton.setText(bundle.getString("OK"));
        // Starts disabled for the same single-selection rule as the Show button.
        okButton.setEnabled(false);
        okButton.setMaximumSize(new java.awt.Dimension(63, 23));
        okButton.setMinimumSize(new java.awt.Dimension(100, 23));
        okButton.setName(OK_BUTTON_NAME);
        okButton.setPreferredSize(new java.awt.Dimension(100, 23));
        // Routes the button through approveSelection, so listeners registered for OK are notified
        // only after the selected entry has been stored.
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                approveSelection(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(okButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("Anuluj"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
        cancelButton.setName(CANCEL_BUTTON_NAME);
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 23));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        add(buttonPanel, gridBagConstraints);

        filterPanel.setLayout(new GridBagLayout());

        // Checked by default, but the model learns the checkbox state only on a toggle or through
        // setFilterExpiredCertificatesSelected.
        skipExpiredCheckBox.setSelected(true);
        skipExpiredCheckBox.setText(bundle.getString("Pomiń certyfikaty przedawnione"));
        skipExpiredCheckBox.setName("pominPrzedawnioneCheckBox"); // NOI18N
        skipExpiredCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSkipExpiredToggled(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        filterPanel.add(skipExpiredCheckBox, gridBagConstraints);

        // Checked by default; as with the expiry box, the model is updated only on a toggle or
        // through setFilterQualifiedCertificatesSelected.
        showOnlyQualifiedCheckBox.setSelected(true);
        showOnlyQualifiedCheckBox.setText(bundle.getString("Pokaż tylko certyfikaty kwalifikowane"));
        // The action command is the localized label text, not a fixed key.
        showOnlyQualifiedCheckBox.setActionCommand(bundle.getString("Pokaż tylko certyfikaty kwalifikowane"));
        showOnlyQualifiedCheckBox.setName("pokazTylkoKwalifikowaneCheckBox"); // NOI18N
        showOnlyQualifiedCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onShowQualifiedToggled(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        filterPanel.add(showOnlyQualifiedCheckBox, gridBagConstraints);

        findPanel.setLayout(new GridBagLayout());

        findTextField.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        findPanel.add(findTextField, gridBagConstraints);

        findTextLabel.setLabelFor(findTextField);
        findTextLabel.setText(bundle.getString("CertificateSelectionPanel.findTextField.text")); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        findPanel.add(findTextLabel, gridBagConstraints);

        // With no gridx or gridy set, the find panel is placed relative to the two checkboxes at
        // fixed rows 1 and 2 of the filter panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        filterPanel.add(findPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        add(filterPanel, gridBagConstraints);

    }

    /**
     * When the table gains focus with nothing selected, selectAll is called so that a row becomes
     * selected; single-selection mode keeps it to one row, which lets OK and Show enable at once.
     */
    private void onTableFocusGained(java.awt.event.FocusEvent evt) {
        if (certificatesTable.getSelectedRow() == -1 && certificatesTable.getRowCount() > 0) {
            certificatesTable.selectAll();
        }
        updateButtonsState();
    }

    /**
     * Reloads entries from refreshListener under the wait cursor, then re-evaluates the buttons
     * because the selected row may no longer exist.
     */
    private void onRefreshButtonClicked(java.awt.event.ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            refreshCertificateTableModel();
            updateButtonsState();
        } finally {
            this.setCursor(null);
        }
    }

    /**
     * Does nothing without a selected row. The dialog is owned by the panel's root frame or
     * dialog, or by no owner if the root is neither, and it is centered on that root. Because it
     * is modal, setVisible blocks until the user closes it. A CertificateException from reading
     * the certificate or building the dialog is only logged, and no dialog appears.
     */
    private void showCertificateDetails(java.awt.event.ActionEvent evt) {

        int selectedRow = certificatesTable.getSelectedRow();
        if (selectedRow == -1) {
            return;
        }

        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            X509Certificate certificate = tableModel.getCertificateAt(selectedRow);

            CertificateDialog certificateDialog = null;
            java.awt.Component root = SwingUtilities.getRoot(this);
            if (root instanceof JFrame) {
                certificateDialog = new CertificateDialog((JFrame) root, certificate);
            } else if (root instanceof JDialog) {
                certificateDialog = new CertificateDialog((JDialog) root, certificate);
            } else {
                certificateDialog = new CertificateDialog((JFrame) null, certificate);
            }
            JFCUtils.centerOnParent(root, certificateDialog);
            certificateDialog.setModal(true);
            certificateDialog.setVisible(true);

        } catch (CertificateException ex) {
            log.error("", ex);
        } finally {
            this.setCursor(null);
        }
    }

    /**
     * Both buttons follow one rule: enabled when the selected row count is exactly 1, disabled
     * when it is 0.
     */
    private void updateButtonsState() {
        if (certificatesTable.getSelectedRowCount() == 1) {
            okButton.setEnabled(true);
            showDetailsButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
            showDetailsButton.setEnabled(false);
        }
    }

    /**
     * The first click of a double click already selects the row, so a click count of 2 or more
     * with a selection approves it. Any other click only refreshes the buttons.
     */
    private void onTableMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() >= 2 && certificatesTable.getSelectedRow() != -1) {
            approveSelection(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
        } else {
            updateButtonsState();
        }
    }

    /**
     * Keyboard navigation can change the selection, so every typed key re-evaluates the buttons.
     */
    private void onTableKeyTyped(java.awt.event.KeyEvent evt) {
        updateButtonsState();
    }

    /**
     * Precondition: a row is selected and the model has an entry for it; otherwise a
     * RuntimeException is thrown and no listener runs. The entry is stored before the listeners
     * are called, so getCertificateEntry already returns it inside their handlers. Listeners
     * receive the event they are given, unchanged.
     */
    private void approveSelection(java.awt.event.ActionEvent evt) {
        int selectedRow = certificatesTable.getSelectedRow();
        if (selectedRow == -1) {
            throw new RuntimeException("No certificate selected in table!");
        }

        CertificateEntry entry = tableModel.getCertificateEntryAt(selectedRow);
        if (entry == null) {
            throw new RuntimeException("No certificate found in table model! (" + selectedRow + ")");
        }

        this.selectedCertificateEntry = entry;

        ActionListener[] listeners = okButtonListeners.getListeners(ActionListener.class);
        for (ActionListener al : listeners) {
            al.actionPerformed(evt);
        }
    }

    /**
     * The checkbox means skip, so the model flag is its negation: checked means expired
     * certificates are hidden.
     */
    private void onSkipExpiredToggled(java.awt.event.ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            tableModel.setShowExpiredCertificates(!skipExpiredCheckBox.isSelected());
            updateButtonsState();
        } finally {
            this.setCursor(null);
        }
    }

    private void onTableFocusLost(java.awt.event.FocusEvent evt) {
        updateButtonsState();
    }

    /**
     * Unlike the expiry filter, the checkbox value is passed to the model unchanged.
     */
    private void onShowQualifiedToggled(java.awt.event.ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            tableModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
            updateButtonsState();
        } finally {
            this.setCursor(null);
        }
    }

    /**
     * Tab is handed to the utility helper instead of moving between cells. Enter approves the
     * selected row as a double click does, and it is consumed even with no selection, so JTable's
     * key binding for Enter, which moves to the next row, does not run.
     */
    private void onTableKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            pl.pelritec.util.SwingUtilities.transferFocusAndConsume(evt);
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (certificatesTable.getSelectedRow() != -1) {
                approveSelection(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
            }
            evt.consume();
        }
    }

    /**
     * When getCertificates throws, setCertificates is skipped, so the table keeps its previous
     * rows; the error is logged and shown in a modal error dialog. Without a listener this method
     * does nothing.
     */
    protected void refreshCertificateTableModel() {
        if (refreshListener != null) {
            try {
                Collection<CertificateEntry> newCertificates = refreshListener.getCertificates();
                tableModel.setCertificates(newCertificates);
            } catch (Exception e) {
                log.error("", e);
                JOptionPane.showMessageDialog(this, bundle.getString("Nie można odświeżyć listy certyfikatów"), bundle.getString("Błąd"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public boolean isFilterQualifiedCertificatesSelected() {
        return showOnlyQualifiedCheckBox.isSelected();
    }

    /**
     * setSelected on a checkbox fires no ActionEvent, so the toggle handler is called directly to
     * push the new state into the model and update the buttons.
     */
    public void setFilterExpiredCertificatesSelected(boolean selected) {
        skipExpiredCheckBox.setSelected(selected);
        onSkipExpiredToggled(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    /**
     * Only enables or disables the checkbox; its current filter state stays in effect.
     */
    public void setFilterExpiredCertificatesChangable(boolean changeable) {
        skipExpiredCheckBox.setEnabled(changeable);
    }

    /**
     * As with the expiry filter, the handler is called directly because setSelected alone would
     * leave the model unchanged.
     */
    public void setFilterQualifiedCertificatesSelected(boolean selected) {
        showOnlyQualifiedCheckBox.setSelected(selected);
        onShowQualifiedToggled(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public void setFilterQualifiedCertificatesChangable(boolean changeable) {
        showOnlyQualifiedCheckBox.setEnabled(changeable);
    }

    public boolean isShowFilterQualifiedCertificatesCheckBox() {
        return this.showOnlyQualifiedCheckBox.isVisible();
    }

    /**
     * Hiding the checkbox does not change its selection, so a hidden qualified-only filter still
     * applies if it was set.
     */
    public void setShowFilterQualifiedCertificatesButton(boolean visible) {
        showOnlyQualifiedCheckBox.setVisible(visible);
    }

    public void setFindCertificatesPanelVisible(boolean visible) {
        findPanel.setVisible(visible);
    }

    public boolean isFindCertificatesPanelVisible() {
        return findPanel.isVisible();
    }

    /**
     * Passed straight to the model; unlike the checkbox handlers, this does not call
     * updateButtonsState.
     */
    public void setFilterCertificatesBySignPurpose(boolean value) {
        tableModel.setFilterCertificatesBySignPurpose(value);
    }

    public boolean isFilterCertificatesBySignPurpose() {
        return tableModel.isFilterCertificatesBySignPurpose();
    }

    public void setFilterCertificatesByEncryptPurpose(boolean value) {
        tableModel.setFilterCertificatesByEncryptPurpose(value);
    }

    public boolean isFilterCertificatesByEncryptPurpose() {
        return tableModel.isFilterCertificatesByEncryptPurpose();
    }

    private JButton cancelButton;
    private CertificateStoreTableModel tableModel;
    private JPanel filterPanel;
    private JLabel findTextLabel;
    private JPanel findPanel;
    private JTextField findTextField;
    private JPanel refreshPanel;
    private JScrollPane tableScrollPane;
    private JTabbedPane tabbedPane;
    private JTable certificatesTable;
    private JButton okButton;
    private JPanel buttonPanel;
    private JCheckBox showOnlyQualifiedCheckBox;
    private JCheckBox skipExpiredCheckBox;
    private JButton refreshButton;
    private JButton showDetailsButton;
}
