/*
 * Hand-written TableModel with one localized column listing signed data references by display
 * name. setSignedDataReferences swaps in a copy of the given collection plus an optional signature
 * file name and notifies listeners. getValueAt derives each row's label from the reference's
 * content file name, then its decoded URI, then that file name.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignedDataReference;

public class SignedDataReferenceTableModel implements TableModel {
    
    private final Logger log = LoggerFactory.getLogger(SignedDataReferenceTableModel.class);
    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); // NOI18N
    /**
     * Own copy, so later changes to the caller's collection do not reach the table.
     */
    private final ArrayList<SignedDataReference> references = new ArrayList<SignedDataReference>();
    private final EventListenerList listenerList = new EventListenerList();
    private final ArrayList<String> columnNames = new ArrayList<String>() {

        {
            add(messages.getString("SignedDataReferenceTableModel.columnName.name")); // NOI18N
        }
    };
    /**
     * Label used for a reference whose URI decodes to an empty string; null or blank means no
     * fallback.
     */
    private String signatureFileName;
    
    public void setSignedDataReferences(Collection<SignedDataReference> references) {
        setSignedDataReferences(references, null);
    }

    public void setSignedDataReferences(Collection<SignedDataReference> references, String signatureFileName) {
        // Null clears the table. The file name is replaced every time, so the one-argument form
        // resets it to null.
        this.references.clear();
        if (references != null) {
            this.references.addAll(references);
        }
        this.signatureFileName = signatureFileName;
        // The event covers the whole table, so attached tables re-read every row.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return references.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        final SignedDataReference signedDataReference = references.get(row);
        assert signedDataReference != null;
        switch (column) {
            case 0:
                String uriString = signedDataReference.getContentFileName();
                // Prefers the content file name; only when it is blank is the URI percent-decoded
                // as UTF-8, e.g. a%20b.xml becomes a b.xml. An empty decoded URI falls back to the
                // signature file name if one is set. A decoding failure is logged and shown as a
                // localized error text.
                if (StringUtils.isBlank(uriString)) {
                    try {
                        uriString = new URLCodec("UTF-8").decode(signedDataReference.getURI().toString());
                        if (StringUtils.isEmpty(uriString) && StringUtils.isNotBlank(this.signatureFileName)) {
                            uriString = this.signatureFileName;
                        }
                    } catch (DecoderException ex) {
                        log.error("Błąd podczas dekodowania URI referencji do podpisanych danych", ex);
                        uriString = messages.getString("SignedDataReferenceTableModel.getValueAt.name.error"); // NOI18N
                    }
                }
                return uriString;
            default: throw new IllegalStateException("Illegal column index: " + column); // NOI18N
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Takes the class from row 0's value, so it needs at least one row and a non-null label
        // there.
        return getValueAt(0, column).getClass();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Not reached through a JTable, since isCellEditable always returns false.
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }

    public SignedDataReference getSignedDataReferenceAt(int index) {
        return references.get(index);
    }

    ////////////////////////////////////////////////////////////
    // TableModelListener stuff ////////////////////////////////
    ////////////////////////////////////////////////////////////
    
    @Override
    public void addTableModelListener(TableModelListener l) {
        listenerList.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }
    
    public void fireTableDataChanged() {
        // A TableModelEvent built from the source alone marks all rows as changed.
        fireTableChanged(new TableModelEvent(this));
    }
    
    public void fireTableChanged(TableModelEvent e) {
        final TableModelListener[] listeners = listenerList.getListeners(TableModelListener.class);
        for (TableModelListener listener: listeners) {
            listener.tableChanged(e);
        }
    }
    
}
