package pl.pelritec.procertum.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.util.SwingUtilities;

/**
 * Klasa MultiCertificateSelectionDialog<br/>
 */
public class MultiCertificateSelectionDialog extends JDialog implements ActionListener {

    private MultiCertificateSelectionPanel panel;

    /**
     * Wyświetla lub ukrywa panel z certyfikatami wybieranymi z katalogu systemowego (Windows KeyStore).
     *
     * @see MultiCertificateSelectionPanel#setSystemCertificateTabVisible(boolean)
     */
    public void setSystemCertificateTabVisible(boolean b) {
        panel.setSystemCertificateTabVisible(b);
    }

    /**
     * Wyświetla lub ukrywa checkbox "Certyfikaty kwalifikowane".
     *
     * @see MultiCertificateSelectionPanel#setShowOnlyQualifiedCheckBoxVisible(boolean)
     */
    public void setShowOnlyQualifiedCheckBoxVisible(boolean b) {
        panel.setShowOnlyQualifiedCheckBoxVisible(b);
    }

    /**
     * Wyświetla lub ukrywa panel z certyfikatami wybieranymi z katalogu LDAP.
     *
     * @see MultiCertificateSelectionPanel#setLDAPCertificateTabVisible(boolean)
     */
    public void setLDAPCertificateTabVisible(boolean b) {
        panel.setLDAPCertificateTabVisible(b);
    }

    /**
     * Ustawia listę katalogów LDAP
     *
     * @param configurations Kolekcja obiektów {@link LDAPConfiguration}
     * @see MultiCertificateSelectionPanel#setLDAPConfigurations(java.util.Collection)
     */
    public void setLDAPConfigurations(Collection<LDAPConfiguration> configurations) {
        panel.setLDAPConfigurations(configurations);
    }

    /**
     * Wyświetla lub ukrywa panel z certyfikatami wybieranymi z pliku.
     *
     * @see MultiCertificateSelectionPanel#setFileCertificateTabVisible(boolean)
     */
    public void setFileCertificateTabVisible(boolean b) {
        panel.setFileCertificateTabVisible(b);
    }

    /**
     * Usuwa konfigurację katalogu LDAP.
     * 
     * @param configuration konfiguracja katalogu do usunięcia
     * @see MultiCertificateSelectionPanel#removeLDAPConfiguration(pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration)
     */
    public void removeLDAPConfiguration(LDAPConfiguration configuration) {
        panel.removeLDAPConfiguration(configuration);
    }

    /**
     * Sprawdza czy zakładka z certyfikatami wybieranymi z katalogu systemowego
     * jest wyświetalna.
     * 
     * @return <code>true</code> Jeżeli zakładka jest widoczna, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isSystemCertificateTabVisible()
     */
    public boolean isSystemCertificateTabVisible() {
        return panel.isSystemCertificateTabVisible();
    }

    /**
     * Sprawdza czy checkbox "Pokazuj tylko certyfikaty kwalifikowane" jest wyświetalny.
     *
     * @return <code>true</code> Jeżeli checkbox jest widoczny, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isShowOnlyQualifiedCheckBoxVisible()
     */
    public boolean isShowOnlyQualifiedCheckBoxVisible() {
        return panel.isShowOnlyQualifiedCheckBoxVisible();
    }

    /**
     * Sprawdza czy zakładka z certyfikatami wybieranymi z katalogu LDAP jest wyświetalna.
     * 
     * @return <code>true</code> Jeżeli zakładka jest widoczna, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isLDAPCertificateTabVisible()
     */
    public boolean isLDAPCertificateTabVisible() {
        return panel.isLDAPCertificateTabVisible();
    }

    /**
     * Sprawdza czy zakładka z certyfikatami wybieranymi z dysku jest wyświetalna.
     * 
     * @return <code>true</code> Jeżeli zakładka jest widoczna, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isFileCertificateTabVisible()
     */
    public boolean isFileCertificateTabVisible() {
        return panel.isFileCertificateTabVisible();
    }

    /**
     * Dodaje nową konfigurację katalogu LDAP.
     * 
     * @param configuration konfiguracja do dodania
     * @see MultiCertificateSelectionPanel#addLDAPConfiguration(pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration)
     */
    public void addLDAPConfiguration(LDAPConfiguration configuration) {
        panel.addLDAPConfiguration(configuration);
    }

    /**
     * Zwraca kolekcję certyfikatów wybranych przez użytkownika.
     * 
     * @see MultiCertificateSelectionPanel#getSelectedCertificates()
     */
    public Collection<CertificateEntry> getSelectedCertificates() {
        return panel.getSelectedCertificates();
    }

    /**
     * Włącza/wyłącza filtrowanie certyfikatów według przeznaczenia - certyfikaty do
     * weryfikacji podpisu cyfrowego.
     * 
     * @see MultiCertificateSelectionPanel#setFilterCertificatesBySignPurpose(boolean)
     */
    public void setFilterCertificatesBySignPurpose(boolean b) {
        panel.setFilterCertificatesBySignPurpose(b);
    }

    /**
     * Sprawdza czy filtrowanie certyfikatów według przeznaczenia - certyfikat do weryfikacji podpisu cyfrowego - jest włączone.
     * 
     * @return <code>true</code> Jeżeli filtrowanie jest włączone, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isFilterCertificatesBySignPurpose()
     * @see MultiCertificateSelectionPanel#setFilterCertificatesBySignPurpose(boolean)
     */
    public boolean isFilterCertificatesBySignPurpose() {
        return panel.isFilterCertificatesBySignPurpose();
    }

    /**
     * Włącza/wyłącza filtrowanie certyfikatów według przeznaczenia - certyfikaty do szyfrowania danych.
     * 
     * @see MultiCertificateSelectionPanel#setFilterCertificatesByEncryptPurpose(boolean)
     */
    public void setFilterCertificatesByEncryptPurpose(boolean b) {
        panel.setFilterCertificatesByEncryptPurpose(b);
    }

    /**
     * Sprawdza czy filtrowanie certyfikatów według przeznaczenia - certyfikaty do szyfrowania danych - jest włączone.
     * 
     * @return <code>true</code> Jeżeli filtrowanie jest włączone, <code>false</code> w p.p.
     * @see MultiCertificateSelectionPanel#isFilterCertificatesByEncryptPurpose()
     * @see MultiCertificateSelectionPanel#setFilterCertificatesByEncryptPurpose(boolean) 
     */
    public boolean isFilterCertificatesByEncryptPurpose() {
        return panel.isFilterCertificatesByEncryptPurpose();
    }

    /** Creates new form MultiCertificateSelectionDialog */
    public MultiCertificateSelectionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // The dialog listens to both panel buttons, so the panel must exist before this point,
        // which initComponents ensures.
        panel.addApproveButtonActionListener(this);
        panel.addCancelButtonActionListener(this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        panel = new MultiCertificateSelectionPanel();

        // Closing disposes the dialog; callers then read getSelectedCertificates from the panel,
        // which keeps its state.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("MultiCertificateSelectionDialog.title"));
        setName("Form"); // NOI18N

        panel.setName("lDAPCertificateSelectionPanel1"); // NOI18N
        getContentPane().add(panel, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() { 
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    MultiCertificateSelectionDialog dialog = new MultiCertificateSelectionDialog((JFrame) null, true);
                    dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                        public void windowClosing(java.awt.event.WindowEvent e) {
                            System.exit(0);
                        }
                    });

                    dialog.addLDAPConfiguration(new LDAPConfiguration("Testowy katalog", "192.168.165.206", 389, "dc=iam,dc=bot,dc=pl"));
                    dialog.addLDAPConfiguration(new LDAPConfiguration("QKatalog", "ldap.directory.example", 389, null));
                    dialog.addLDAPConfiguration(new LDAPConfiguration("QPWPW", "193.178.164.4", 389, "c=pl"));
                    dialog.addLDAPConfiguration(new LDAPConfiguration("PWPW", "193.178.164.16", 389, "c=pl"));
                    dialog.addLDAPConfiguration(new LDAPConfiguration(null, "203.0.113.10", 389, null));
                    dialog.addLDAPConfiguration(new LDAPConfiguration(null, "192.168.128.14", 389, "O=EXAMPLE"));
                    dialog.setLocationRelativeTo(null);

                    dialog.setShowOnlyQualifiedCheckBoxVisible(false);

                    dialog.setFileCertificateTabVisible(true);

                    // The dialog is modal, so this call blocks until it closes, and the selection
                    // is read only after that.
                    dialog.setVisible(true);
                    
                    // The panel may return null, and that case is reported as empty.
                    if(null != dialog.getSelectedCertificates()) {
                        System.out.println("Wybrano: " + dialog.getSelectedCertificates().size());
                    } else {
                        System.out.println("Pusto...");
                    }
                    
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
   
    /**
     * Buttons are told apart by their component name; approve and cancel both just fire a
     * window-closing event, so any difference in outcome must come from the panel's own state.
     */
    public void actionPerformed(ActionEvent e) {
        
        if(e.getSource() instanceof JButton) {
            
            JButton jb = (JButton)e.getSource();
            
            if("APPROVE_BUTTON".equals(jb.getName())) {
                
                SwingUtilities.fireWindowClosingEvent(this);
                
                
            } else if("CANCEL_BUTTON".equals(jb.getName())) {
                
                SwingUtilities.fireWindowClosingEvent(this);
                
            }
        }
    }
    
}
