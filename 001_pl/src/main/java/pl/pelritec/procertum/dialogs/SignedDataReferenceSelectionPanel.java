/*
 * Swing panel showing the signed data references of one signature in a one-column, non-editable
 * table and reporting selections to its listeners. References come either from a SignatureInfo
 * already in memory or from a XAdES file parsed here. Both paths replace the contents of the
 * SignedDataReferenceTableModel. A ListSelectionListener on the table collects the selected rows
 * once each change settles and passes them to fireReferenceSelected, which calls every
 * SignedDataReferenceSelectionListener held in the listenerList inherited from JComponent.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class SignedDataReferenceSelectionPanel extends JPanel {
    
    private final Logger log = LoggerFactory.getLogger(SignedDataReferenceSelectionPanel.class);
    private SignedDataReferenceTableModel tableModel; 
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips events fired while the selection is still adjusting, such as during a drag, so
            // listeners see only settled selections.
            if (false == e.getValueIsAdjusting()) {
                final List<SignedDataReference> references = new ArrayList<SignedDataReference>();
                // The rows selected after the change are reported, so an empty list means the
                // selection was cleared.
                for (int i : table.getSelectedRows()) {
                    // The table has no row sorter set here, so selected view rows index the model
                    // directly.
                    final SignedDataReference ref = tableModel.getSignedDataReferenceAt(i);
                    log.debug("Wybrano referencje: " + ref.getId());
                    references.add(ref);
                }
                fireReferenceSelected(references);
            }
        }
    };

    public SignedDataReferenceSelectionPanel() {
        initComponents();
        // Starts with an empty table. The checked IOException from the setter is turned into an
        // IllegalStateException because the constructor does not declare it.
        try {
            setSignatureInfo(null);
        } catch (IOException ex) {
            throw new IllegalStateException("Błąd podczas inicjalizowania podglądu listy podpisanych plików", ex);
        }
        // Attached last, after the initial clearing of the model.
        table.getSelectionModel().addListSelectionListener(selectionListener);
    }
    
    /**
     * Null clears the table. No signature file name is passed, so references with an empty URI
     * have no fallback name.
     */
    public void setSignatureInfo(SignatureInfo info) throws IOException {
        log.debug("Ustawianie informacji o sygnaturze: " + ((info != null) ? info.getId() : "null"));
        if (info == null) {
            tableModel.setSignedDataReferences(null);
        } else {
            tableModel.setSignedDataReferences(info.getSignedDataReferences());
        }
    }
    
    /**
     * A null file clears the table. Otherwise the format is detected from the file and only XAdES
     * is read. The signature whose id equals signatureInfoId is shown, with the file's name passed
     * as the fallback label.
     */
    public void setSignatureFile(File signatureFile, String signatureInfoId) throws IOException, PKIException {
        if (signatureFile == null) {
            tableModel.setSignedDataReferences(null);
        } else {
            final SignatureUtils.SignFormat signType = SignatureUtils.getSignatureFormat(signatureFile);
            switch (signType) {
                case XADES:
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(signatureFile);
                        List<SignatureInfo> infos = UniXAdESFactory.getInstance().getSignatures(fis);
                        // Closed as soon as parsing finishes; the call in finally covers failures
                        // before this point.
                        IOUtils.closeQuietly(fis);
                        SignatureInfo selectedInfo = null;
                        // The first match wins; with no match an IOException names the requested
                        // id.
                        for (SignatureInfo info: infos) {
                            if (info.getId().equals(signatureInfoId)) {
                                selectedInfo = info;
                                break;
                            }
                        }
                        if (selectedInfo == null)
                            throw new IOException("Nie odnaleziono sygnatury o identyfikatorze: " + signatureInfoId);
                        tableModel.setSignedDataReferences(selectedInfo.getSignedDataReferences(), signatureFile.getName());
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                    break;
                // ETSI and unrecognised formats are rejected with IllegalArgumentException,
                // leaving the table unchanged.
                case ETSI:
                    throw new IllegalArgumentException("Podpisy ETSI nie są obsługiwane");
                default:
                    throw new IllegalArgumentException("Przekazany plik nie jest prawidłowym plikiem podpisu");
            }
        }
    }

    private void initComponents() {
        tableModel = new SignedDataReferenceTableModel();
        scrollPane = new JScrollPane();
        table = new JTable() {

            @Override
            public String getToolTipText(MouseEvent event) {
                // The tooltip shows the first column's header and value for the row under the
                // pointer. It shows nothing when the pointer is below the last row, where
                // rowAtPoint gives -1.
                final int rowPointed = rowAtPoint(event.getPoint());
                final int rowCount = getRowCount();
                if ((rowPointed > -1) && (rowPointed < rowCount)) {
                    if (getColumnCount() > 0) {
                        return getColumnName(0) + ": " + getValueAt(rowPointed, 0); // NOI18N
                    }
                }
                return null;
            }
            
        };
        
        setLayout(new GridBagLayout());

        table.setModel(tableModel);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setRowHeight(19);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        scrollPane.setViewportView(table);
        // Must follow setViewportView, because the table's parent is the viewport only after that.
        // It paints the empty area under the rows in the table background colour.
        table.getParent().setBackground(UIManager.getColor("Table.background"));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(scrollPane, constraints);
    }
    
    /**
     * Single selection gives listeners at most one reference; multiple-interval selection allows
     * any set of rows.
     */
    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        if (multiSelectionEnabled) {
            table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }
    
    public boolean isMultiSelectionEnabled() {
        final int selectionMode = table.getSelectionModel().getSelectionMode();
        if (selectionMode == ListSelectionModel.SINGLE_SELECTION) {
            return false;
        } else if (selectionMode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
            return true;
        } else {
            // Only the two modes set by setMultiSelectionEnabled are expected; a single-interval
            // mode set elsewhere ends here.
            throw new AssertionError("Incorrect selection mode"); // NOI18N
        }
    }

    private JScrollPane scrollPane;
    private JTable table;
    
    ////////////////////////////////////////////////////////////
    // SignedDataReferenceSelectionListener stuff //////////////
    ////////////////////////////////////////////////////////////

    protected void fireReferenceSelected(List<SignedDataReference> references) {
        // Listeners run in the order EventListenerList returns them. All of them receive the same
        // list instance, which is built fresh for each event.
        final SignedDataReferenceSelectionListener[] listeners = listenerList.getListeners(SignedDataReferenceSelectionListener.class);
        for (SignedDataReferenceSelectionListener listener: listeners) {
            listener.referenceSelected(references);
        }
    }
    
    public void addSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener listener) {
        // Uses the JComponent listenerList, keyed by listener type, so these listeners sit beside
        // any other component listeners.
        listenerList.add(SignedDataReferenceSelectionListener.class, listener);
    }
    
    public void removeSignedDataReferenceSelectionListener(SignedDataReferenceSelectionListener listener) {
        listenerList.remove(SignedDataReferenceSelectionListener.class, listener);
    }
    
}
