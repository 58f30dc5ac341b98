package pl.pelritec.procertum.dialogs.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modalne okno bledu: komunikat oraz (gdy podano wyjatek) rozwijane szczegoly ze sladem stosu.
 */
public class JErrorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JScrollPane detailsPane;

    public JErrorDialog(Window owner, String title, String message, Throwable t) {
        // Application-modal, so setVisible(true) in show blocks until the dialog is closed. A null
        // owner is allowed.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTextArea messageArea = new JTextArea(message);
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setColumns(40);

        JPanel messagePanel = new JPanel(new BorderLayout(10, 10));
        messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        messagePanel.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);
        messagePanel.add(messageArea, BorderLayout.CENTER);

        // Without a throwable the details area stays empty and no details button is added, so it
        // can never be shown.
        JTextArea detailsArea = new JTextArea(null == t ? "" : stackTrace(t));
        detailsArea.setEditable(false);
        detailsPane = new JScrollPane(detailsArea);
        detailsPane.setPreferredSize(new Dimension(500, 200));
        // Hidden at first. Toggling it calls pack() so the window grows or shrinks by the 500x200
        // pane.
        detailsPane.setVisible(false);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (null != t) {
            final JButton detailsButton = new JButton("Szczegóły");
            detailsButton.addActionListener(e -> {
                detailsPane.setVisible(!detailsPane.isVisible());
                pack();
            });
            buttons.add(detailsButton);
        }
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> dispose());
        buttons.add(okButton);
        // Enter activates OK and disposes the dialog.
        getRootPane().setDefaultButton(okButton);

        JPanel south = new JPanel(new BorderLayout());
        // Buttons sit above the details pane, so expanding the details does not move them.
        south.add(buttons, BorderLayout.NORTH);
        south.add(detailsPane, BorderLayout.CENTER);

        getContentPane().add(messagePanel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Pokazuje okno bledu z komunikatem.
     */
    public static void show(Component parent, String title, String message) {
        show(parent, title, message, null);
    }

    /**
     * Pokazuje okno bledu z komunikatem i szczegolami wyjatku.
     */
    public static void show(Component parent, String title, String message, Throwable t) {
        // A Window parent is used as the owner directly. Any other component uses its window
        // ancestor, which may be null if the component is not yet in a window.
        Window owner = null == parent ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        JErrorDialog dialog = new JErrorDialog(owner, title, message, t);
        dialog.setVisible(true);
    }
}
