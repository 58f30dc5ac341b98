/*
 * Keeps a master list of certificate entries and a filtered, sorted view of it, and a Swing JTable
 * reads that view through the TableModel methods. Each add, remove, set or filter setter runs
 * filterCertificates. It rebuilds visibleEntries from certificateEntries using the validity,
 * purpose, qualified and subject-text checks, sorts the result by subject friendly name and then
 * fires a table data-changed event. Filter and column setters also fire a property change
 * afterwards, so property listeners see the model already refiltered. Every row index means a
 * position in visibleEntries. Static helpers pick a certificate icon from the certification path
 * and the certificate's date validity.
 */
package pl.pelritec.procertum.dialogs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.util.Comparators;

/**
 * Implements TableModel directly, so listener bookkeeping and event firing are done by hand with
 * listenerList, fireTableChanged and the add/remove listener methods.
 */
public class CertificateStoreTableModel implements TableModel {

    /**
     * Classpath resource paths loaded through JFCUtils.getIconFromClassLoader; the big variants
     * serve getCertificateBigIcon and the mini variants serve getCertificateMiniIcon and the row
     * icon used by the cell renderer.
     */
    private static final String bigQualifiedIconPath = "pl/pelritec/procertum/resources/images/cert_big_q.png";
    private static final String bigIconPath = "pl/pelritec/procertum/resources/images/cert_big.png";
    private static final String bigWarningIconPath = "pl/pelritec/procertum/resources/images/cert_warning_big.png";
    private static final String bigErrorIconPath = "pl/pelritec/procertum/resources/images/cert_error_big.png";

    private static final String miniQualifiedIconPath = "pl/pelritec/procertum/resources/images/cert_mini_q.png";
    private static final String miniIconPath = "pl/pelritec/procertum/resources/images/cert_mini.png";
    private static final String miniWarningIconPath = "pl/pelritec/procertum/resources/images/cert_warning_mini.png";
    private static final String miniErrorIconPath = "pl/pelritec/procertum/resources/images/cert_error_mini.png";

    /**
     * Property names passed to firePropertyChange by the matching setters, so a
     * PropertyChangeListener can tell which setting changed.
     */
    public static final String PROP_COLUMNS_TO_SHOW = "columnsToShow";
    public static final String PROP_SHOW_EXPIRED_CERTIFICATES = "showExpiredCertificates";
    public static final String PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES = "showOnlyQualifiedCertificates";
    public static final String PROP_FILTER_BY_SUBJECT_NAME_TEXT = "filterBySubjectNameText";
    public static final String PROP_FILTER_BY_ENCRYPT_PURPOSE = "filterByEncryptPurpose";
    public static final String PROP_FILTER_BY_SIGN_PURPOSE = "filterBySignPurpose";


    /**
     * Zerowaniak
     *
     */
    public CertificateStoreTableModel() {}


    /**
     * Jednowaniak
     *
     * @param certEntries
     */
    public CertificateStoreTableModel(Collection<CertificateEntry> certEntries) {
        // Field initializers have already run when this body executes, so the lists exist; a null
        // collection leaves the model empty, and no listener is registered yet to receive the
        // data-changed event.
        setCertificates(certEntries);
    }


    /**
     * Ustawia tablice kolumny, ktore
     * beda wyswietlane
     * UWAGA: kolejnosc ustawien jest zawsze taka sama!
     * (SUBJECT, ISSUER, ...), !!!
     *
     * @param cols
     */
    public void setColumnsToShow(Column[] cols) {
        // A null array is rejected, but an empty array is accepted and leaves the table with zero
        // columns.
        if (cols == null) {
            throw new NullPointerException("Tablica kolumn do wyświetlenia nie może być null");
        }
        // The previous columns are copied before clearing so the property change can carry the old
        // set as its old value.
        Column[] oldColumns = columns.toArray(new Column[] {});
        this.columns.clear();
        // A set is used for lookup only, so duplicates and the caller's order are dropped; for
        // example {SERIAL, SUBJECT, SUBJECT} yields columns [SUBJECT, SERIAL].
        Set<Column> colSet = new HashSet<Column>(Arrays.asList(cols));

        //kolejnosc musi byc badz co badz od 0 do 3, nie jak w enum!
        if (colSet.contains(Column.SUBJECT)) {
            this.columns.add(Column.SUBJECT);
        }
        if (colSet.contains(Column.ISSUER)) {
            this.columns.add(Column.ISSUER);
        }
        if (colSet.contains(Column.VALID_NOT_AFTER)) {
            this.columns.add(Column.VALID_NOT_AFTER);
        }
        if (colSet.contains(Column.SERIAL)) {
            this.columns.add(Column.SERIAL);
        }
        // Fired with HEADER_ROW after the list is refilled, so the JTable rebuilds its columns
        // from the new getColumnCount and getColumnName; the property event follows, and because
        // the old and new arrays are distinct objects it is delivered even when their contents
        // match.
        fireTableStructureChanged();
        Column[] columnsToShow = columns.toArray(new Column[] {});
        propertyChangeSupport.firePropertyChange(PROP_COLUMNS_TO_SHOW, oldColumns, columnsToShow);
    }

    /**
     * Logger klasy...
     */
    private final Logger logger = LoggerFactory.getLogger(CertificateStoreTableModel.class);

    /**
     * Komparator porownujacy dwa certyfikaty
     */
    private final Comparator subjectNameComparator = Comparators.getCertificateSubjectFriendlyNameComparator();

    /**
     * Format daty w liscie
     */
    private final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Lista kolumn do wyswietlenia
     */
    private final ArrayList<Column> columns = new ArrayList<Column>(Arrays.asList(Column.values()));

    /**
     * Lista odbiorcow
     */
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * Wsparcie do obslugi wlasnych eventow
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Wlasciwa lista certyfikatow
     */
    private final CopyOnWriteArrayList<CertificateEntry> certificateEntries = new CopyOnWriteArrayList<CertificateEntry>();

    /**
     * Lista certyfikatow po zastosowaniu filtra
     */
    private final ArrayList<CertificateEntry> visibleEntries = new ArrayList<CertificateEntry>();

    /**
     * Flaga okreslajaca czy wyswietlac certyfikaty przeterminowane
     */
    private boolean showExpiredCertificates = false;

    /**
     * Fladaga okreslajaca czy filtrowac certyfikaty ze wzgledu na uzycie kryptograficzne
     * -do podpisywanie
     */
    private boolean filterBySignPurpose = false;

    /**
     * Flaga dla uzycia kryptograficznego -do szyfrowania
     */
    private boolean filterByEncryptPurpose = false;

    /**
     * Flaga okreslajaca czy wyswietlac certyfikaty niekwalifikowane
     */
    private boolean showOnlyQualifiedCertificates = true;

    /**
     * Tekst w nazwie certyfikatu, po ktorym bedzie filtrowany
     */
    private String filterSubjectText = null;

    /** bundle for i18n-alization */
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl.pelritec.procertum.dialogs.Messages");

    /**
     * Header labels come from the Messages bundle when the enum is first loaded, so a missing key
     * fails class initialization; a column's table index comes from its position in the columns
     * list, not from its ordinal.
     */
    public enum Column {
        
        SUBJECT(messages.getString("issuedFor")), 
        ISSUER(messages.getString("issuedBy")), 
        VALID_NOT_AFTER(messages.getString("certPropNotAfter")), 
        SERIAL(messages.getString("certPropSerial"));
        
        private String columnName;
        
        Column(String columnName) {
            this.columnName = columnName;
        }
        
        public String getColumnName() {
            return columnName;
        }
    };

    /**
     * Dodaje certyfikate do listy certyfikatow
     *
     * @param certEntry
     */
    public void addCertificate(CertificateEntry certEntry) {
        if (certEntry == null) {
            throw new NullPointerException("Dodawane CertyficateEntry nie może być null");
        }        
        // The list does not reject duplicates, so adding an entry that is already present stores
        // it a second time and it shows as two rows.
        if (true == certificateEntries.add(certEntry)) {
            logger.debug("Dodano nowy certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
            // The whole visible list is rebuilt and re-sorted, then listeners are told to re-read
            // every row.
            filterCertificates();
            fireTableDataChanged();
        } else {
            logger.debug("Nie udało się dodać certyfikatu do listy: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
        }
    }


    /**
     * Dodanie kolekcji certycikatow
     *
     * @param certEntries
     */
    public void addCertificates(Collection<CertificateEntry> certEntries) {
        if (certEntries == null) {
            throw new NullPointerException("Dodawana kolekcja CertyficateEntry nie może być null");
        }
        // Tracks whether anything went in, so that filtering and the event run once for the whole
        // batch; an empty collection fires nothing.
        boolean added = false;
        for (CertificateEntry certEntry : certEntries) {
            if (true == certificateEntries.add(certEntry)) {
                logger.debug("Dodano nowy certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
                added = true;
            } else {
                logger.debug("Nie udało się dodać certyfikatu do listy: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
            }
        }
        if (added) {
            filterCertificates();
            fireTableDataChanged();
        }
    }

    /**
     * Okresla czy w modelu jest podany Entry
     * @param certEntry
     * @return
     */
    public boolean contains(CertificateEntry certEntry){
        // Searches the full list with CertificateEntry.equals, so it also finds entries that the
        // current filters hide.
        return certificateEntries.contains(certEntry);
    }
    
    /**
     * Usuwa certyfikat o ws podanym indeksie
     *
     * @param rowIndex
     */
    public void removeCertificate(int rowIndex) {
        // rowIndex is a visible-row index and is mapped through visibleEntries; an index outside
        // 0..getRowCount()-1 throws IndexOutOfBoundsException before anything is removed.
        removeCertificate(getCertificateEntryAt(rowIndex));
    }


    /**
     * Usuwa calowany certyfikat z listy
     *
     * @param certEntry
     */
    public void removeCertificate(CertificateEntry certEntry) {
        if (certEntry == null) {
            throw new NullPointerException("Usuwany CertyficateEntry nie może być null");
        }        
        // Only the first matching occurrence is removed, so a duplicate added earlier stays in the
        // list and may stay visible.
        if (certificateEntries.remove(certEntry)) {
            logger.debug("Usunięto certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
            filterCertificates();
            fireTableDataChanged();
        } else {
            logger.debug("Nie usunięto certyfikatu, gdyż nie ma go na liście: " + CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate()));
        }
    }


    /**
     * Usuwa wszystkie certyfikaty z listy
     */
    public void removeAllCertificates() {
        // There is no early return for an already empty list, so listeners get a data-changed
        // event every time.
        certificateEntries.clear();
        logger.debug("Usuwanie wszystkich certyfikwatów z listy");
        filterCertificates();
        fireTableDataChanged();
    }


    /**
     * Ustawia liste certyfikatow
     *
     * @param certEntries
     */
    public void setCertificates(Collection<CertificateEntry> certEntries) {
        // Replaces the contents instead of appending; a null argument is treated as an empty
        // collection, while addCertificates throws on null.
        certificateEntries.clear();
        if (certEntries != null) {
            certificateEntries.addAll(certEntries);
        }
        logger.debug("Ustawiono nową listę certyfikatów: " + certificateEntries.size());
        filterCertificates();
        fireTableDataChanged();
    }


    /**
     * Pobiera wszystkie certyfikaty
     *
     * @return
     */
    public Collection<CertificateEntry> getAllCertificates() {
        // Returns a new ArrayList, so the caller's changes to it do not affect the model.
        return new ArrayList<CertificateEntry>(certificateEntries);
    }


    /**
     * Pobiera certyfikaty widoczne po zastosowaniu filtra
     *
     * @return
     */
    public Collection<CertificateEntry> getVisibleCertificates() {
        return new ArrayList<CertificateEntry>(visibleEntries);
    }


    /**
     * {@inheritDoc}
     *
     * @return
     */
    public int getRowCount() {
        // Counts only filtered entries, which keeps it consistent with getValueAt and
        // getCertificateAt.
        return visibleEntries.size();
    }


    /**
     * {@inheritDoc}
     *
     * @return
     */
    public int getColumnCount() {
        return columns.size();
    }


    /**
     * {@inheritDoc}
     *
     * @param columnIndex
     *
     * @return
     */
    public String getColumnName(int columnIndex) {
        // columnIndex is mapped through the columns list, so index 0 is the first shown column,
        // not necessarily SUBJECT.
        return columns.get(columnIndex).getColumnName();
    }


    /**
     * {@inheritDoc}
     *
     * @param columnIndex
     *
     * @return
     */
    public Class<String> getColumnClass(int columnIndex) {
        // Every column reports String because getValueAt converts each value to text, including
        // the expiry date.
        return String.class;
    }


    /**
     * {@inheritDoc}
     *
     * @param rowIndex
     * @param columnIndex
     *
     * @return
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The table is read-only, which is why setValueAt below does nothing.
        return false;
    }


    /**
     * {@inheritDoc}
     *
     * @param rowIndex
     * @param columnIndex
     *
     * @return
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row is resolved through visibleEntries first, so a bad rowIndex throws before the
        // column is examined.
        X509Certificate cert = getCertificateAt(rowIndex);

        Column column = columns.get(columnIndex);
        Object obj = null;

        // The switch uses the Column value, not the raw index, so hiding a column does not change
        // what the others show; with columns [SUBJECT, SERIAL], index 1 returns the serial string.
        switch (column) {
            case SUBJECT:
                obj = CertificateInfoUtil.getSubjectFriendlyName(cert);
                break;

            case ISSUER:
                obj = CertificateInfoUtil.getIssuerFriendlyName(cert);
                break;

            case VALID_NOT_AFTER:
                // Formatted with the shared yyyy-MM-dd pattern, so it sorts and compares as plain
                // text.
                obj = dateFormat.format(cert.getNotAfter());
                break;

            case SERIAL:
                obj = CertificateInfoUtil.getSerialNumberString(cert);
                break;

            default:
                obj = "";
                break;
        }
        return obj;
    }


    /**
     * {@inheritDoc}
     *
     * @param aValue
     * @param rowIndex
     * @param columnIndex
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }


    /**
     * Pobiera certyfikat ze wskazanego wiersza
     *
     * @param rowIndex
     *
     * @return
     */
    public X509Certificate getCertificateAt(int rowIndex) {
        // Like all row accessors, this indexes the filtered and sorted list, not the order in
        // which entries were added.
        return visibleEntries.get(rowIndex).getCertificate();
    }


    /**
     * Pobiera CertificateEntry ze wskazanego wiersza
     *
     * @param rowIndex
     *
     * @return
     */
    public CertificateEntry getCertificateEntryAt(int rowIndex) {
        return visibleEntries.get(rowIndex);
    }


    /**
     * Getter...
     *
     * @return
     */
    public boolean isShowExpiredCertificates() {
        return showExpiredCertificates;
    }


    /**
     * Ustawa czy pokazywac przeterminowane certyfiaty
     *
     * @param showExpiredCertificates
     */
    public void setShowExpiredCertificates(boolean showExpiredCertificates) {
        
        // The old value is captured before assignment for the property event; filtering and the
        // table event run even when the value does not change, but PropertyChangeSupport skips the
        // property event when old equals new.
        boolean old = this.showExpiredCertificates;
        this.showExpiredCertificates = showExpiredCertificates;
        filterCertificates();
        fireTableDataChanged();
        propertyChangeSupport.firePropertyChange(PROP_SHOW_EXPIRED_CERTIFICATES, old, showExpiredCertificates);
    }


    /**
     * Okresla czy pokazywac tylko kwalifikowane certyfikaty
     *
     * @return
     */
    public boolean isShowOnlyQualifiedCertificates() {
        return showOnlyQualifiedCertificates;
    }


    /**
     * Setter
     *
     * @param showOnlyQualifiedCertificates
     */
    public void setShowOnlyQualifiedCertificates(boolean showOnlyQualifiedCertificates) {
        
        // The default is true, so entries whose isCertificateQualified returns false stay hidden
        // until this is set to false.
        boolean old = this.showOnlyQualifiedCertificates;
        this.showOnlyQualifiedCertificates = showOnlyQualifiedCertificates;
        filterCertificates();
        fireTableDataChanged();
        propertyChangeSupport.firePropertyChange(PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES, old, showOnlyQualifiedCertificates);
    }


    /**
     * Metoda filtruje certyfikaty po wystapienu danego Stringa
     * w SUBJECT_DN
     * null = nie filtruj
     *
     * @param filterTxt
     */
    public void setFilterCertificatesByTextInSubjectData(String filterTxt) {
        // null turns the text filter off; any other value is matched case-insensitively as a
        // substring of the subject's attribute values in filterCertificates.
        String old = this.filterSubjectText;
        this.filterSubjectText = filterTxt;
        filterCertificates();
        fireTableDataChanged();
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_SUBJECT_NAME_TEXT, old, filterTxt);
    }


    /**
     * Pobranie filtra po tekscie w Subject DN
     *
     * @return
     */
    public String getFilterCertificatesByTextInSubjectData() {
        return filterSubjectText;
    }


    /**
     * Metoda filtruje certyfikaty ze wzgledu
     * na uzycie kryptograficzne [doPodpisywania]
     *
     * @param filterBySignPurpose
     */
    public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose) {
        
        // When both the sign and the encrypt filters are on, an entry must pass both to stay
        // visible.
        boolean old = this.filterBySignPurpose;
        this.filterBySignPurpose = filterBySignPurpose;
        filterCertificates();
        fireTableDataChanged();
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_SIGN_PURPOSE, old, filterBySignPurpose);
    }


    /**
     * Metoda okresla czy filtrowac ze wzlgedu na uzycie kryptograficzne -do podpisywanie...
     *
     * @return
     */
    public boolean isFilterCertificatesBySignPurpose() {
        return filterBySignPurpose;
    }


    /**
     * Metoda okresla czy filtrowac ze wzgledu na uzycie kryptograficzne -do szyfrowania...
     *
     * @param filterByEncryptPurpose
     */
    public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose) {
        
        // Follows the same order as the other setters: assign, refilter, table event, then
        // property event.
        boolean old = this.filterByEncryptPurpose;
        this.filterByEncryptPurpose = filterByEncryptPurpose;
        filterCertificates();
        fireTableDataChanged();
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_ENCRYPT_PURPOSE, old, filterByEncryptPurpose);
    }


    /**
     * Metoda okresla czy filtrowac wzgledu na uzycie kryptograficzne -do szyfrowania...
     *
     * @return
     */
    public boolean isFilterCertificatesByEncryptPurpose() {
        return filterByEncryptPurpose;
    }


    /**
     * Metoda filtruje certyfikaty, bazujac na warunkach parametrycznych
     */
    protected void filterCertificates() {
        logger.debug("Filtrowanie listy certyfikatów");
        // The view is cleared and rebuilt from scratch on every call, so any earlier order or
        // selection of rows is lost.
        visibleEntries.clear();
        for (CertificateEntry certEntry : certificateEntries) {
            X509Certificate cert = certEntry.getCertificate();
            boolean add = true;
            // checkValidity uses the current time, so both expired and not-yet-valid certificates
            // are dropped; whether one is shown can change later without any call to this model.
            if (!showExpiredCertificates) {
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    add = false;
                } catch (CertificateNotYetValidException e) {
                    add = false;
                }
            }

                // Kept if either CertificateUsage check holds; if a check throws, the certificate
                // is treated as unusable and dropped.
                if (add == true && filterBySignPurpose) {
                    try {
                        if (!(CertificateUsage.isForDigitalSignature(cert)) && !(CertificateUsage.isForNonRepudiationOnly(cert))) {
                            add = false;
                        }
                    } catch (CertificateException e) {
                        add = false;
                    } catch (PKIException e) {
                        add = false;
                    }
                }
                // Requires isForKeyEncipherment; a checker exception also drops the entry.
                if (add == true && filterByEncryptPurpose) {
                    try {
                        if (!CertificateUsage.isForKeyEncipherment(cert)) {
                            add = false;
                        }
                    } catch (CertificateException e) {
                        add = false;
                    } catch (PKIException e) {
                        add = false;
                    }
                }
            // Qualification comes from the entry's own flag, not from a certificate-store lookup
            // as in getCertificateIcon.
            if (add == true && showOnlyQualifiedCertificates) {
                if (!certEntry.isCertificateQualified()) {
                    add = false;
                }
            }
            // Example: subject CN=Test User,O=Example becomes " Example Test User", so filter text
            // "user" keeps the entry; if the name cannot be parsed, add stays true and the entry
            // passes this filter.
            if (add == true && filterSubjectText != null) {
                try {
                    if (principalToString(cert.getSubjectX500Principal()).toLowerCase().contains(filterSubjectText.toLowerCase())) {
                        add = true;
                    } else {
                        add = false;
                    }
                } catch (InvalidNameException e) {
                }
            }

            if (add == true) {
                visibleEntries.add(certEntry);
            }
        }
        // Sorting after filtering keeps the rows in friendly-name order, whatever order the
        // entries were added in.
        sortCertificatesBySubjectFrendlyName(visibleEntries);
        logger.debug("Filtrowanie listy certyfikatów zakończone");

    }


    /**
     * Metoda zwraca nazwe po skonwertowaniu Subject DN (najpierw niby w
     * formacie RFC2253, a potem enkodeowane (bez jich) do Stringa
     *
     * @param x500Principal
     *
     * @return
     *
     * @throws InvalidNameException
     */
    protected String principalToString(X500Principal x500Principal) throws InvalidNameException {
        // Each String-valued RDN is appended after a space, so the result starts with a space;
        // values that Rdn returns as byte[] (hex-encoded attributes) are skipped.
        String toReturn = ("");
        String name = x500Principal.getName(X500Principal.RFC2253);
        LdapName ldapName = new LdapName(name);
        // LdapName.getRdns lists RDNs from the rightmost one in the RFC 2253 string, so the values
        // come out in reverse of the printed DN order.
        for (Rdn rdn : ldapName.getRdns()) {
            Object value = rdn.getValue();
            if (value instanceof String) {
                toReturn = toReturn + (" " + (String) value);
            }
        }
        return toReturn;
    }


    /**
     * Metoda sortuje listę certyfikatów
     * poprzez nazwe wygodną do przeglądnia
     *
     * @param certEntries
     */
    protected void sortCertificatesBySubjectFrendlyName(List<CertificateEntry> certEntries) {
        // null and empty lists are skipped; otherwise the list is sorted in place with the
        // friendly-name comparator.
        if (certEntries != null && !certEntries.isEmpty()) {
            Collections.sort(certEntries, subjectNameComparator);
        }
    }


    /**
     * Wysyla event informujacy o zmianach w tablicy
     *
     * @param tableModelEvent
     */
    protected void fireTableChanged(TableModelEvent tableModelEvent) {

        //guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(TableModelListener.class);

        //Process the listeners first to last, notifying
        //those that are interested in this event
        for (Object listener : listeners) {
            ((TableModelListener) listener).tableChanged(tableModelEvent);
        }
    }


    /**
     * Wywolant to <code>fireTableChanged(new TableModelEvent(this))</code>
     */
    protected void fireTableDataChanged() {
        // The single-argument TableModelEvent means all rows may have changed, so the JTable
        // re-reads the row count and every cell.
        fireTableChanged(new TableModelEvent(this));
    }


    /**
     * Event informujacy o zmianie struktury tabeli (kolumn)
     */
    protected void fireTableStructureChanged() {
        // HEADER_ROW tells the JTable that the structure changed, so it rebuilds its column model
        // from getColumnCount and getColumnName.
        fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }


    /**
     * Dodaje sluchacza
     *
     * @param l
     */
    public void addTableModelListener(TableModelListener l) {
        // The listeners registered here are the ones that fireTableChanged notifies, in the order
        // they were added.
        listenerList.add(TableModelListener.class, l);
    }


    /**
     * Usuwa sluchacza
     *
     * @param l
     */
    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }


    /**
     * Dodajemy nadsluchacz do naszych, wlasnych eventow
     *
     * @param propertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // These listeners get only the PROP_* property events, not table events.
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }


    /**
     * Usuwamy nadsluchacz z natszych, wlasnych eventow
     *
     * @param propertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
    }


    /**
     * zwracamy ikone dla wskazanego wiersza w tabeli certyfikatow
     *
     * @param rowIndex
     *
     * @return
     */
    public Icon getCertificateMiniIconAt(int rowIndex) {
        // Passes the entry's stored certification path; if that path is null, getCertificateIcon
        // queries the certificate store manager instead.
        CertificateEntry certificateEntry = getCertificateEntryAt(rowIndex);
        return getCertificateMiniIcon(certificateEntry.getCertificate(), certificateEntry.getCertificationPath());
    }

    /**
     * Uniwersalna (?) metoda dla informacji o certyfikacie
     * operuje na dwoch paramtrach informacyjnych/krytycznych
     *
     * @param x509
     * @param smallIcon
     * @param certPath
     *
     * @return
     */
    public static Icon getCertificateIcon(X509Certificate x509, boolean smallIcon, CertificationPath certPath) {
    
        // Precedence is error over warning over normal: a date-invalid certificate gets the error
        // icon even when its path is complete and qualified, and qualified or plain is chosen only
        // when neither check set an icon.
        ImageIcon toReturn = null;
        boolean valid = true;
        boolean qualified = false;
        // Without a supplied path, only a PKIException from the store lookup marks the certificate
        // as not valid; the returned path's completeness is not consulted, just its qualified
        // flag.
        if (certPath == null) {
            UniCertificateStoreManager certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
            CertificationPath hcaCertEntry;
            try {
                hcaCertEntry = certificateStoreManager.getCertificationPath(x509);
                qualified = hcaCertEntry.isQualified();
                
            } catch (PKIException e) {
                valid = false;
                qualified = false;
            }
        } else {
            // With a supplied path, an incomplete path produces the warning icon.
            valid = certPath.isComplete();
            qualified = certPath.isQualified();
        }
        if (!valid) {
            if (smallIcon) {
                toReturn = JFCUtils.getInstance().getIconFromClassLoader(miniWarningIconPath);
            } else {
                toReturn = JFCUtils.getInstance().getIconFromClassLoader(bigWarningIconPath);
            }
        }

        // Runs after the path check so that it overwrites a warning icon already chosen.
        if (!CertificateInfoHelpers.certDateValid(x509)) {
            if (smallIcon) {
                toReturn = JFCUtils.getInstance().getIconFromClassLoader(miniErrorIconPath);
            } else {
                toReturn = JFCUtils.getInstance().getIconFromClassLoader(bigErrorIconPath);
            }
        }
        
        // Reached only when neither check picked an icon; the qualified variant is chosen from the
        // path's flag.
        if (toReturn == null) {
            if (qualified) {
                if (smallIcon) {
                    toReturn = JFCUtils.getInstance().getIconFromClassLoader(miniQualifiedIconPath);
                } else {
                    toReturn = JFCUtils.getInstance().getIconFromClassLoader(bigQualifiedIconPath);
                }
            } else {
                if (smallIcon) {
                    toReturn = JFCUtils.getInstance().getIconFromClassLoader(miniIconPath);
                } else {
                    toReturn = JFCUtils.getInstance().getIconFromClassLoader(bigIconPath);
                }
            }
        }
        return toReturn;
    }


    /**
     * Zwracamy mini ikone dla danego certyfikatu
     *
     * @param x509Certificate
     *
     * @return
     */
    public static Icon getCertificateMiniIcon(X509Certificate x509Certificate) {
        // With no path given, each call queries the certificate store manager.
        return getCertificateIcon(x509Certificate, true, null);
    }

    /**
     * Big-icon counterpart of the path-less mini overload; it also looks the path up in the store.
     */
    public static Icon getCertificateBigIcon(X509Certificate x509Certificate) {
        return getCertificateIcon(x509Certificate, false, null);
    }

    /**
     * Zwracamy mini ikone dla danego certyfikatu
     * z parametrem jego poziomu zaufnaia
     *
     * @param x509Certificate
     * @param certPath
     *
     * @return
     */
    public static Icon getCertificateMiniIcon(X509Certificate x509Certificate, CertificationPath certPath) {
        // Uses the caller's path, so no store lookup happens.
        return getCertificateIcon(x509Certificate, true, certPath);
    }
    /**
     * Big-icon counterpart that uses the caller's path.
     */
    public static Icon getCertificateBigIcon(X509Certificate x509Certificate, CertificationPath certPath) {
        return getCertificateIcon(x509Certificate, false, certPath);
    }

}
