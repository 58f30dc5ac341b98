/*
 * Presents the recipients of enveloped data as a read-only, single-column Swing table model. Each
 * row holds one EncryptedDataRecipientInfo and shows the friendly subject name of its certificate,
 * or a localized error text when the recipient has no certificate. setRecipientsInfo replaces the
 * rows and then notifies every registered TableModelListener through fireDataChanged, so views
 * reload the whole table.
 */
package pl.pelritec.procertum.dialogs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class EnvelopedDataRecipientsInfoTableModel implements TableModel {

    /**
     * Must stay declared before columnNames: field initializers run in textual order, and
     * columnNames reads this bundle.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * Null until setRecipientsInfo is given a collection; null is reported as zero rows.
     */
    private List<EncryptedDataRecipientInfo> recipientsInfo;
    private final String[] columnNames = new String[]{bundle.getString("Podmiot")};
    private EventListenerList listeners = new EventListenerList();

    public int getRowCount() {
        if (recipientsInfo == null) {
            return 0;
        }
        return recipientsInfo.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int nr) {
        return columnNames[nr];
    }

    public Class<?> getColumnClass(int nr) {
        // The class comes from the first row's value, which is a String in every branch of
        // getValueAt. An empty table reports Object.
        if (getRowCount() > 0) {
            return getValueAt(0, nr).getClass();
        }
        return Object.class;

    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public Object getValueAt(int row, int col) {
        // The row must be below getRowCount, so the list is non-null here.
        X509Certificate cert = getRecipientInfoAt(row).getX509Certificate();
        // A recipient without a certificate still gets a row, showing the localized error text in
        // column 0 instead of a blank cell.
        if (cert != null) {
            switch (col) {
                case 0:
                    return CertificateInfoUtil.getSubjectFriendlyName(cert);
                default:
                    return "";
            }
        } else {
            switch (col) {
                case 0:
                    return bundle.getString("EnvelopedDataRecipientsInfoTableModel.noRecipientCertificateError");
                default:
                    return "";
            }
        }
    }

    /**
     * Ta metoda jest pusta ze względu na brak możliwości edycji tabeli.
     */
    public void setValueAt(Object value, int row, int col) {

    }

    public void fireDataChanged() {
        // A TableModelEvent built from the source alone tells views that all rows, and possibly
        // their number, changed.
        TableModelEvent event = new TableModelEvent(this);
        TableModelListener list[] = listeners.getListeners(TableModelListener.class);
        for (TableModelListener tm : list) {
            tm.tableChanged(event);
        }
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(TableModelListener.class, l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(TableModelListener.class, l);
    }

    public void setRecipientsInfo(Collection<EncryptedDataRecipientInfo> recInfo) {
        if (recInfo == null) {
            recipientsInfo = null;
        } else {
            // The collection is copied, so later changes to the caller's collection do not alter
            // rows without an event. Row order follows its iteration order.
            recipientsInfo = new ArrayList<EncryptedDataRecipientInfo>(recInfo);
        }

        // Fired for null too, so views drop to zero rows.
        fireDataChanged();
    }

    /**
     * Returns the model's own list (or null), not a copy; a caller changing it must call
     * fireDataChanged so views refresh.
     */
    public Collection<EncryptedDataRecipientInfo> getRecipientsInfo() {
        return recipientsInfo;
    }

    public EncryptedDataRecipientInfo getRecipientInfoAt(int index) {
        return recipientsInfo.get(index);
    }
}
