package pl.pelritec.procertum.dialogs.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.JToolTip;

/**
 * Podpowiedz wyswietlajaca tekst w wielu liniach (podzial na znakach konca linii).
 */
public class MultilineToolTip extends JToolTip {

    private static final long serialVersionUID = 1L;

    private final JTextArea textArea = new JTextArea();

    public MultilineToolTip() {
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFont(getFont());
        textArea.setForeground(getForeground());
        add(textArea, BorderLayout.CENTER);
    }

    @Override
    public void setTipText(String tipText) {
        // tekst nie trafia do JToolTip - jego UI malowalby go drugi raz, w jednej linii pod polem tekstowym
        textArea.setText(tipText);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = textArea.getPreferredSize();
        Insets insets = getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // JToolTipUI maluje tylko jedna linie tekstu - tekst rysuje pole tekstowe
        setLayout(new BorderLayout());
    }
}
