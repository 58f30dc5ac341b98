/*
 * Lets a user gather several certificates into a right-hand list from up to three sources: an LDAP
 * search, the keystore opened through WindowsAndPkcs11KeyStoreSpi, or .cer/.crt files picked from
 * disk. Each source has its own JTable backed by a CertificateStoreTableModel. Add copies the
 * highlighted entry into selectedCertsModel and skips duplicates, and Remove takes an entry back
 * out. Nearly every event handler ends in updateButtons, which recomputes the enabled state of
 * Show, Add, Remove, Approve and Find. Approve stores the selected entries in selectedCertificates
 * before notifying the approve listeners, so they can read getSelectedCertificates.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;
import iaik.x509.net.ldap.LdapURLConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.naming.LimitExceededException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.security.WindowsAndPkcs11KeyStoreSpi;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel wyboru certyfikatow.
 */
public class MultiCertificateSelectionPanel extends javax.swing.JPanel {

    /**
     * Set as the Cancel button's component name in initComponents; public, so code outside the
     * panel can match the button by getName() when walking the component tree.
     */
    public static final String CANCEL_BUTTON_NAME = "CANCEL_BUTTON";

    /**
     * Set as the Approve button's component name in initComponents; together with
     * CANCEL_BUTTON_NAME it lets outside code find both buttons by getName().
     */
    public static final String APPROVE_BUTTON_NAME = "APPROVE_BUTTON";
    
    /** wstepnie zdefiniowany kursor oczekiwania */
    protected static final Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /**
     * Zasoby narodowe.
     */
    protected final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * Logger
     */
    protected final Logger log = LoggerFactory.getLogger(MultiCertificateSelectionPanel.class);
    
    /**
     * Kontroler slucha akcji zdefiniowanej na przycisku "Wybierz".
     */
    private final EventListenerList approveListeners = new EventListenerList();
    
    /** Ograniczenie maksymalnej ilosci certyfikatow wyswietlanych z LDAP */
    private final int certificateLimit = 50;
    
    /** pkcs11 KeyStore do dostepu do certyfikatow w Windows Cert Store */
    private final WindowsAndPkcs11KeyStoreSpi keyStore;

    /** 
     * lista wybranych certyfikatow.
     */
    private Collection<CertificateEntry> selectedCertificates;
    
    /**
     * Copies the highlighted row of the active source tab into the selected list; Enter and
     * double-click in the source tables fire it through doClick, so they follow its enabled state.
     */
    private JButton addButton;

    private JButton addCertFromFileButton;
    
    private JPanel allCertsPanel;

    /**
     * Its own listener is approveSelection; outside listeners are not attached here but kept in
     * approveListeners and called from approveSelection.
     */
    private JButton approveButton;

    private JPanel buttonPanel;

    /**
     * Has no listener of its own; addCancelButtonActionListener attaches caller listeners directly
     * to this button.
     */
    private JButton cancelButton;

    /**
     * Holds the source tabs (LDAP, system, file). The constructor rebuilds its tab order, and
     * updateButtons, showSelectedCertificate and addSelectedCertificate all branch on its selected
     * component.
     */
    private JTabbedPane certificateTabbedPane;
    
    private JPanel fileCertificatePanel;

    private JScrollPane fileCertificateScrollPane;
    
    /**
     * Model of certificates loaded from disk; it only grows through addCertificatesFromFile and is
     * filtered by the expired, qualified and purpose switches.
     */
    private CertificateStoreTableModel fileCertificateModel;
    
    private JTable fileCertificateTable;

    private JPanel filterPanel;

    private JButton findButton;

    private JLabel findLabel;

    private JPanel findPanel;

    private JTextField findTextField;

    private JPanel functionalButtonPanel;

    /**
     * Checked means expired certificates are hidden in the three source models; the constructor
     * clicks it once, so hiding is on by default.
     */
    private JCheckBox hideExpiredCheckBox;

    /**
     * Empty filler placed to the right of the Show button area in the bottom layout row.
     */
    private JPanel trailingPanel;

    private JScrollPane ldapCertificateScrollPane;
    
    /**
     * Model of the last LDAP search result; every search replaces its whole contents.
     */
    private CertificateStoreTableModel ldapCertificateModel;
    
    private JTable ldapCertificateTable;

    private JPanel ldapCertificatesPanel;

    /**
     * Shows the configured LDAP servers through ldapServerModel; its item count alone decides
     * whether Find is enabled.
     */
    private JComboBox ldapServerComboBox;
    
    /**
     * Backing list of LDAPConfiguration objects; the combo box displays each via
     * LDAPConfiguration.toString and the search reads its selected item.
     */
    private DefaultComboBoxModel ldapServerModel;

    /**
     * Reloads the system certificate list; on Windows the constructor clicks it once so the tab is
     * filled on start.
     */
    private JButton refreshSystemCertificatesButton;

    private JButton removeButton;

    private JPanel selectedCertsPanel;

    private JScrollPane selectedCertsScrollPane;
    
    /**
     * Right-hand list of chosen certificates; it shows expired and non-qualified entries, and none
     * of the filter methods below change it, so an added entry stays listed.
     */
    private CertificateStoreTableModel selectedCertsModel;

    private JTabbedPane selectedCertsTabbedPane;

    private JTable selectedCertsTable;

    private JPanel selectionButtonPanel;

    private JLabel serverLabel;

    private JPanel serverPanel;

    private JButton showButton;

    /**
     * Drives applyQualifiedFilter; the constructor hides it, and callers can show it with
     * setShowOnlyQualifiedCheckBoxVisible.
     */
    private JCheckBox showOnlyQualifiedCheckBox;

    private JPanel systemCertificatePanel;

    private JScrollPane systemCertificateScrollPane;
    
    /**
     * Model filled from keyStore by refreshSystemCertificates; the purpose-filter getters read
     * their state from this model only.
     */
    private CertificateStoreTableModel systemCertificateModel;
    
    private JTable systemCertificateTable;
    
    /**
     * Tworzy nowy obiekt typu <code>MultiCertificateSelectionPanel</code>.<br>
     * Dokonany wybor certyfikatu oraz odwolania wyboru mozna ustalic poprzez
     * dodanie wlasnego obslugujacego nasluchu akcji na przycisku
     * {@link #approveButton "Wybierz"}.
     */
    public MultiCertificateSelectionPanel() {
        // A URL's protocol handler is looked up in the packages named by
        // java.protocol.handler.pkgs, so this makes ldap: URLs open IAIK LdapURLConnection
        // objects. Without it, new URL("ldap", ...) in searchLdapCertificates would throw
        // MalformedURLException. Any earlier value of the property is replaced, not extended.
        System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
        
        // Created before initComponents and kept for the panel's lifetime;
        // refreshSystemCertificates reloads it on every Refresh click.
        this.keyStore = new WindowsAndPkcs11KeyStoreSpi(false, true, new String[0]);
        // Must run before everything below, because every later step reads components and models
        // created there.
        initComponents(); // materializacja komponentow
        {
            // bindowanie akcji do przelaczenia kart
            final ChangeListener l = new ChangeListener() {
                // Switching tabs changes which table the Show and Add conditions look at, so the
                // buttons are recomputed on every tab change.
                public void stateChanged(final ChangeEvent e) {
                    updateButtons();
                }
            };
            // Registered on the tab pane's selection model, which fires when the user picks a tab
            // and when tabs are inserted or removed below.
            certificateTabbedPane.getModel().addChangeListener(l);
        }
        // Runs after initComponents because it needs tables whose models already report at least
        // two columns.
        setColumnsSizes(); // ustalenia szerokosci kolumn tabel
        
        {           
            // ustalenia dla obu paneli                
            this.setShowOnlyQualifiedCheckBoxVisible(false);
            // doClick both selects the check box and fires applyExpiredFilter, so expired
            // certificates start hidden in all three source models.
            this.hideExpiredCheckBox.doClick();
            
            // initComponents added all three tabs; removing them first lets the inserts below fix
            // the order regardless of that earlier addTab order.
            this.setLDAPCertificateTabVisible(false);
            this.setSystemCertificateTabVisible(false);
            this.setFileCertificateTabVisible(false);
            
            // The pane is empty at this point, so setLDAPCertificateTabVisible inserts LDAP at
            // index 0.
            this.setLDAPCertificateTabVisible(true); // nazywamy to tab "LDAP"
            
            // On Windows the tab order becomes System, LDAP: the system tab is always inserted at
            // index 0 and pushes LDAP to index 1.
            if ( SystemUtils.IS_OS_WINDOWS ) {
                // Fills the system model before its tab is shown; the button is enabled at this
                // point, so doClick really runs refreshSystemCertificates.
                refreshSystemCertificatesButton.doClick();
                // System goes in at index 0, so index 0 selected below is the system tab on
                // Windows.
                this.setSystemCertificateTabVisible(true);
                this.setFileCertificateTabVisible(false);
            } else {
                this.setSystemCertificateTabVisible(false);
                // With one tab present, the file tab is inserted at index 1, giving LDAP, File,
                // and LDAP is the tab selected below.
                this.setFileCertificateTabVisible(true);
            }
            
            // poczatkowo pokazana zostanie pierwsza zakladka (index=0)
            certificateTabbedPane.setSelectedIndex(0);
        
        }
        
        // Final recompute, because the tab changes above may have left the button states computed
        // from an intermediate tab.
        updateButtons(); // aktualizacja enabled/disabled i wymagalnych przyciskow
        
    }

    /**
     * Metoda uzywana przez aplikacje kliencka do zdefiniowania konfiguracji wyszukiwania w
     * kolejnych serwerach LDAP.
     * Istnieje mozliwosc definiowania wielu konfiguracji dla wielu serwerow.
     *
     * @param configuration obiekt konfiguracja, zawiera parametry (hostname; port; baseDn)
     *                      jednego serwera LDAP
     */
    public void addLDAPConfiguration(final LDAPConfiguration configuration) {
        // DefaultComboBoxModel selects the first element added to an empty list, so a search can
        // run right after the first configuration is added.
        this.ldapServerModel.addElement(configuration);
        updateButtons(); // update "Szukaj"
    }

    /**
     * Ustawia mozliwe do wykorzystania konfiguracje serwerow LDAP.
     *
     * @param configurations kolekcja konfiguracji serwerow LDAP
     */
    public void setLDAPConfigurations(final Collection<LDAPConfiguration> configurations) {
        // Clears the list and its selection before refilling, so the call replaces the
        // configurations rather than adding to them.
        this.ldapServerModel.removeAllElements();
        
        // A null collection leaves the server list empty and skips the updateButtons call at the
        // end.
        if ( configurations == null ) {
            return;
        }

        // Entries are added in iteration order; the first becomes the selected server, as in
        // addLDAPConfiguration.
        for ( LDAPConfiguration configuration : configurations ) {
            this.ldapServerModel.addElement(configuration);
        }
        
        updateButtons(); // update "Szukaj"
    }

    /**
     * Usuniecie podanej konfiguracji serwera LDAP.
     *
     * @param configuration
     */
    public void removeLDAPConfiguration(final LDAPConfiguration configuration) {
        // If the removed configuration was selected, DefaultComboBoxModel moves the selection to a
        // neighbouring entry; removing the last one empties the selection.
        this.ldapServerModel.removeElement(configuration);
        updateButtons(); // update "Szukaj"
    }
    
    /**
     * Ustawia szerokosci kolumn w tabelach.
     */
    protected void setColumnsSizes() {
        // Only the three source tables are listed; selectedCertsTable shows a single column, so
        // the getColumn(1) call below would fail on it.
        final JTable[] tableArray = {
                this.ldapCertificateTable,
                this.systemCertificateTable,
                this.fileCertificateTable
        };
        
        // The same two widths are applied to every source table, so all tabs look alike.
        for ( JTable table : tableArray ) {
            // With this mode, widening one column takes the space from the columns to its right
            // and leaves the columns to its left alone.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            
            TableColumn col;
            {
                // Setting preferred, current and minimum width together pins the subject column to
                // at least 200 pixels even when the table is squeezed.
                col = table.getColumnModel().getColumn(0); // kolumna 1: obiekt (na ogol CN)
                int w = 200;
                col.setPreferredWidth(w);
                col.setWidth(w);
                col.setMinWidth(w);
            }
            
            {
                // The validity column gets at least 100 pixels; with subject at 200, a table
                // narrower than 300 pixels scrolls sideways.
                col = table.getColumnModel().getColumn(1); // kolumna 2: waznosc
                int w = 100;
                col.setPreferredWidth(w);
                col.setWidth(w);
                col.setMinWidth(w);
            }
        }
        
    }

    /**
     * Uaktualnia widocznosc i stan buttonow.
     */
    protected void updateButtons() {
        
        // aktualnie wybrany panel na lewo
        final Component selComp = this.certificateTabbedPane.getSelectedComponent();
        
        // selComp is null only when the tab pane has no tabs; then every button handled here is
        // disabled.
        if ( selComp != null ) {
            // equals on components is identity here, so exactly one of these three flags can be
            // true.
            final boolean isLdap = selComp.equals(ldapCertificatesPanel);
            final boolean isSystem = selComp.equals(systemCertificatePanel);
            // If the selected component is none of the three panels, Show and Add both stay
            // disabled.
            final boolean isFile = selComp.equals(fileCertificatePanel);
            
            {
                // przyciski "Pokaz"
                boolean enabled = (isLdap && ldapCertificateTable.getSelectedRowCount() == 1)
                        || (isSystem && systemCertificateTable.getSelectedRowCount() == 1)
                        || (isFile && fileCertificateTable.getSelectedRowCount() == 1)
                        ;
                // Example: LDAP tab active with one row highlighted, so Show is enabled; switching
                // to the file tab with nothing highlighted disables it again. Tables use single
                // selection, so the count is 0 or 1.
                this.showButton.setEnabled(enabled);
            }

            {
                // przyciski "Wybierz"
                boolean enabled = this.selectedCertsTable.getRowCount() > 0;
                // Depends only on the selected list having rows, not on which tab is active, so a
                // user may approve from any tab.
                this.approveButton.setEnabled(enabled);
            }
            
            {
                // przycisk "Usun"
                boolean enabled = this.selectedCertsTable.getRowCount() > 0;
                // Enabled whenever the selected list has rows, even with none highlighted;
                // removeSelectedCertificate then returns early on row -1.
                this.removeButton.setEnabled(enabled);
            }
            
            {
                // przycisk "Dodaj"
                boolean enabled = (isLdap && ldapCertificateTable.getSelectedRowCount() > 0)
                        || (isSystem && systemCertificateTable.getSelectedRowCount() > 0)
                        || (isFile && fileCertificateTable.getSelectedRowCount() > 0)
                        ;
                // Same as the Show rule in practice, because single selection keeps every source
                // table's selected count at 0 or 1.
                this.addButton.setEnabled(enabled);
            }
            
            {
                // przycisk "Szukaj"
                boolean enabled = this.ldapServerComboBox.getItemCount() > 0;
                // Depends only on whether any server configuration exists, so Find is enabled even
                // while the system or file tab is active.
                this.findButton.setEnabled(enabled);
            }
        } else {
            // No tabs means nothing can be shown, added or searched; Approve and Remove are
            // disabled here even if the selected list has entries.
            this.showButton.setEnabled(false);
            this.approveButton.setEnabled(false);
            this.removeButton.setEnabled(false);
            this.addButton.setEnabled(false);
            this.findButton.setEnabled(false);
        }
        
    }
        
    /**
     * Daje dostep do wybranych certyfikatow.
     *
     * @return kolekcja wybranych certyfikatow
     */
    public Collection<CertificateEntry> getSelectedCertificates() {
        // Returns null until Approve has been pressed at least once; afterwards it returns the
        // collection captured at the last Approve click.
        return this.selectedCertificates;
    }
    
    /**
     * Usuwa akcje z przycisku "Wybierz".
     *
     * @param listener akcja do usuniecia
     */
    public void removeApproveButtonActionListener(final ActionListener listener) {
        // Works on approveListeners, not on the button, because approveSelection notifies these
        // listeners only after storing the selection.
        this.approveListeners.remove(ActionListener.class, listener);
    }
    
    /**
     * Dodaje akcje na przycisk "Wybierz".
     *
     * @param listener dodana akcja
     */
    public void addApproveButtonActionListener(final ActionListener listener) {
        // Listeners receive the approve button's own ActionEvent, and getSelectedCertificates is
        // already set when they run.
        this.approveListeners.add(ActionListener.class, listener); 
    }
    
    /**
     * Usuwa akcje z przycisku "Anuluj".
     *
     * @param listener akcja do usuniecia
     */
    public void removeCancelButtonActionListener(final ActionListener listener) {
        // Cancel listeners sit directly on the button, unlike approve listeners, because there is
        // no panel state to update before they run.
        this.cancelButton.removeActionListener(listener);
    }
    
    /**
     * Dodaje akcje na przycisk "Anuluj".
     *
     * @param listener dodana akcja
     */
    public void addCancelButtonActionListener(final ActionListener listener) {
        // Adding the same listener twice makes JButton call it twice per click.
        this.cancelButton.addActionListener(listener);
    }
    
    /**
     * Pozwala ustalic czy pole wyboru tylko kwalifikowanych certyfikatow ma byc widoczne.
     * Domyslnie jest niewidoczne.
     *
     * @param visibility wartosc true ustala widocznosc pola, false jego niewidocznosc
     */
    public void setShowOnlyQualifiedCheckBoxVisible(final boolean visibility) {
        // Only changes visibility; the check box keeps its selected state, so a hidden but
        // selected box keeps the qualified filter active.
        this.showOnlyQualifiedCheckBox.setVisible(visibility);
    }
    
    /**
     * Ustala widocznosc pola okreslajacego tylko kwalifikowane certyfikaty.
     * 
     * @return true jesli pole jest ustawione jako widoczne, false kiedy pole jest niewidoczne
     */
    public boolean isShowOnlyQualifiedCheckBoxVisible() {
        // Reports the component's own visible flag, not whether it is actually on screen.
        return this.showOnlyQualifiedCheckBox.isVisible();
    }
    
    /**
     * Ustala widocznosc pola opcji dostepu do magazynu Windows.
     * 
     * @param visibility wartosc true ustala widocznosc pola, false ustala jako niewidoczne
     */
    public void setSystemCertificateTabVisible(final boolean visibility) {
        // Does nothing when the tab is already in the requested state, so repeated calls never
        // create duplicate tabs.
        if ( this.isSystemCertificateTabVisible() ) {
            if ( false == visibility ) {
                this.certificateTabbedPane.remove(systemCertificatePanel);
            }
        } else {
            if ( true == visibility ) {
                // The system tab always goes to index 0, ahead of LDAP and File, whatever tabs
                // already exist.
                this.certificateTabbedPane.insertTab(
                        bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"),
                        null,
                        systemCertificatePanel,
                        bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"),
                        0);
            }
        }
    }
    
    /**
     * Ustala widoczynosc pola opcji dostepu do systemowego magazynu certyfikatow.
     * 
     * @return
     */
    public boolean isSystemCertificateTabVisible() {
        // A JTabbedPane's child components are its tab contents, so finding the panel among them
        // means its tab is present.
        final Component components[] = this.certificateTabbedPane.getComponents();
        for( Component c: components ) {
            if ( c.equals(systemCertificatePanel) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ustala widoczynosc pola wyszukiwania z wykorzystaniem protokolu LDAP.
     * 
     * @param visibility wartosc true ustala widocznosc pola, false ustala jako niewidoczne
     */
    public void setLDAPCertificateTabVisible(final boolean visibility) {
        // Like the system variant, this is a no-op when the tab is already in the requested state.
        if ( this.isLDAPCertificateTabVisible() ) {
            if ( false == visibility ) {
                this.certificateTabbedPane.remove(ldapCertificatesPanel);
            }
        } else {
            if ( true == visibility ) {
                // An empty pane takes LDAP at index 0; otherwise LDAP goes to index 1, so with one
                // tab present it becomes the second tab.
                if ( this.certificateTabbedPane.getTabCount() == 0 ) {
                    this.certificateTabbedPane.insertTab(
                            bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"),
                            null,
                            ldapCertificatesPanel,
                            bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"),
                            0);
                } else {
                    // Index 1 needs at least one existing tab; the branch above keeps insertTab
                    // from getting an out-of-range index.
                    this.certificateTabbedPane.insertTab(
                            bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"),
                            null,
                            ldapCertificatesPanel,
                            bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"),
                            1);
                }
            }
        }
    }
    
    /**
     * Ustala widoczynosc pola wyszukiwania z wykorzystaniem protokolu LDAP.
     * 
     * @return
     */
    public boolean isLDAPCertificateTabVisible() {
        // Same membership test as isSystemCertificateTabVisible, applied to the LDAP panel.
        final Component components[] = this.certificateTabbedPane.getComponents();
        for( Component c: components ) {
            if ( c.equals(ldapCertificatesPanel) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ustala widoczynosc zakladki certyfikatow wczytanych z plikow.
     * 
     * @param visibility wartosc true ustala widocznosc pola, false ustala jako niewidoczne
     */
    public void setFileCertificateTabVisible(final boolean visibility) {
        // The file tab is appended at the end: index 0, 1 or 2 for 0, 1 or 2 existing tabs. While
        // the file tab is absent there can be at most two tabs, so these three cases cover every
        // count.
        if ( this.isFileCertificateTabVisible() ) {
            if ( false == visibility ) {
                this.certificateTabbedPane.remove(fileCertificatePanel);
            }
        } else {
            if ( true == visibility ) {
                // Empty pane, so the only valid index is 0.
                if ( this.certificateTabbedPane.getTabCount() == 0 ) {
                    this.certificateTabbedPane.insertTab(
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            null,
                            fileCertificatePanel,
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            0);
                } else if ( this.certificateTabbedPane.getTabCount() == 1 ) {
                    // One tab present (system or LDAP), so the file tab follows it at index 1.
                    this.certificateTabbedPane.insertTab(
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            null,
                            fileCertificatePanel,
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            1);
                } else {
                    // Two tabs present (system and LDAP), so the file tab becomes the third at
                    // index 2.
                    this.certificateTabbedPane.insertTab(
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            null,
                            fileCertificatePanel,
                            bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"),
                            2);
                }
            }
        }
    }
    
    /**
     * Ustala widoczynosc zakladki certyfikatow wczytanych z plikow.
     * 
     * @return
     */
    public boolean isFileCertificateTabVisible() {
        // Same membership test as the other is...TabVisible methods, applied to the file panel.
        final Component components[] = this.certificateTabbedPane.getComponents();
        for( Component c: components ) {
            if ( c.equals(fileCertificatePanel) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ustala filtrowanie certyfikatow do podpisu.
     * 
     * @param visibility
     */
    public void setFilterCertificatesBySignPurpose(final boolean visibility) {
        // Applied to all three source models so every tab filters alike; the selected-certificate
        // list is deliberately left out.
        this.systemCertificateModel.setFilterCertificatesBySignPurpose(visibility);
        this.ldapCertificateModel.setFilterCertificatesBySignPurpose(visibility);
        this.fileCertificateModel.setFilterCertificatesBySignPurpose(visibility);
    }
    
    /**
     * Pobiera wartosc czy ma byc przeprowadzane filtrowanie certyfikatow (widocznych) pod 
     * katem ich zastosowania (purpose) do podpisu.
     * 
     * @return wartosc true jesli filtrowanie jest aktywne, false kiedy filtrowanie jest nieaktywne
     */
    public boolean isFilterCertificatesBySignPurpose() {
        // Reads only the system model; it matches the other two as long as they change only
        // through setFilterCertificatesBySignPurpose.
        return this.systemCertificateModel.isFilterCertificatesBySignPurpose();
    }
    
    /**
     * Ustala filtrowanie certyfikatow do szyfrowania.
     * 
     * @param visibility
     */
    public void setFilterCertificatesByEncryptPurpose(final boolean visibility) {
        // Same fan-out to the three source models as the sign-purpose setter.
        this.systemCertificateModel.setFilterCertificatesByEncryptPurpose(visibility);
        this.ldapCertificateModel.setFilterCertificatesByEncryptPurpose(visibility);
        this.fileCertificateModel.setFilterCertificatesByEncryptPurpose(visibility);
    }
    
    /**
     * Pobiera wartosc czy ma byc przeprowadzane filtrowanie certyfikatow (widocznych) pod 
     * katem ich zastosowania (purpose) do szyfrowania.
     * 
     * @return wartosc true jesli filtrowanie jest aktywne, false kiedy filtrowanie jest nieaktywne
     */
    public boolean isFilterCertificatesByEncryptPurpose() {
        // Like the sign-purpose getter, it reports the system model's value as representative of
        // all three source models.
        return this.systemCertificateModel.isFilterCertificatesByEncryptPurpose();
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // One constraints object is reused by reassigning a fresh GridBagConstraints before each
        // add, so no setting carries over from one component to the next.
        java.awt.GridBagConstraints gridBagConstraints;

        // The models are created before the tables, whose tooltip code and setModel calls below
        // read these fields.
        fileCertificateModel = new CertificateStoreTableModel();
        ldapCertificateModel = new CertificateStoreTableModel();
        systemCertificateModel = new CertificateStoreTableModel();
        selectedCertsModel = new CertificateStoreTableModel();
        // Empty until addLDAPConfiguration or setLDAPConfigurations is called, which keeps Find
        // disabled at start.
        ldapServerModel = new DefaultComboBoxModel();
        filterPanel = new JPanel();
        hideExpiredCheckBox = new JCheckBox();
        showOnlyQualifiedCheckBox = new JCheckBox();
        functionalButtonPanel = new JPanel();
        showButton = new JButton();
        allCertsPanel = new JPanel();
        certificateTabbedPane = new JTabbedPane();
        ldapCertificatesPanel = new JPanel();
        serverPanel = new JPanel();
        serverLabel = new JLabel();
        ldapServerComboBox = new JComboBox();
        findPanel = new JPanel();
        findLabel = new JLabel();
        findTextField = new JTextField();
        findButton = new JButton();
        ldapCertificateScrollPane = new JScrollPane();
        // Anonymous JTable subclass that builds its tooltip from the row under the mouse instead
        // of using a fixed text.
        ldapCertificateTable = new JTable() {
 
        	public String getToolTipText(final MouseEvent event) {
        		// rowAtPoint returns -1 when the mouse is below the last row, so the bounds check
        		// below guards against that.
        		final int rowIndex = this.rowAtPoint( event.getPoint() );
        		final int rowCount = this.getRowCount();
        		
        		// Returning null means Swing shows no tooltip, which is the result outside any
        		// row.
        		String toolTipText = null;
        		
        		// The row index from rowAtPoint is passed straight to the model's
        		// getCertificateEntryAt; no row sorter is installed on these tables.
        		if ( rowIndex > -1 && rowIndex < rowCount ) {
        			
        			toolTipText = "";
        			
        			// The first tooltip line says whether the entry is qualified; the text is
        			// looked up in the bundle under the given key.
        			if ( ldapCertificateModel.getCertificateEntryAt(rowIndex).isCertificateQualified() ) {
        				toolTipText += bundle.getString("Certyfikat kwalifikowany") + ":";        				
        			} else {
        				toolTipText += bundle.getString("Certyfikat niekwalifikowany") + ":"; 
        			}
        			
        			toolTipText += SystemUtils.LINE_SEPARATOR;
        			
        			final int colCount = this.getColumnCount();
        			// Adds one "name: value" line per column, separator between lines only.
        			// Example with the two source columns: heading, then "subject: X", then
        			// "validity: Y", with no trailing separator.
        			for( int colIndex=0; colIndex < colCount; colIndex++ ) {
        				toolTipText += this.getColumnName(colIndex);
        				toolTipText += ": ";
        				toolTipText += this.getValueAt(rowIndex, colIndex);
        				
        				if ( colIndex != colCount - 1 ) {
        					toolTipText += SystemUtils.LINE_SEPARATOR;
        				}
        			}
        			
		        }		
        		
        		// An empty string is never returned for a valid row, because the heading is always
        		// added first.
        		return toolTipText;
        	}
        	
        	public JToolTip createToolTip() {
        		// Replaces Swing's default single-line JToolTip so the LINE_SEPARATOR breaks built
        		// above show as separate lines.
        		final JToolTip tip = new MultilineToolTip();
        	    tip.setComponent(this);
        	    return tip;
        	}
        	
        };
        // Registered for Object.class, the fallback JTable uses when no more specific renderer
        // matches a column's class.
        ldapCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer() );
        systemCertificatePanel = new JPanel();
        systemCertificateScrollPane = new JScrollPane();
        // Same tooltip building as the LDAP table, but it reads the qualified flag from
        // systemCertificateModel.
        systemCertificateTable = new JTable() {
            public String getToolTipText(final MouseEvent event) {
                final int rowIndex = this.rowAtPoint( event.getPoint() );
                final int rowCount = this.getRowCount();
                
                String toolTipText = null;
                
                if ( rowIndex > -1 && rowIndex < rowCount ) {
                    
                    toolTipText = "";
                    
                    if ( systemCertificateModel.getCertificateEntryAt(rowIndex).isCertificateQualified() ) {
                        toolTipText += bundle.getString("Certyfikat kwalifikowany") + ":";                        
                    } else {
                        toolTipText += bundle.getString("Certyfikat niekwalifikowany") + ":"; 
                    }
                    
                    toolTipText += SystemUtils.LINE_SEPARATOR;
                    
                    final int colCount = this.getColumnCount();
                    for( int colIndex=0; colIndex < colCount; colIndex++ ) {
                        toolTipText += this.getColumnName(colIndex);
                        toolTipText += ": ";
                        toolTipText += this.getValueAt(rowIndex, colIndex);
                        
                        if ( colIndex != colCount - 1 ) {
                            toolTipText += SystemUtils.LINE_SEPARATOR;
                        }
                    }
                    
                }       
                
                return toolTipText;
            }

            public JToolTip createToolTip() {
                final JToolTip tip = new MultilineToolTip();
                tip.setComponent( this );
                return tip;
            }
    
        };
        systemCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer() );
        refreshSystemCertificatesButton = new JButton();
        fileCertificatePanel = new JPanel();
        fileCertificateScrollPane = new JScrollPane();
        // Same tooltip building as the LDAP table, reading fileCertificateModel.
        fileCertificateTable = new JTable() {

            public String getToolTipText(final MouseEvent event) {
                final int rowIndex = this.rowAtPoint( event.getPoint() );
                final int rowCount = this.getRowCount();
                
                String toolTipText = null;
                
                if ( rowIndex > -1 && rowIndex < rowCount ) {
                    
                    toolTipText = "";
                    
                    if ( fileCertificateModel.getCertificateEntryAt(rowIndex).isCertificateQualified() ) {
                        toolTipText += bundle.getString("Certyfikat kwalifikowany") + ":";                        
                    } else {
                        toolTipText += bundle.getString("Certyfikat niekwalifikowany") + ":"; 
                    }
                    
                    toolTipText += SystemUtils.LINE_SEPARATOR;
                    
                    final int colCount = this.getColumnCount();
                    for( int colIndex=0; colIndex < colCount; colIndex++ ) {
                        toolTipText += this.getColumnName(colIndex);
                        toolTipText += ": ";
                        toolTipText += this.getValueAt(rowIndex, colIndex);
                        
                        if ( colIndex != colCount - 1 ) {
                            toolTipText += SystemUtils.LINE_SEPARATOR;
                        }
                    }
                    
                }       
                
                return toolTipText;
            }

            public JToolTip createToolTip() {
                final JToolTip tip = new MultilineToolTip();
                tip.setComponent( this );
                return tip;
            }
    
        };
        fileCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer() );
        addCertFromFileButton = new JButton();
        selectedCertsPanel = new JPanel();
        selectedCertsTabbedPane = new JTabbedPane();
        selectedCertsScrollPane = new JScrollPane();
        // Same tooltip building, reading selectedCertsModel; with only the subject column, the
        // tooltip has a heading plus one line.
        selectedCertsTable = new JTable() {

            public String getToolTipText(final MouseEvent event) {
                final int rowIndex = this.rowAtPoint( event.getPoint() );
                final int rowCount = this.getRowCount();
                
                String toolTipText = null;
                
                if ( rowIndex > -1 && rowIndex < rowCount ) {
                    
                    toolTipText = "";
                    
                    if ( selectedCertsModel.getCertificateEntryAt(rowIndex).isCertificateQualified() ) {
                        toolTipText += bundle.getString("Certyfikat kwalifikowany") + ":";                        
                    } else {
                        toolTipText += bundle.getString("Certyfikat niekwalifikowany") + ":"; 
                    }
                    
                    toolTipText += SystemUtils.LINE_SEPARATOR;
                    
                    final int colCount = this.getColumnCount();
                    for( int colIndex=0; colIndex < colCount; colIndex++ ) {
                        toolTipText += this.getColumnName(colIndex);
                        toolTipText += ": ";
                        toolTipText += this.getValueAt(rowIndex, colIndex);
                        
                        if ( colIndex != colCount - 1 ) {
                            toolTipText += SystemUtils.LINE_SEPARATOR;
                        }
                    }
                    
                }       
                
                return toolTipText;
            }

            public JToolTip createToolTip() {
                final JToolTip tip = new MultilineToolTip();
                tip.setComponent( this );
                return tip;
            }
    
        };
        selectedCertsTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer() );
        buttonPanel = new JPanel();
        approveButton = new JButton();
        cancelButton = new JButton();
        selectionButtonPanel = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        trailingPanel = new JPanel();

        // Source tables show subject and expiry date; setColumnsSizes relies on this two-column
        // layout.
        fileCertificateModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {CertificateStoreTableModel.Column.SUBJECT, CertificateStoreTableModel.Column.VALID_NOT_AFTER});
        fileCertificateModel.setShowOnlyQualifiedCertificates(false);

        ldapCertificateModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {CertificateStoreTableModel.Column.SUBJECT, CertificateStoreTableModel.Column.VALID_NOT_AFTER});
        ldapCertificateModel.setShowOnlyQualifiedCertificates(false);

        systemCertificateModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {CertificateStoreTableModel.Column.SUBJECT, CertificateStoreTableModel.Column.VALID_NOT_AFTER});
        systemCertificateModel.setShowOnlyQualifiedCertificates(false);

        // The selected list shows only the subject, so it is the one table setColumnsSizes leaves
        // out.
        selectedCertsModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {CertificateStoreTableModel.Column.SUBJECT});
        // Always showing expired entries, and never filtering to qualified ones, keeps every added
        // certificate visible and part of what Approve returns.
        selectedCertsModel.setShowExpiredCertificates(true);
        selectedCertsModel.setShowOnlyQualifiedCertificates(false);

        // Fixes the panel's preferred size at 700 by 350 pixels, which the enclosing window's
        // layout can use as its default.
        setName("Form"); // NOI18N
        setPreferredSize(new Dimension(700, 350));
        setLayout(new GridBagLayout());

        filterPanel.setName("filterPanel"); // NOI18N
        filterPanel.setLayout(new GridBagLayout());

        // A local bundle for label texts; it is loaded from the same base name as the field bundle
        // the rest of the class uses.
        final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

        hideExpiredCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBox.text")); // NOI18N
        hideExpiredCheckBox.setName("hideExpiredCheckBox"); // NOI18N
        // Each click re-filters all three source models from the box's new selected state.
        hideExpiredCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
            	applyExpiredFilter(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        filterPanel.add(hideExpiredCheckBox, gridBagConstraints);

        showOnlyQualifiedCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBox.text")); // NOI18N
        showOnlyQualifiedCheckBox.setName("showOnlyQualifiedCheckBox"); // NOI18N
        // Applies or removes the qualified-only filter on the three source models on each click.
        showOnlyQualifiedCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                applyQualifiedFilter(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        filterPanel.add(showOnlyQualifiedCheckBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        // The filter check boxes sit in row 2, column 0, below the source tabs.
        add(filterPanel, gridBagConstraints);

        functionalButtonPanel.setName("functionalButtonPanel"); // NOI18N
        functionalButtonPanel.setLayout(new GridBagLayout());

        showButton.setText(bundle.getString("MultiCertificateSelectionPanel.showButton.text")); // NOI18N
        // Starts disabled; updateButtons enables it once a single row is highlighted on the active
        // tab.
        showButton.setEnabled(false);
        showButton.setMinimumSize(new Dimension(100, 23));
        showButton.setName("showButton"); // NOI18N
        showButton.setPreferredSize(new Dimension(100, 23));
        showButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                showSelectedCertificate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        functionalButtonPanel.add(showButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        // Row 2, column 1 holds the Show button, just under the right edge of the source tabs.
        add(functionalButtonPanel, gridBagConstraints);

        allCertsPanel.setName("allCertsPanel"); // NOI18N
        allCertsPanel.setLayout(new GridBagLayout());

        certificateTabbedPane.setName("certificateTabbedPane"); // NOI18N
        // Preferred size of the source tab area; the weights set below share extra space with the
        // selected list.
        certificateTabbedPane.setPreferredSize(new Dimension(375, 185));

        ldapCertificatesPanel.setName("ldapCertificatesPanel"); // NOI18N
        ldapCertificatesPanel.setLayout(new GridBagLayout());

        serverPanel.setName("serverPanel"); // NOI18N
        serverPanel.setLayout(new GridBagLayout());

        serverLabel.setText(bundle.getString("MultiCertificateSelectionPanel.serverLabel.text")); // NOI18N
        serverLabel.setName("serverLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        serverPanel.add(serverLabel, gridBagConstraints);

        // Binding the model means the configuration methods above update the combo box without
        // touching it directly.
        ldapServerComboBox.setModel(this.ldapServerModel);
        ldapServerComboBox.setName("ldapServerConfigurationComboBox"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        serverPanel.add(ldapServerComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        ldapCertificatesPanel.add(serverPanel, gridBagConstraints);

        findPanel.setName("findPanel"); // NOI18N
        findPanel.setLayout(new GridBagLayout());

        findLabel.setText(bundle.getString("MultiCertificateSelectionPanel.findLabel.text")); // NOI18N
        findLabel.setName("findLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        findPanel.add(findLabel, gridBagConstraints);

        findTextField.setName("findTextField"); // NOI18N
        // Enter in the search field runs onFindFieldAction, which clicks Find and so obeys Find's
        // enabled state.
        findTextField.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                onFindFieldAction(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        findPanel.add(findTextField, gridBagConstraints);

        findButton.setText(bundle.getString("MultiCertificateSelectionPanel.findButton.text")); // NOI18N
        findButton.setMinimumSize(new Dimension(100, 23));
        findButton.setName("findButton"); // NOI18N
        findButton.setPreferredSize(new Dimension(100, 23));
        // Find runs the LDAP search synchronously on the event thread; the wait cursor is all the
        // feedback during the query.
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                searchLdapCertificates(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        findPanel.add(findButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        ldapCertificatesPanel.add(findPanel, gridBagConstraints);

        ldapCertificateScrollPane.setName("ldapCertificateScrollPane"); // NOI18N

        // The search replaces this model's contents, and the JTable repaints from the model's
        // change events.
        ldapCertificateTable.setModel(ldapCertificateModel);
        ldapCertificateTable.setIntercellSpacing(new Dimension(0, 1));
        ldapCertificateTable.setName("ldapCertificateTable"); // NOI18N
        ldapCertificateTable.setRowHeight(22);
        // Single selection is what makes the "== 1" and "> 0" tests in updateButtons agree.
        ldapCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ldapCertificateTable.setShowHorizontalLines(false);
        ldapCertificateTable.setShowVerticalLines(false);
        // Keystrokes go to a cell editor if one is started; the key listener below still sees Tab
        // and Enter first.
        ldapCertificateTable.setSurrendersFocusOnKeystroke(true);
        // Double-click adds the entry; single clicks only refresh the buttons after the selection
        // changes.
        ldapCertificateTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                onLdapTableMouseClicked(evt);
            }
        });
        // Gaining focus highlights the first row when nothing is selected, so keyboard users can
        // press Enter at once.
        ldapCertificateTable.addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent evt) {
                onLdapTableFocusGained(evt);
            }
            public void focusLost(final FocusEvent evt) {
                onLdapTableFocusLost(evt);
            }
        });
        // KeyListeners run before the table's key bindings, so handlers can consume Tab and Enter
        // before JTable's defaults see them.
        ldapCertificateTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
            	onLdapTableKeyPressed(evt);
            }
            public void keyTyped(final KeyEvent evt) {
            	onLdapTableKeyTyped(evt);
            }
        });
        ldapCertificateScrollPane.setViewportView(ldapCertificateTable);
        // The parent is the viewport only after setViewportView; making it white colours the empty
        // area below the rows. Called earlier, getParent would return null.
        ldapCertificateTable.getParent().setBackground(Color.white);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        ldapCertificatesPanel.add(ldapCertificateScrollPane, gridBagConstraints);

        // Added here only to set up the component; the constructor removes and re-inserts all
        // source tabs in its own order.
        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), ldapCertificatesPanel); // NOI18N

        systemCertificatePanel.setName("systemCertificatePanel"); // NOI18N
        systemCertificatePanel.setLayout(new GridBagLayout());

        systemCertificateScrollPane.setName("systemCertificateScrollPane"); // NOI18N

        // The system model is filled by refreshSystemCertificates, not here.
        systemCertificateTable.setModel(systemCertificateModel);
        systemCertificateTable.setIntercellSpacing(new Dimension(0, 1));
        systemCertificateTable.setName("systemCertificateTable"); // NOI18N
        systemCertificateTable.setRowHeight(22);
        systemCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        systemCertificateTable.setShowHorizontalLines(false);
        systemCertificateTable.setShowVerticalLines(false);
        systemCertificateTable.setSurrendersFocusOnKeystroke(true);
        // Same mouse handling as the LDAP table: double-click adds, other clicks refresh buttons.
        systemCertificateTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                onSystemTableMouseClicked(evt);
            }
        });
        systemCertificateTable.addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent evt) {
                onSystemTableFocusGained(evt);
            }
            public void focusLost(final FocusEvent evt) {
                onSystemTableFocusLost(evt);
            }
        });
        systemCertificateTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
                onSystemTableKeyPressed(evt);
            }
            public void keyTyped(final KeyEvent evt) {
                onSystemTableKeyTyped(evt);
            }
        });
        // Same viewport background step as for the LDAP table, and it likewise must follow
        // setViewportView.
        systemCertificateScrollPane.setViewportView(systemCertificateTable);
        systemCertificateTable.getParent().setBackground(Color.white);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        systemCertificatePanel.add(systemCertificateScrollPane, gridBagConstraints);

        refreshSystemCertificatesButton.setText(bundle.getString("MultiCertificateSelectionPanel.refreshSystemCertificatesButton.text")); // NOI18N
        refreshSystemCertificatesButton.setMinimumSize(new Dimension(100, 23));
        refreshSystemCertificatesButton.setName("refreshSystemCertificatesButton"); // NOI18N
        refreshSystemCertificatesButton.setPreferredSize(new Dimension(100, 23));
        // Refresh is the only path that fills the system model; the constructor triggers it on
        // Windows.
        refreshSystemCertificatesButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                refreshSystemCertificates(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        systemCertificatePanel.add(refreshSystemCertificatesButton, gridBagConstraints);

        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), systemCertificatePanel); // NOI18N

        fileCertificatePanel.setName("fileCertificatePanel"); // NOI18N
        fileCertificatePanel.setLayout(new GridBagLayout());

        fileCertificateScrollPane.setName("fileCertificateScrollPane"); // NOI18N

        // Filled only by addCertificatesFromFile; entries are never removed from this model here.
        fileCertificateTable.setModel(fileCertificateModel);
        fileCertificateTable.setIntercellSpacing(new Dimension(0, 1));
        fileCertificateTable.setName("fileCertificateTable"); // NOI18N
        fileCertificateTable.setRowHeight(22);
        fileCertificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileCertificateTable.setShowHorizontalLines(false);
        fileCertificateTable.setShowVerticalLines(false);
        fileCertificateTable.setSurrendersFocusOnKeystroke(true);
        fileCertificateTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                onFileTableMouseClicked(evt);
            }
        });
        fileCertificateTable.addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent evt) {
                onFileTableFocusGained(evt);
            }
            public void focusLost(final FocusEvent evt) {
                onFileTableFocusLost(evt);
            }
        });
        fileCertificateTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
                onFileTableKeyPressed(evt);
            }
            public void keyTyped(final KeyEvent evt) {
                onFileTableKeyTyped(evt);
            }
        });
        fileCertificateScrollPane.setViewportView(fileCertificateTable);
        fileCertificateTable.getParent().setBackground(Color.white);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        fileCertificatePanel.add(fileCertificateScrollPane, gridBagConstraints);

        addCertFromFileButton.setText(bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.text")); // NOI18N
        addCertFromFileButton.setMinimumSize(new Dimension(100, 23));
        addCertFromFileButton.setName("addCertFromFileButton"); // NOI18N
        addCertFromFileButton.setPreferredSize(new Dimension(100, 23));
        // Opens a multi-select file chooser and appends the parsed certificates to the file model.
        addCertFromFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                addCertificatesFromFile(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        fileCertificatePanel.add(addCertFromFileButton, gridBagConstraints);

        // As with the other tabs, the constructor removes this one and decides whether it
        // reappears.
        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), fileCertificatePanel); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        allCertsPanel.add(certificateTabbedPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        // The source tabs span columns 0 to 1 of row 1; their weightx of 0.5 matches the selected
        // list's, so extra width is split evenly.
        add(allCertsPanel, gridBagConstraints);

        selectedCertsPanel.setName("selectedCertsPanel"); // NOI18N
        selectedCertsPanel.setLayout(new GridBagLayout());

        selectedCertsTabbedPane.setName("selectedCertsTabbedPane"); // NOI18N
        selectedCertsTabbedPane.setPreferredSize(new Dimension(250, 185));

        selectedCertsScrollPane.setName("selectedCertsScrollPane"); // NOI18N

        // The selected table is driven only by Add and Remove through selectedCertsModel.
        selectedCertsTable.setModel(selectedCertsModel);
        selectedCertsTable.setIntercellSpacing(new Dimension(0, 1));
        selectedCertsTable.setName("selectedCertsTable"); // NOI18N
        selectedCertsTable.setRowHeight(22);
        selectedCertsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectedCertsTable.setShowHorizontalLines(false);
        selectedCertsTable.setShowVerticalLines(false);
        selectedCertsTable.setSurrendersFocusOnKeystroke(true);
        // Unlike the source tables, double-click here does nothing special; every click only
        // refreshes the buttons.
        selectedCertsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                onSelectedTableMouseClicked(evt);
            }
        });
        selectedCertsTable.addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent evt) {
                onSelectedTableFocusGained(evt);
            }
            public void focusLost(final FocusEvent evt) {
                onSelectedTableFocusLost(evt);
            }
        });
        selectedCertsTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
                onSelectedTableKeyPressed(evt);
            }
            public void keyTyped(final KeyEvent evt) {
                onSelectedTableKeyTyped(evt);
            }
        });
        selectedCertsScrollPane.setViewportView(selectedCertsTable);
        selectedCertsTable.getParent().setBackground(Color.white);

        // The single tab exists only for a title above the selected list.
        selectedCertsTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.selectedCertsScrollPane.TabConstraints.tabTitle"), selectedCertsScrollPane); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        selectedCertsPanel.add(selectedCertsTabbedPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 10);
        // The selected list sits in column 3, right of the Add/Remove column, with the same 0.5
        // width weight as the source tabs.
        add(selectedCertsPanel, gridBagConstraints);

        buttonPanel.setName("buttonPanel"); // NOI18N
        buttonPanel.setLayout(new GridBagLayout());

        approveButton.setText(bundle.getString("MultiCertificateSelectionPanel.approveButton.text")); // NOI18N
        // Starts disabled; updateButtons enables it as soon as the selected list has at least one
        // row.
        approveButton.setEnabled(false);
        approveButton.setMinimumSize(new Dimension(100, 23));
        approveButton.setName(APPROVE_BUTTON_NAME);
        approveButton.setPreferredSize(new Dimension(100, 23));
        approveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // approveSelection stores the selection and then forwards this same event to the
                // approve listeners.
                approveSelection(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(approveButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("MultiCertificateSelectionPanel.cancelButton.text")); // NOI18N
        cancelButton.setMinimumSize(new Dimension(100, 23));
        // No internal listener is attached; Cancel does nothing unless a caller adds one.
        cancelButton.setName(CANCEL_BUTTON_NAME);
        cancelButton.setPreferredSize(new Dimension(100, 23));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        // The Approve/Cancel bar spans all four columns in the last row, so the buttons sit at the
        // outer edges.
        add(buttonPanel, gridBagConstraints);

        selectionButtonPanel.setName("selectionButtonPanel"); // NOI18N
        selectionButtonPanel.setLayout(new GridBagLayout());

        addButton.setText(bundle.getString("MultiCertificateSelectionPanel.addButton.text")); // NOI18N
        addButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.addButton.toolTipText")); // NOI18N
        addButton.setName("addButton"); // NOI18N
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                addSelectedCertificate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        // Add is anchored SOUTH and Remove NORTH, each with weighty 0.5, which puts the pair
        // together around the vertical middle.
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        selectionButtonPanel.add(addButton, gridBagConstraints);

        removeButton.setText(bundle.getString("MultiCertificateSelectionPanel.removeButton.text")); // NOI18N
        removeButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.removeButton.toolTipText")); // NOI18N
        removeButton.setName("removeButton"); // NOI18N
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                removeSelectedCertificate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        selectionButtonPanel.add(removeButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        // The Add/Remove buttons sit in column 2, between the source tabs and the selected list.
        add(selectionButtonPanel, gridBagConstraints);

        trailingPanel.setName("jPanel1"); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Filler under the Add/Remove column and the selected list that takes up the rest of row
        // 2.
        add(trailingPanel, gridBagConstraints);
    }

    /**
     * Zabezpiecza znaki specjalne filtra LDAP w wyszukiwanym tekscie
     * (gwiazdka pozostaje symbolem wieloznacznym).
     */
    private static String escapeLdapFilterValue(final String value) {
        // Capacity starts at the input length; escaped characters grow the buffer beyond that as
        // needed.
        final StringBuilder sb = new StringBuilder(value.length());
        // Each special character becomes a backslash plus two hex digits. Example: "a(b)" becomes
        // "a\28b\29". The asterisk is not escaped, so a user-typed "*" still acts as a wildcard
        // inside the filter.
        for ( char ch : value.toCharArray() ) {
            switch ( ch ) {
                // Escaping the backslash keeps user text from forming escape sequences of its own
                // in the filter.
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                // The NUL character is escaped as well, so it cannot cut the filter string short.
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** 
     * Metoda wykonuje wyszukiwanie certyfikatow na serwerze LDAP wskazanym w wybranej konfiguracji.
     * @param evt
     */
    private void searchLdapCertificates(final ActionEvent evt) {
        
        // pobierz aktualnie wybrana konfiguracje serwera LDAP
        final LDAPConfiguration cfg = (LDAPConfiguration)ldapServerModel.getSelectedItem();
        // No server selected happens only when the list is empty; Find is then disabled, so this
        // guards direct calls.
        if ( cfg == null ) {
            log.warn("Nie znaleziono konfiguracji serwera LDAP do wykorzystania");
            return;
        }
        
        LdapURLConnection conn = null;
        InputStream is = null;
        
        try {
            // Everything below runs on the event thread; the finally block always restores the
            // cursor, even on early return.
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            final ArrayList<CertificateEntry> certificates = new ArrayList<CertificateEntry>();
            
            // The empty path means the base DN goes in as a request property instead of in the
            // URL. The ldap scheme resolves only because of the handler property set in the
            // constructor.
            final URL url = new URL("ldap", cfg.getHostname(), cfg.getPort(), "");
            
            // The cast holds only while the IAIK handler serves ldap URLs; otherwise the
            // ClassCastException ends up in the Throwable catch.
            conn = (LdapURLConnection)url.openConnection();
            
            // Without a base DN the dn property is not set, and the connection uses its own
            // default starting point.
            if ( cfg.getBaseDN() != null ) {
                conn.setRequestProperty("dn", cfg.getBaseDN());
            }
            
            // Asks only for the binary userCertificate attribute, so the stream holds just encoded
            // certificates for the parsing loop below.
            conn.setRequestProperty("attributeDescription", "userCertificate;binary");
            // Subtree scope searches the whole tree under the base DN, not just its direct
            // children.
            conn.setRequestProperty("scope", "sub");

            // Sends the local limit of 50 to the server, so at most 50 entries should come back
            // even if more match.
            conn.setRequestProperty("sizeLimit", String.valueOf(this.certificateLimit));
            
            final String find = this.findTextField.getText();
            // Blank input, including whitespace only, lists every entry that has a cn.
            if ( StringUtils.isBlank(find) ) {
                conn.setRequestProperty("filter", "(cn=*)");
            } else {
                final String escaped = escapeLdapFilterValue(find);
                // Matches the escaped text anywhere in cn, mail or sn. Example: input "kow" yields
                // (|(cn=*kow*)(mail=*kow*)(sn=*kow*)).
                conn.setRequestProperty("filter", "(|(cn=*" + escaped + "*)(mail=*" + escaped + "*)(sn=*" + escaped + "*))");
            }

            is = conn.getInputStream();
            
            boolean isEof = false;
            // Reads certificates one after another from the same stream until it ends or the
            // server limit is hit.
            while( isEof == false ) {
                try {
                    // Each constructor call consumes one encoded certificate from the stream; when
                    // no data is left it surfaces as EOFException.
                    final X509Certificate cert = new X509Certificate(is);
    
                    certificates.add(new CertificateEntry(cert, null));
                    
                    log.debug("Pobrano certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(cert));
                } catch (EOFException e) {
                    log.debug("Koniec strumienia certyfikat\u00f3w");
                    isEof = true; // mamy wszystkie dane
                } catch (IOException e) {
                    // A server-side size limit arrives as an IOException caused by
                    // LimitExceededException; it is treated as the end of data, and the user sees
                    // how many certificates were read.
                    if ( e.getCause() instanceof LimitExceededException ) {
                        /* Wyjatek LimitExceededException zostal rzucony kiedy liczba wczytanych
                         * certyfikatow przekracza wartosc dopuszczalna ustalona na serwerze LDAP.
                         * Nie jest to zwykla sytuacja bledu.
                         */
                        log.debug("Serwer LDAP ograniczy\u0142 ilo\u015b\u0107 pobieranych certyfikat\u00f3w do " + certificates.size(), e);
                        
                        // poinformuj uzytkownika, ze liczba wyswietlanych certyfikatow zostala ograniczona
                        //  do maksymalnie dopuszczalnej wartosci ustalonej na serwerze
                        
                        JOptionPane.showMessageDialog(
                                this, 
                                String.format(this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.message"), 
                                        certificates.size()), 
                                this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.title"), 
                                JOptionPane.INFORMATION_MESSAGE);
                        
                        isEof = true; // mamy wszystkie dane
                    } else {
                        // Any other I/O error leaves the loop and reaches the IOException catch
                        // below, which reports it and discards the partial result.
                        throw e; // wszystko inne pozostaw do przechwycenia
                    }
                }
                catch (CertificateException e) {
                    // A certificate that does not parse is logged and skipped; the loop goes on
                    // reading the next one.
                    log.error("B\u0142\u0105d podczas parsowania certyfikatu: " + e.toString(), e);
                }
            }
            
            // The whole previous result is replaced, so a search that finds nothing empties the
            // LDAP table.
            this.ldapCertificateModel.setCertificates(certificates);
            // Highlights the first row when nothing is selected, so Show and Add become usable
            // straight after the search.
            if ( this.ldapCertificateTable.getSelectedRow() == -1 &&
                    this.ldapCertificateTable.getRowCount() > 0 ) {
                this.ldapCertificateTable.setRowSelectionInterval(0, 0);
            }
            
            // Reaching exactly the local limit is taken to mean more may exist. Example: 50
            // certificates returned means the message appears; 49 means it does not.
            if ( certificates.size() == this.certificateLimit ) {
                // poinformuj uzytkownika, ze liczba wyswietlanych certyfikatow zostala ograniczona
                //  do maksymalnie dopuszczalnej wartosci ustalonej w konfiguracji
                JOptionPane.showMessageDialog(
                        this, 
                        String.format(this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.message"), 
                                this.certificateLimit), 
                        this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.title"), 
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (MalformedURLException e) {
            // An unknown ldap protocol handler or a bad host/port lands here; the return still
            // runs the finally block.
            log.error("Niepoprawny adres serwera LDAP", e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.malformedURLException.message"), 
                    e);
            return;
        } catch (IOException e) {
            // Covers getInputStream failures and errors rethrown from the read loop; the LDAP
            // model keeps its earlier contents.
            log.error("B\u0142\u0105d I/O podczas pobierania odpowiedzi serwera LDAP: " + e.toString(), e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.ioError.message"), 
                    e);
            return;
        } catch (Throwable e) {
            log.error("Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania listy certyfikat\u00f3w", e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.globalError.message"), 
                    e);
            return;
        } finally {
            // closeQuietly accepts null, which covers failures before the stream was opened.
            IOUtils.closeQuietly(is); // zamknij jesli uchwyt jest otwarty
            if ( conn != null ) {
                // Disconnects only if openConnection got far enough to assign conn.
                conn.disconnect();
            }
            // A null cursor makes the panel inherit its parent's cursor again.
            this.setCursor(null);

            this.updateButtons(); // update wybor w tabelce
        }
    }
    
    private void onFindFieldAction(final ActionEvent evt) {
        // doClick on a disabled Find button fires nothing, so Enter in the field searches only
        // when a server is configured.
        this.findButton.doClick();
    }
    
    /**
     * Zastosuj filtrowanie widocznych certyfikatow na wygasle.
     * 
     * @param evt
     */
    private void applyExpiredFilter(final ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            // The box reads "hide", so the models receive the negation: checked means showExpired
            // is false.
            ldapCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
            systemCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
            fileCertificateModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas filtrowania listy certyfikat\u00f3w", e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBoxActionPerformed.error.message"), 
                    e);  
            // Even on failure the finally block restores the cursor and recomputes the buttons,
            // since filtering may have changed the row counts.
            return;
        } finally {
            this.setCursor(null);
            this.updateButtons(); // aktualizacja stanu przyciskow
        }
    }
    
    /**
     * Zastosuj filtrowanie widocznych certyfikatow na kwalifikowane.
     * 
     * @param evt
     */
    private void applyQualifiedFilter(final ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            // Unlike the expired filter, the check box value is passed through unchanged: checked
            // means show only qualified.
            ldapCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
            systemCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
            fileCertificateModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
            
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas filtrowania listy certyfikat\u00f3w", e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBoxActionPerformed.error.message"), 
                    e);  
            return;
        } finally {
            this.setCursor(null);
            this.updateButtons(); // aktualizacja stanu przyciskow
        }
    }
    
    /**
     * Ma na celu otwarcie dialogowego okna ze wskazanym certyfikatem. 
     */
    private void showSelectedCertificate(final ActionEvent evt) {
        try {
            java.security.cert.X509Certificate cert = null;

            // Show is enabled only with a tab present, so selComp is non-null when this runs from
            // the button.
            final Component selComp = this.certificateTabbedPane.getSelectedComponent();
            
            // Each branch reads the highlighted row of the active tab's table and returns silently
            // if none is highlighted.
            if ( selComp.equals(ldapCertificatesPanel) ) {
                final int row = this.ldapCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                // getCertificateAt takes the same row index the table reports, since these tables
                // have no sorter.
                cert = this.ldapCertificateModel.getCertificateAt(row);
            } else if ( selComp.equals(systemCertificatePanel) ) {
                final int row = this.systemCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                cert = this.systemCertificateModel.getCertificateAt(row);
            } else if ( selComp.equals(fileCertificatePanel) ) {
                final int row = this.fileCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                cert = this.fileCertificateModel.getCertificateAt(row);
            } else {
                // AssertionError is an Error, not an Exception, so the catch below does not handle
                // it.
                throw new AssertionError();
            }
            
            // setModal before setVisible makes setVisible block until the dialog closes.
            final CertificateDialog dialog = new CertificateDialog(cert);
            dialog.setLocationRelativeTo(MultiCertificateSelectionPanel.this);
            dialog.setModal(true);
            dialog.setVisible(true);
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas wy\u015bwietlania wybranego certyfikatu", e);
            FaultUtils.showFault(
                    this, 
                    this.bundle.getString("MultiCertificateSelectionPanel.showButtonActionPerformed.error.message"),
                    e);
        }
    }

    /**
     * Highlights the first row on focus when nothing is selected, so Show and Add are enabled as
     * soon as the table is entered.
     */
    private void onLdapTableFocusGained(final FocusEvent evt) {
        if ( this.ldapCertificateTable.getSelectedRow() == -1
                && this.ldapCertificateTable.getRowCount() > 0) {
            this.ldapCertificateTable.setRowSelectionInterval(0, 0);
        }
        updateButtons();
    }

    /**
     * Focus changes are followed by a button refresh, since the selection may have changed
     * meanwhile.
     */
    private void onLdapTableFocusLost(FocusEvent e) {
        updateButtons();
    }

    private void onLdapTableKeyPressed(final KeyEvent evt) {
        // Tab is handed to the shared SwingUtilities.transferFocusAndConsume helper instead of
        // JTable's own Tab binding.
        if ( evt.getKeyCode() == KeyEvent.VK_TAB ) {
            SwingUtilities.transferFocusAndConsume(evt);
        } else if ( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
            // dodanie certyfikatu do wybranych na enter
            addButton.doClick();
            // Consuming Enter keeps JTable's default Enter binding, which moves the selection down
            // a row, from running after Add.
            evt.consume();
        }
    }

    /**
     * Keyboard navigation changes the selection, so every typed key refreshes the buttons.
     */
    private void onLdapTableKeyTyped(KeyEvent e) {
        updateButtons();
    }

    private void onLdapTableMouseClicked(final MouseEvent evt) {
        // A second click of the left button adds the entry through doClick, so a disabled Add
        // button makes it do nothing.
        if ( evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2 ) {
            addButton.doClick();
        } else {
            updateButtons();
        }
    }

    /**
     * Zapamietuje wybrane certyfikaty i powiadamia nasluchujacych przycisku "Wybierz".
     */
    private void approveSelection(final ActionEvent evt) {
        if ( this.selectedCertsModel.getVisibleCertificates().size() == -1) {
            throw new RuntimeException("No certificate selected in table!");
        }
        // Stores the selected model's visible entries, which is every added entry given that
        // model's settings; listeners read it through getSelectedCertificates.
        selectedCertificates = this.selectedCertsModel.getVisibleCertificates();
        
        // getListeners returns an array copy, so a listener that removes itself during the loop
        // does not disturb the iteration.
        final ActionListener l[] = this.approveListeners.getListeners(ActionListener.class);
        for (int i = 0; i < l.length; i++) {
            // Each listener gets the original event, whose source is the approve button.
            l[i].actionPerformed(evt);
        }
    }

    /**
     * Metoda kopiuje zaznaczony w tabeli certyfikat z magazynu 
     *  i zapisuje go do listy wybranych certyfikatow.
     */
    private void addSelectedCertificate(final ActionEvent evt) {
        // The early returns below still pass through finally, which restores the cursor and
        // refreshes the buttons.
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            // Add is enabled only with a tab present, so selectedComponent is non-null when
            // triggered through the button.
            final Component selectedComponent = certificateTabbedPane.getSelectedComponent();

            if ( selectedComponent.equals(ldapCertificatesPanel) ) {
                final int row = this.ldapCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                final CertificateEntry certEntry = this.ldapCertificateModel.getCertificateEntryAt(row);
                // A null entry for a valid row ends the action without changing the selected list.
                if ( certEntry == null ) {
                    return;
                }

                // Duplicates are skipped by the model's contains check, so clicking Add twice on
                // the same row adds it once.
                if ( false == selectedCertsModel.contains(certEntry) ) {
                    selectedCertsModel.addCertificate(certEntry);
                }
            } else if ( selectedComponent.equals(systemCertificatePanel) ) {
                final int row = this.systemCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                final CertificateEntry certEntry = this.systemCertificateModel.getCertificateEntryAt(row);
                if ( certEntry == null ) {
                    return;
                }

                if ( false == selectedCertsModel.contains(certEntry) ) {
                    selectedCertsModel.addCertificate(certEntry);
                }
            } else if ( selectedComponent.equals(fileCertificatePanel) ) {
                final int row = this.fileCertificateTable.getSelectedRow();
                if ( row == -1 ) {
                    return;
                }
                
                final CertificateEntry certEntry = this.fileCertificateModel.getCertificateEntryAt(row);
                if ( certEntry == null ) {
                    return;
                }

                if ( false == selectedCertsModel.contains(certEntry) ) {
                    selectedCertsModel.addCertificate(certEntry);
                }
            } else {
                // Same as in showSelectedCertificate: an unknown tab raises an Error, which the
                // finally block does not catch.
                throw new AssertionError();
            }
        } finally {
            this.setCursor(null);

            this.updateButtons(); // update wybor w tabelce
        }
    }

    /**
     * Ma na celu usuniecie wybranego certyfikatu z listy wybranych certyfikatow.
     */
    private void removeSelectedCertificate(final ActionEvent evt) {
        // Remove is enabled whenever the list has rows, so the no-selection case is handled by the
        // early return.
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            final int row = this.selectedCertsTable.getSelectedRow();
            if ( row == -1 ) {
                return;
            }
            
            final CertificateEntry certEntry = this.selectedCertsModel.getCertificateEntryAt(row);
            if ( certEntry == null ) {
                return;
            }
            
            // Removes by entry, not by row index, letting the model find the entry itself.
            this.selectedCertsModel.removeCertificate(certEntry);
            
            // Keeps the highlight near the removed row. Example: three rows, remove row 2, so two
            // remain and row 1 is selected; remove row 0 and row 0 is selected again; remove the
            // only row and the result is -1, leaving no selection.
            final int newTopRow = Math.min(row, this.selectedCertsModel.getRowCount() - 1);
            if ( newTopRow == -1 ) {
                return;
            }
            // Re-selecting lets repeated Delete presses remove entries one after another.
            this.selectedCertsTable.setRowSelectionInterval(newTopRow, newTopRow);
        } finally {
            this.setCursor(null);

            this.updateButtons(); // update wybor w tabelce
        }
    }

    /**
     * Same first-row auto-selection on focus as the source tables, for quick removal by keyboard.
     */
    private void onSelectedTableFocusGained(final FocusEvent evt) {
        if ( this.selectedCertsTable.getSelectedRow() == -1
                && this.selectedCertsTable.getRowCount() > 0) {
            this.selectedCertsTable.setRowSelectionInterval(0, 0);
        }
        updateButtons();
    }

    private void onSelectedTableFocusLost(FocusEvent e) {
        updateButtons();
    }

    /**
     * Delete triggers Remove through doClick, so it does nothing while Remove is disabled.
     */
    private void onSelectedTableKeyPressed(KeyEvent evt) {
        if ( evt.getKeyCode() == KeyEvent.VK_TAB ) {
            SwingUtilities.transferFocusAndConsume(evt);
        }
        else if ( evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // usuniecie certyfikatu z wybranych na delete
            this.removeButton.doClick();
        }
    }

    /**
     * Any typed key may move the selection, so the buttons are recomputed.
     */
    private void onSelectedTableKeyTyped(KeyEvent e) {
        updateButtons();
    }

    /**
     * Clicks only refresh the buttons; unlike the source tables, double-click has no action here.
     */
    private void onSelectedTableMouseClicked(MouseEvent e) {
        updateButtons();
    }

    /**
     * Dokonuje zaladowania listy certyfikatow z Windows Cert Store.
     */
    private void refreshSystemCertificates(final ActionEvent evt) {
        try {
            this.setCursor(PREDEFINIED_WAIT_CURSOR);
            
            // Reloading the keystore on every refresh picks up certificates that appeared since
            // the last click.
            this.keyStore.engineLoad(null, null);

            // Raw Collection as returned by the keystore; it goes straight into the model.
            final Collection certificates = keyStore.getCertificates();
            
            // Clears before adding so a refresh replaces the list instead of appending duplicates.
            this.systemCertificateModel.removeAllCertificates();
            this.systemCertificateModel.addCertificates(certificates);
            
            // The first row is highlighted only when nothing is selected, which keeps an existing
            // selection in place.
            if ( systemCertificateTable.getSelectedRow() == -1 &&
                    systemCertificateTable.getRowCount() > 0 ) {
                systemCertificateTable.setRowSelectionInterval(0, 0);
            }
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas pobierania listy certyfikat\u00f3w z Magazynu Windows", e);
            FaultUtils.showFault(
                    this, 
                    "Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania listy certyfikat\u00f3w z Magazynu Windows",
                    e);
            // On failure the model may already be cleared; finally still restores the cursor and
            // refreshes the buttons.
            return;
        } finally {
            this.setCursor(null);

            this.updateButtons(); // update wybor w tabelce
        }
    }

    private void onSystemTableFocusGained(FocusEvent evt) {
        if ( this.systemCertificateTable.getSelectedRow() == -1
                && this.systemCertificateTable.getRowCount() > 0) {
            this.systemCertificateTable.setRowSelectionInterval(0, 0);
        }
        updateButtons();
    }

    private void onSystemTableFocusLost(FocusEvent e) {
        updateButtons();
    }

    private void onSystemTableKeyPressed(final KeyEvent evt) {
        if ( evt.getKeyCode() == KeyEvent.VK_TAB ) {
            SwingUtilities.transferFocusAndConsume(evt);
        } else if ( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
            // dodanie certyfikatu do wybranych na enter
            this.addButton.doClick();
            evt.consume();
        }
    }

    private void onSystemTableKeyTyped(KeyEvent e) {
        updateButtons();
    }

    private void onSystemTableMouseClicked(final MouseEvent evt) {
        if ( evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2 ) {
            this.addButton.doClick();
        } else {
            this.updateButtons();
        }
    }

    /**
     * Metoda wybiera certyfikaty z dysku.
     */
    private void addCertificatesFromFile(final ActionEvent evt) {

        // A new chooser per click, so it opens in the default directory each time.
        final JFileChooser chooser = new JFileChooser();

        final javax.swing.filechooser.FileFilter filter = new FileFilter() {
            public boolean accept(final File file) {
                // Directories pass so the user can browse; files pass on a .cer or .crt suffix in
                // any letter case, e.g. "KEY.CER".
                return file != null && (file.isDirectory() 
                        || (file.isFile() 
                                && (file.getName().toLowerCase().endsWith(".cer")
                                    || file.getName().toLowerCase().endsWith(".crt"))));
            }
            public String getDescription() {
                return MultiCertificateSelectionPanel.this.bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.certificateFilter.name");
            }
        };
        
        chooser.setFileFilter(filter);
        // Without the accept-all filter the dialog offers only the certificate filter.
        chooser.setAcceptAllFileFilterUsed(false);
        // getSelectedFiles below works because multi-selection is on; each chosen file is read on
        // its own.
        chooser.setMultiSelectionEnabled(true);
        
        // Blocks until the dialog closes; cancelling skips the loop but still refreshes the
        // buttons at the end.
        final int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            final File[] selectedFiles = chooser.getSelectedFiles();
            
            // Files are handled one by one, so one bad file does not stop the rest.
            for( File file : selectedFiles ) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(file);
                    
                    // A null result means the file gave no certificate; that file is skipped
                    // without an error dialog.
                    final X509Certificate cert = CertificateUtils.openCertificate(is);
                    if ( cert == null ) {
                        continue;
                    }
                    
                    final CertificateEntry certEntry = new CertificateEntry(cert, null);
                    
                    // Prevents duplicates when the same certificate is loaded twice, even from
                    // different files.
                    if ( false == fileCertificateModel.contains(certEntry) ) {
                        fileCertificateModel.addCertificate(certEntry);

                        // The first row is highlighted only the first time, so later additions
                        // keep the user's selection.
                        if ( fileCertificateTable.getSelectedRow() == -1 &&
                                fileCertificateTable.getRowCount() > 0 ) {
                            fileCertificateTable.setRowSelectionInterval(0, 0);
                        }
                    }
                } catch (Exception e) {
                    // Each failing file gets its own log entry and error dialog, then the loop
                    // moves on.
                    log.error("B\u0142\u0105d podczas dodawania certyfikatu z pliku: " + file, e);
                    FaultUtils.showFault(
                            this, 
                            "B\u0142\u0105d podczas wczytywania certyfikatu z pliku: " + file,
                            e);  
                    continue;
                } finally {
                    // Closes the stream for every file, including skipped and failed ones; a null
                    // stream is ignored.
                    IOUtils.closeQuietly(is); // zamknij jesli uchwyt jest otwarty
                }
            }
        }
        
        // Runs whether or not any file was added, since the file table's row count may have
        // changed.
        this.updateButtons(); // aktualizacja stanu przyciskow
    }

    /* ----------------------------------------------------------------------------------------- */
    /*   Metody nasluchu tabeli certyfikatow wczytanych z plikow                                 */
    /* ----------------------------------------------------------------------------------------- */

    private void onFileTableFocusGained(final FocusEvent e) {
        // Same first-row auto-selection on focus as the other source tables.
        if ( this.fileCertificateTable.getSelectedRow() == -1
                && this.fileCertificateTable.getRowCount() > 0) {
            this.fileCertificateTable.setRowSelectionInterval(0, 0);
        }
        updateButtons();
    }

    /**
     * Recomputes the buttons after focus leaves, as for the other tables.
     */
    private void onFileTableFocusLost(final FocusEvent e) {
        updateButtons();
    }

    private void onFileTableKeyPressed(final KeyEvent evt) {
        if ( evt.getKeyCode() == KeyEvent.VK_TAB ) {
            // Tab goes through the same helper as the other tables; Enter clicks Add. Unlike the
            // LDAP and system handlers, Enter is not consumed here.
            SwingUtilities.transferFocusAndConsume(evt);
        } else if ( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
            // dodanie certyfikatu do wybranych na enter
            this.addButton.doClick();
        }
    }

    /**
     * Typed keys may move the selection, so the buttons are recomputed.
     */
    private void onFileTableKeyTyped(final KeyEvent e) {
        updateButtons();
    }

    private void onFileTableMouseClicked(final MouseEvent evt) {
        // Double-click with the left button adds the highlighted entry through the Add button.
        if ( evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() >= 2 ) {
            this.addButton.doClick();
        } else {
            this.updateButtons();
        }
    }
    
    /* ----------------------------------------------------------------------------------------- */
    /*   Metody dla konfiguracji LDAP                                                            */
    /* ----------------------------------------------------------------------------------------- */
    
    /**
     * Definicja konfiguracji dla jednego serwera LDAP.
     */
    public static class LDAPConfiguration {
       
        /**
         * Display name; when blank, toString falls back to the host name.
         */
        private String visibleName;    // wyswietlana nazwa konfiguracji
        /**
         * Validated in setHostName, so it is never blank after construction.
         */
        private String hostName;       // hostname serwera (musi byc podane)
        /**
         * Checked against 0 to 65535 in setPort; used as the port of the ldap URL.
         */
        private int port;              // numer portu na serwerze (0 - 65535)
        /**
         * Passed as the dn request property only when non-null.
         */
        private String baseDN;         // baseDN przeszukiwanego poddrzewa
        
        /**
         * Routes through the setters, so a blank host or an out-of-range port makes the
         * constructor throw IllegalArgumentException.
         */
        public LDAPConfiguration(final String visibleName, final String hostName, final int port, final String baseDN) {
            setVisibleName(visibleName);
            setHostName(hostName);
            setPort(port);
            setBaseDN(baseDN);
        }

        public String getVisibleName() {
            return visibleName;
        }

        public void setVisibleName(String visibleName) {
            this.visibleName = visibleName;
        }

        public String getHostname() {
            return hostName;
        }

        /**
         * @param address nazwa serwera LDAP
         * @throws IllegalArgumentException kiedy parametr jest pusty lub null
         */
        public void setHostName(String address) {
            // isBlank rejects null, empty and whitespace-only host names alike.
            if ( StringUtils.isBlank(address) ) {
                throw new IllegalArgumentException("Hostname nie mo\u017ce by\u0107 pusty ani null");
            }
            this.hostName = address;
        }

        /**
         * @return the port
         */
        public int getPort() {
            return port;
        }

        /** 
         * @param port the port to set
         */
        public void setPort(int port) {
            // Port 0 and 65535 are both accepted; -1 or 65536 throw.
            if ( port < 0 || port > 65535 ) {
                throw new IllegalArgumentException("Numer portu nie mo\u017ce by\u0107 mniejszy od 0 ani wi\u0119kszy od 65535");
            }
            this.port = port;
        }

        public String getBaseDN() {
            return baseDN;
        }

        /**
         * No validation: null means no base DN is sent with the search.
         */
        public void setBaseDN(String caDN) {
            this.baseDN = caDN;
        }

        @Override
        public String toString() {
            // The combo box shows this text. Example: a blank visible name with host
            // "ldap.example" displays "ldap.example".
            String ret = getVisibleName();
            if ( StringUtils.isBlank(ret) ) {
                ret = getHostname();
            }
            return ret;
        }
    }
}
