/*
 * Shows the text of a certificate policy qualifier in a read-only, word-wrapping text area, with a
 * Close button and a More information button beneath it. Close hides the owner component, treating
 * it as the JDialog that hosts this panel. More information turns the stored address into a URL
 * only when clicked and hands it to SystemUtils.launchBrowser; any failure is logged and the panel
 * stays open. An empty text is replaced by a localized message before the components are built.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;

/**
 * Panel z informacjami o kwalifikatorze polityki.
 */
public class PolicyQualifierInfoPanel extends JPanel {

    /**
     * Fixed version id for serialization of this JPanel subclass.
     */
    private static final long serialVersionUID = 6621965899613106967L;
    /**
     * Must be a JDialog, because closeDialog casts it to one.
     */
    private Component owner;
    /**
     * Kept as a string and parsed only on click, so a bad address surfaces then, in the log.
     */
    private String infoUrl;
    private String text;
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    private static final Logger log = LoggerFactory.getLogger(PolicyQualifierInfoPanel.class);

    /**
     * Tworzy nowy obiekt klasy PolicyQualifierInfoPanel.
     * @param owner Obiekt typu Component używany jako rodzic wywołanego dodatkowego okna.
     * @param text Tekst kwalifikatora polityki.
     * @param infoUrl Stringowy adres strony WWW, na której można uzyskać więcej informacji.
     */
    public PolicyQualifierInfoPanel(Component owner, String text, String infoUrl) {
        this.owner = owner;
        this.infoUrl = infoUrl;
        this.text = text;

        // The text must not be null, since its length is read here.
        if (this.text.length() == 0) {
            this.text = bundle.getString("noPQInfo");
        }

        // Runs after the text is settled, because initComponents copies it into the text area.
        initComponents();
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        textArea = new JTextArea();
        closeButton = new JButton();
        moreInfoButton = new JButton();

        // Twenty columns by five rows set the area's preferred size; the layout below gives the
        // scroll pane larger defaults of 380 by 272.
        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setFont(new Font("Arial", 0, 12)); // NOI18N
        textArea.setLineWrap(true);
        textArea.setRows(5);
        textArea.setText(text);
        textArea.setWrapStyleWord(true);
        // Not focusable, so keyboard focus stays on the two buttons.
        textArea.setFocusable(false);
        scrollPane.setViewportView(textArea);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        closeButton.setText(bundle.getString("Zamknij"));

        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                closeDialog(evt);
            }
        });

        moreInfoButton.setText(bundle.getString("Więcej informacji"));

        moreInfoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                launchMoreInfo(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane spans the width, starting at 380 and growing without limit. Close and
        // More information sit side by side, aligned to the trailing edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, scrollPane, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).add(layout.createSequentialGroup().add(closeButton).addPreferredGap(LayoutStyle.RELATED).add(moreInfoButton))).addContainerGap()));
        // The scroll pane takes the spare height, starting at 272. Both buttons keep a fixed
        // height of 23 and share one baseline below it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap().add(scrollPane, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(moreInfoButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE).add(closeButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
    }
    /**
     * These components are created in initComponents, which the constructor calls.
     */
    private JButton closeButton;

    private JTextArea textArea;
    private JButton moreInfoButton;
    private JScrollPane scrollPane;

    private void launchMoreInfo(ActionEvent evt) {

        try {
            // The URL constructor fails on a null or malformed address; that failure and any
            // launch error are caught and logged.
            SystemUtils.launchBrowser(new URL(infoUrl));
        } catch (Exception e) {
            log.error("", e);
        }

    }

    private void closeDialog(ActionEvent evt)
    {

        // The dialog is hidden, not disposed, so its owner can show it again.
        JDialog dialog = (JDialog) owner;
        dialog.setVisible(false);

    }
}
