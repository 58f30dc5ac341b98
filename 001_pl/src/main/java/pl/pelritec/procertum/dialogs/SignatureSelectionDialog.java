/*
 * A dialog that shows the signatures in a signed file or stream and lets the user pick one or more
 * of them. SignatureSelectionPanel does the loading, display and selection tracking, and this
 * dialog adds Select and Cancel buttons around it. The panel sends a selection event on every
 * change, and the dialog uses it to enable Select only while at least one signature is marked. The
 * result field stays null until Select is pressed, when it takes a copy of the panel's selection
 * and disposes the window. Callers read getSelectedSignatures() after a modal setVisible(true)
 * returns.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * Okno dialogowe pozwalające wybrać jeden lub wiele podpisów znajdujących się w
 * pliku podpisanym.
 * 
 * @see #getSelectedSignatures()
 */
public class SignatureSelectionDialog extends JDialog {

    private static final long serialVersionUID = -5309070847058091959L;

    /**
     * Stays null after Cancel, Escape or closing the window, and is set only by onSelect. Null
     * therefore means "not confirmed", while an empty list never reaches this field through the
     * Select button.
     */
    private List<SignatureInfo>   selectedSignatures;

    private javax.swing.JButton   cancelButton;
    private javax.swing.JButton   selectButton;
    private javax.swing.JPanel    buttonPanel;

    /**
     * Owns the signature data and the selection state; the dialog only reads its selection or
     * forwards settings to it.
     */
    private SignatureSelectionPanel signaturePanel;

    public SignatureSelectionDialog() {

        initComponents();

        // This constructor loads no signatures, so Select starts disabled and can only be turned
        // on by a later selection event from the panel.
        selectButton.setEnabled(false);

        // Escape disposes the dialog without going through onSelect, so the result stays null, as
        // it does after Cancel.
        SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);

        pack();
    }

    /**
     * @param parent
     * @param signatureFile
     * @param modal
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PKIException
     */
    public SignatureSelectionDialog(Frame parent, File signatureFile,
            boolean modal) throws FileNotFoundException, IOException,
            PKIException {
        // Delegates with multiple selection turned off, so only one signature can be marked.
        this(parent, signatureFile, modal, false);
    }

    /**
     * @param parent
     * @param signatureFile
     * @param modal
     * @param multipleSelectionAllowed
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PKIException
     */
    public SignatureSelectionDialog(Frame parent, File signatureFile,
            boolean modal, boolean multipleSelectionAllowed)
            throws FileNotFoundException, IOException, PKIException {
        super(parent, modal);

        initComponents();

        // The selection mode is set on the panel before the file is loaded, so the tree already
        // has the right mode when it receives the signatures.
        signaturePanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
        signaturePanel.setSignatureFile(signatureFile);

        // The selection listener was registered in initComponents before loading, so this check
        // only sets the starting state: Select is disabled if loading left nothing marked.
        if (signaturePanel.getSelectedSignatures().size() == 0) {
            selectButton.setEnabled(false);
        }

        SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);

        pack();
    }

    public SignatureSelectionDialog(Frame parent, InputStream signatureStream,
            String signatureFileName, boolean modal,
            boolean multipleSelectionAllowed) throws FileNotFoundException,
            IOException, PKIException {
        super(parent, modal);

        initComponents();

        signaturePanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
        // The panel copies the whole stream into memory, so the caller still owns the stream and
        // must close it.
        signaturePanel.setSignatureStream(signatureStream, signatureFileName);

        if (signaturePanel.getSelectedSignatures().size() == 0) {
            selectButton.setEnabled(false);
        }

        SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);

        // Packed again after loading because the file name row and the field contents may change
        // the preferred size.
        pack();
    }

    /**
     * Metoda do pobierania zaznaczonych podpisów przez użytkownika.
     * 
     * @return Lista zaznaczonych przez użytkownika podpisów lub null, gdy
     *         użytkownik nie zatwierdził wyboru
     */
    public List<SignatureInfo> getSelectedSignatures() {
        // Returns the list captured when Select was pressed, or null if the user never confirmed.
        return selectedSignatures;
    }

    /**
     * Wylacz przycisk "zaznacz wszystkie"
     * 
     */
    public void disableSelectAllCheckbox() {
        signaturePanel.disableSelectAllCheckbox();
    }

    /**
     * Builds the content pane as a two-row grid. The signature panel sits in row 0 and has weight
     * in both directions, so it takes all extra space when the dialog is resized. The button row
     * in row 1 only stretches horizontally. Labels come from the Messages bundle, and getString
     * throws MissingResourceException if a key is missing.
     */
    private void initComponents()
    {
        // Przyciski Wybierz i Anuluj
        buttonPanel = new javax.swing.JPanel();
        selectButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        signaturePanel = new SignatureSelectionPanel();

        // Closing from the title bar also just disposes, leaving selectedSignatures null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(messages.getString("Wybierz podpis"));

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // RIGHT alignment keeps Select and Cancel at the right edge with a 5-pixel gap between
        // them.
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        selectButton.setText(messages.getString("Wybierz"));
        selectButton.addActionListener(new java.awt.event.ActionListener()
                                           {

                                               @Override
                                               public void actionPerformed(
                                                       java.awt.event.ActionEvent evt)
                                               {
                                                   onSelect(evt);
                                               }

                                           });
        buttonPanel.add(selectButton);

        cancelButton.setText(messages.getString("Anuluj"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
                                           {

                                               @Override
                                               public void actionPerformed(
                                                       java.awt.event.ActionEvent evt)
                                               {
                                                   onCancel(evt);
                                               }

                                           });
        buttonPanel.add(cancelButton);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        getContentPane().add(buttonPanel, gridBagConstraints);

        // Panel z podpisami oraz przyciskami
        signaturePanel.addSignatureSelectionListener(new SignatureSelectionListener()
                                               {
                                                   @Override
                                                   public void signatureSelectionActionPerformed(
                                                           SignatureSelectionEvent evt)
                                                   {
                                                       onSignatureSelectionChanged(evt);
                                                   }

                                               });
        // Fresh constraints, so the button row's gridy=1 does not carry over and the panel lands
        // in row 0.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        getContentPane().add(signaturePanel, gridBagConstraints);

        pack();
    }

    /**
     * The panel returns a copy, so later changes in the panel cannot alter the confirmed result.
     * The copy is taken before dispose so the result is ready by the time a modal setVisible(true)
     * returns to the caller.
     */
    private void onSelect(java.awt.event.ActionEvent evt)
    {
        // Pobierz kolekcję zaznaczonych podpisów
        selectedSignatures = signaturePanel.getSelectedSignatures();
        dispose();
    }

    private void onCancel(java.awt.event.ActionEvent evt)
    {
        dispose();
    }

    /**
     * The event carries a copy of the current selection. For example, choosing "select all" on a
     * file with three signatures gives size 3 and enables Select, and clearing the selection gives
     * size 0 and disables it again.
     */
    private void onSignatureSelectionChanged(SignatureSelectionEvent evt)
    {
        // teraz deaktywujemy/aktywujemy przycisk 'Wybierz' w zaleznosci od tego,
        // czy zaznaczono podpis
        if (evt.getSelectedSignaturesInfos().size() == 0) {
            selectButton.setEnabled(false);
        } else {
            selectButton.setEnabled(true);
        }
    }

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(String args[])
    {
        // Runs on the Swing event thread. The modal setVisible(true) below blocks inside this
        // runnable while a nested event loop keeps the dialog responsive.
        java.awt.EventQueue.invokeLater(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // rejestruj dostawce
                                                    // uslug kryptograficznych
                                                    Security.insertProviderAt(
                                                            new IAIK(), 2);
                                                    // insertProviderAt uses 1-based positions, so the
                                                    // two providers are placed right after the first
                                                    // installed provider, ahead of the rest.
                                                    Security.insertProviderAt(
                                                            new XSecProvider(),
                                                            3);

                                                    try {
                                                        SignatureSelectionDialog dialog =
                                                                new SignatureSelectionDialog(
                                                                        null,
                                                                        new File("./src/test/resources/pl/pelritec/procertum/dialogs/test/data/SignatureSelectionDialogTest/piec.podpisow.xades.wewn\u0119tzny.xades"),
                                                                        true,
                                                                        true);

                                                        dialog.setSignatureFileNameVisible(true);

                                                        // Closing from the title bar ends the JVM before the
                                                        // selection is printed, while the Cancel button
                                                        // disposes without this callback and so reaches the
                                                        // print branch.
                                                        dialog.addWindowListener(new java.awt.event.WindowAdapter()
                                                                                     {
                                                                                         @Override
                                                                                         public void windowClosing(
                                                                                                 java.awt.event.WindowEvent e)
                                                                                         {
                                                                                             System.exit(0);
                                                                                         }
                                                                                     });
                                                        dialog.setVisible(true);

                                                        List<SignatureInfo> signatureInfos =
                                                                dialog.getSelectedSignatures();
                                                        // A null result means the user left without pressing
                                                        // Select.
                                                        if (signatureInfos != null) {
                                                            for (SignatureInfo signatureInfo : signatureInfos) {
                                                                System.out.println("Selected signature: "
                                                                        + signatureInfo.getId());
                                                            }
                                                        } else {
                                                            System.out.println("U\u017cytkownik anulowa\u0142");
                                                        }

                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();

                                                    }
                                                }
                                            });
    }

    /**
     * Reports whether the file name row is shown; the panel decides this from the field's
     * visibility.
     */
    public boolean isSignatureFileNameVisible()
    {
        return signaturePanel.isSignatureFileNameVisible();
    }

    public void setSignatureFileNameVisible(boolean signatureFileNameVisible)
    {
        signaturePanel.setSignatureFileNameVisible(signatureFileNameVisible);
    }

    /**
     * Changes the tree's selection mode without reloading the signatures, so it can be called
     * after construction.
     */
    public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed)
    {
        signaturePanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
    }

    public boolean isMultipleSelectionAllowed()
    {
        return signaturePanel.isMultipleSelectionAllowed();
    }
}
