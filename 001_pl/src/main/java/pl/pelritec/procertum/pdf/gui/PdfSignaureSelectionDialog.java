package pl.pelritec.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Okno wyboru miejsca wizualizacji podpisu w dokumencie PDF. Przyciski wysylaja akcje
 * "APPROVE" (zatwierdzenie) i "CANCEL" (podpis bez wizualizacji) i ukrywaja okno.
 */
public class PdfSignaureSelectionDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final SignatureAreaSelector signatureAreaSelector = new SignatureAreaSelector();
    private final JButton approveButton = new JButton("Zatwierdź");
    private final JButton cancelButton = new JButton("Bez wizualizacji");

    public PdfSignaureSelectionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Wizualizacja podpisu");
        approveButton.setActionCommand("APPROVE");
        cancelButton.setActionCommand("CANCEL");
        // Both buttons hide the dialog; listeners added through addActionListeners still receive
        // the button's action command.
        approveButton.addActionListener(e -> setVisible(false));
        cancelButton.addActionListener(e -> setVisible(false));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(approveButton);
        buttons.add(cancelButton);
        signatureAreaSelector.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(signatureAreaSelector, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter approves the selection.
        getRootPane().setDefaultButton(approveButton);
        pack();
        setLocationRelativeTo(parent);
    }

    public SignatureAreaSelector getSignatureAreaSelectorPanel() {
        return signatureAreaSelector;
    }

    /**
     * Dodaje sluchacza przyciskow okna (akcje "APPROVE" i "CANCEL").
     */
    public void addActionListeners(ActionListener listener) {
        approveButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
    }

    /**
     * Repacks and recentres on every show, because the page outline's size depends on the page
     * size of the loaded document.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }
}
