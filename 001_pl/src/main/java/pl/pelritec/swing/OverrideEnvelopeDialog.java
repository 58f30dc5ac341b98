/*
 * Builds and runs a modal dialog that asks whether an existing envelope file should be
 * overwritten, skipped, or the whole operation cancelled. Callers normally use the static show
 * methods: they build the dialog, set the file and the visibility of the apply-to-all checkbox,
 * and block in setVisible(true). Each action button stores an Overridable.Action in the action
 * field and hides the dialog, which ends the modal wait. The show method then reads the stored
 * action and disposes the dialog. The show button opens a viewer for the envelope without closing
 * this dialog or changing the stored action.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.EnvelopedDataDialog;
import pl.pelritec.swing.Overridable.Action;

/**
 * Okno dialogowe z zapytaniem o nadpisanie pliku koperty.
 * Należy utworzyc okno za pomocą metody przeciążonej statycznej 
 * {@link #show(Frame, File)} a nimstępnie odczytać wybraną akcję z domyślnej
 * {@link Overridable.Action} lub utworzyć instancję niniejszej klasy, ustawić
 * potrzebne ustawienia i sprawdzić uzykaną wartość akcji metodą 
 * {@link #getAction()}. Metody statyczne zwalniają zasoby i nie wymagają
 * wywołania metody {@link #dispose()}.
 */
public class OverrideEnvelopeDialog extends JDialog {

    private static final long serialVersionUID = -2328656754950622937L;
    /**
     * Instance copy of the bundle, used by setEnvelopeFile to fetch the format pattern for the
     * file-specific message.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private Logger log = LoggerFactory.getLogger(OverrideEnvelopeDialog.class); 
    
    /**
     * Default result: if no action button is ever pressed, getAction reports CANCEL.
     */
    private Action action = Action.CANCEL;
    /**
     * Must be set through setEnvelopeFile before the show button is pressed, because
     * showButtonActionPerformed reads its path outside the try block.
     */
    private File envelopeFile;
    private JCheckBox applyToAllCheckBox;
    private JButton cancelButton;
    private JLabel informationLabel1;
    private JLabel informationLabel2;
    private JPanel informationPanel;
    private JPanel optionPanel1;
    private JPanel optionPanel2;
    private JButton overrideButton;
    private JLabel overrideLabel;
    private JButton showButton;
    private JLabel showLabel;
    private JButton skipButton;

    /**
     * Builds all components immediately, so setters such as setEnvelopeFile and
     * setApplyToAllCheckBoxVisible can be called on a new instance before it is shown.
     */
    public OverrideEnvelopeDialog(final java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Metoda ta inicjuje wszystkie komponenty wraz z layoutem. 
     */
    @SuppressWarnings("unchecked")
//    GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        informationPanel = new JPanel();
        informationLabel1 = new JLabel();
        informationLabel2 = new JLabel();
        optionPanel1 = new JPanel();
        overrideButton = new JButton();
        overrideLabel = new JLabel();
        showLabel = new JLabel();
        showButton = new JButton();
        optionPanel2 = new JPanel();
        cancelButton = new JButton();
        applyToAllCheckBox = new JCheckBox();
        skipButton = new JButton();

        // The window close control does nothing, so the dialog can only be dismissed through one
        // of the action buttons. Each of those buttons records an action.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
        setTitle(bundle.getString("OverrideEnvelopeDialog.title")); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new GridBagLayout());

        informationPanel.setLayout(new GridBagLayout());

        // OR-ing Font.BOLD into the current style keeps any existing style bits, such as italic,
        // and adds bold. The same pattern is used for the other labels and the checkbox.
        informationLabel1.setFont(informationLabel1.getFont().deriveFont(informationLabel1.getFont().getStyle() | Font.BOLD));
        informationLabel1.setText(bundle.getString("OverrideEnvelopeDialog.informationLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        informationPanel.add(informationLabel1, gridBagConstraints);

        informationLabel2.setFont(informationLabel2.getFont().deriveFont(informationLabel2.getFont().getStyle() | Font.BOLD));
        informationLabel2.setText(bundle.getString("OverrideEnvelopeDialog.informationLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        informationPanel.add(informationLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 20, 5, 10);
        // The content pane stacks three rows in one column: the information panel at gridy 0, the
        // override/show options at gridy 1 and the checkbox with skip/cancel at gridy 2.
        getContentPane().add(informationPanel, gridBagConstraints);

        optionPanel1.setLayout(new GridBagLayout());

        overrideButton.setText(bundle.getString("OverrideEnvelopeDialog.overrideButton.text")); // NOI18N
        // Equal minimum and preferred sizes keep all four buttons the same 110x23 size, whatever
        // length their translated text has.
        overrideButton.setMinimumSize(new Dimension(110, 23));
        overrideButton.setPreferredSize(new Dimension(110, 23));
        overrideButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                overrideButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Within optionPanel1, row 0 holds the show button and its label and row 1 holds the
        // override button and its label. Buttons sit in column 0 and labels in column 1.
        optionPanel1.add(overrideButton, gridBagConstraints);

        overrideLabel.setFont(overrideLabel.getFont().deriveFont(overrideLabel.getFont().getStyle() | Font.BOLD));
        overrideLabel.setLabelFor(overrideButton);
        overrideLabel.setText(bundle.getString("OverrideEnvelopeDialog.overrideLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        optionPanel1.add(overrideLabel, gridBagConstraints);

        showLabel.setFont(showLabel.getFont().deriveFont(showLabel.getFont().getStyle() | Font.BOLD));
        showLabel.setLabelFor(showButton);
        showLabel.setText(bundle.getString("OverrideEnvelopeDialog.showLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 0);
        optionPanel1.add(showLabel, gridBagConstraints);

        showButton.setText(bundle.getString("OverrideEnvelopeDialog.showButton.text")); // NOI18N
        showButton.setMinimumSize(new Dimension(110, 23));
        showButton.setPreferredSize(new Dimension(110, 23));
        showButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                showButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        optionPanel1.add(showButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        getContentPane().add(optionPanel1, gridBagConstraints);

        optionPanel2.setLayout(new GridBagLayout());

        cancelButton.setText(bundle.getString("OverrideEnvelopeDialog.cancelButton.text")); // NOI18N
        cancelButton.setMinimumSize(new Dimension(110, 23));
        cancelButton.setPreferredSize(new Dimension(110, 23));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        // Cancel sits in column 1 anchored WEST, while skip sits in column 0 anchored EAST. With
        // equal weights the two buttons meet near the middle of the row, below the checkbox that
        // spans row 0.
        optionPanel2.add(cancelButton, gridBagConstraints);

        applyToAllCheckBox.setFont(applyToAllCheckBox.getFont().deriveFont(applyToAllCheckBox.getFont().getStyle() | Font.BOLD));
        applyToAllCheckBox.setText(bundle.getString("OverrideEnvelopeDialog.applyToAllCheckBox.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        optionPanel2.add(applyToAllCheckBox, gridBagConstraints);

        skipButton.setText(bundle.getString("OverrideEnvelopeDialog.skipButton.text")); // NOI18N
        skipButton.setMinimumSize(new Dimension(110, 23));
        skipButton.setPreferredSize(new Dimension(110, 23));
        skipButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                skipButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 5);
        optionPanel2.add(skipButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(optionPanel2, gridBagConstraints);

        // Sizes the dialog to the generated texts. show packs again after the file name and
        // checkbox visibility are applied.
        pack();
    }
    // </editor-fold>
//    GEN-END:initComponents

    private void overrideButtonActionPerformed(ActionEvent evt) {
        // The checkbox starts unselected and this class never selects it in code. When it is
        // hidden, this handler therefore always yields OVERRIDE_ONCE.
        if (applyToAllCheckBox.isSelected()) {
            hideAndSetAction(Overridable.Action.OVERRIDE_ALL);
        } else {
            hideAndSetAction(Overridable.Action.OVERRIDE_ONCE);
        }

    }

    private void showButtonActionPerformed(ActionEvent evt) {
        // Throws NullPointerException here, before the try block, if no envelope file has been
        // set.
        log.debug("Pokazywanie koperty z pliku: " + envelopeFile.getPath());
        
        try {
            // Opens the envelope viewer positioned over this dialog. This dialog stays visible and
            // its stored action is unchanged, so the user still has to choose an action
            // afterwards.
            EnvelopedDataDialog edd = new EnvelopedDataDialog(this, true, envelopeFile);
            edd.setLocationRelativeTo(this);
            edd.setVisible(true);
            
        } catch (Throwable ex) {
            // Any failure while building or showing the viewer, including Errors, is only logged.
            // The user gets no message and this dialog stays open.
            log.error("Błąd podczas wyświetlania zawartości koperty: " + envelopeFile.getAbsolutePath(), ex);
        }

    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Cancel ignores the checkbox and always records CANCEL.
        hideAndSetAction(Overridable.Action.CANCEL);

    }

    private void skipButtonActionPerformed(ActionEvent evt) {
        // Same pattern as override: the checkbox picks SKIP_ALL over SKIP_ONCE.
        if (applyToAllCheckBox.isSelected()) {
            hideAndSetAction(Overridable.Action.SKIP_ALL);
        } else {
            hideAndSetAction(Overridable.Action.SKIP_ONCE);
        }

    }

    /**
     * Uruchamia okno.
     * @param args argumenty uruchomienia
     */
    public static void main(String args[]) {
        // Runs the demo on the event dispatch thread, where Swing components are meant to be
        // created and shown.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // With a null parent, setLocationRelativeTo centres the dialog on the screen. The
                // chosen action is printed once the dialog closes.
                System.out.println(show(null, new File("c:\\3.txt")));
            }
        });
    }

    /**
     * Ustawia akcję a potem ukrywa okno.
     * @param action akcja
     */
    protected void hideAndSetAction(Action action) {
        // The action is stored before hiding. Hiding a modal dialog ends the blocking
        // setVisible(true) in show, which then reads getAction.
        setAction(action);
        setVisible(false);

    }

    /**
     * Ustawia plik koperty.
     *
     * @param envelopeFile plik koperty
     */
    protected void setEnvelopeFile(File envelopeFile) {
        this.envelopeFile = envelopeFile;
        // Replaces the generic first-line text set in initComponents with a bundle pattern filled
        // with the file name (not the full path), via String.format. A null file fails here with
        // NullPointerException.
        informationLabel1.setText(String.format(bundle.getString("OverrideEnvelopeDialog.informationLabel1.information"), envelopeFile.getName()));
    }

    /**
     * @return the file
     */
    public File getEnvelopeFile() {
        // Returns null until setEnvelopeFile has been called.
        return envelopeFile;
    }

    /**
     * @param action the action to set
     */
    protected void setAction(Action action) {
        this.action = action;
        // Each recorded action is logged at debug level, so repeated calls, if any, would each
        // appear in the log.
        log.debug("Wykonano akcję: " + action);
    }

    /**
     * @return the action
     */
    public Action getAction() {
        // Meaningful once the modal dialog has closed. Before that it holds CANCEL or the last
        // action set.
        return action;
    }

    /**
     * Wyświetla okno nadpisywania koperty i zwraca wybraną akcję.
     * To okno nie posiada przycisku &quot;Zastosuj dla wszystkich&quot;. Aby
     * okno posiadało tęmożliwość należy użyć metody
     * {@link #show(java.awt.Frame, java.io.File, boolean)}
     * 
     * @param parent rodzic okna.
     * @param envelopeFile plik koperty
     * @return akcja, którą wybrał użytkownik.
     */
    public static final Action show(Frame parent, File envelopeFile) {
        // Delegates with the checkbox hidden, so the result can only be OVERRIDE_ONCE, SKIP_ONCE
        // or CANCEL.
        return show(parent, envelopeFile, false);
    }

    /**
     * Wyświetla okno nadpisywania koperty i zwraca wybraną akcję.
     * 
     * @param parent rodzic okna.
     * @param envelopeFile plik koperty
     * @param showApplyToAllCheckBox true jeśli ma być widoczny checkbox
     * 'Zastosuj dla wszystkich'
     * @return akcja, którą wybrał użytkownik.
     */
    public static final Action show(Frame parent, File envelopeFile, boolean showApplyToAllCheckBox) {
        // Rejects a null file up front, with a clearer error than the NullPointerException
        // setEnvelopeFile would otherwise raise.
        if (envelopeFile == null) {
            throw new IllegalArgumentException("file is null");
        }

        // The dialog is created modal, so the later setVisible(true) blocks this caller until an
        // action button hides it.
        OverrideEnvelopeDialog dialog = new OverrideEnvelopeDialog(parent, true);
        dialog.setLocationRelativeTo(parent);
        dialog.setEnvelopeFile(envelopeFile);
        dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
        // Packs again because the file name text and the checkbox visibility can change the
        // preferred size set during construction.
        dialog.pack();
        dialog.setVisible(true);

        // The answer is read before dispose, so each call returns the choice made in this dialog
        // and releases its native resources itself.
        Action answer = dialog.getAction();
        dialog.dispose();
        return answer;
    }

    /**
     * Określa czy checkbox &quot;Zastosuj dla wszystkich&quot; jest
     * widoczny czy nie. 
     * 
     * @param visible true jeśli ma być widoczny checkbox &quot;Zastosuj dla
     * wszystkich&quot;.
     */
    public void setApplyToAllCheckBoxVisible(boolean visible) {
        // Only hides or shows the checkbox and does not change its selection. Callers should set
        // this before the dialog becomes visible, as show does before pack.
        applyToAllCheckBox.setVisible(visible);
    }

    /**
     * Zwraca true jeśli checkbox &quot;Zastosuj dla wszystkich&quot; jest
     * widoczny.
     * 
     * @return true jeśli checkbox &quot;Zastosuj dla wszystkich&quot; jest
     * widoczny.
     */
    public boolean isApplyToAllCheckBoxVisible() {
        // Reports the component's own visible flag, which is the value last passed to
        // setApplyToAllCheckBoxVisible (visible by default after construction).
        return applyToAllCheckBox.isVisible();
    }
}
