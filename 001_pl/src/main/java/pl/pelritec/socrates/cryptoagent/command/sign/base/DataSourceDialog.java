/*
 * A Swing dialog that lets the user inspect or save the data of one DataEntry before continuing.
 * It places a DataSourcePanel in its centre and wires its three buttons: continue disposes the
 * dialog, show renders the content as UTF-8 text in the panel, and save writes the raw bytes to a
 * file the user picks. setData must be called before the show or save buttons are pressed, because
 * both dereference the stored entry. Errors are logged, and a localized "*** ... ***" line is
 * placed in the panel instead of being thrown.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

public class DataSourceDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceDialog.class);

    /** 5 MB */
    private static final int MAX_FILE_SIZE_TO_SHOW = 5 * 1024 * 1024;

    /**
     * Full keys are formed by appending a suffix, e.g. "gui.optionPane.alreadyExists.title".
     */
    private static final String GUI_TEXT_KEY_PREFIX = "gui.optionPane.alreadyExists.";
    private static final String SIGN_TEXT_KEY_PREFIX = "handler.Sign.operation.";

    private final ResourceBundle bundle;

    /**
     * Null until setData and again after dispose; the show and save handlers require it to be set.
     */
    private DataEntry source;

    private DataSourcePanel dataSourcePanel;

    public DataSourceDialog(java.awt.Dialog parent, boolean modal, Locale locale) {
        super(parent, modal);
        bundle = MessageUtil.getBundle(locale);
        initComponents();
    }

    private void initComponents() {

        // The panel gets the locale of the bundle actually loaded, so both use the same language.
        dataSourcePanel = new DataSourcePanel(bundle.getLocale());

        // Closing the window goes through the overridden dispose below, which also drops the
        // stored entry.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        dataSourcePanel.addContinueButtonActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                closeDialog();
            }
        });

        dataSourcePanel.addShowSourceButtonActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                try {
                    showSource();
                } catch (IOException ex) {
                    LOG.error("Błąd podczas pokazywania źródła", ex);
                    setTextMessage("error.showSource");
                }
            }
        });

        dataSourcePanel.addSaveSourceButtonActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // A null parent means the chooser and option dialogs are not positioned relative
                // to this dialog.
                saveSource(null);
            }
        });

        getContentPane().add(dataSourcePanel, BorderLayout.CENTER);
        pack();
    }

    /**
     * Ustawia dane
     * 
     * @param source
     */
    void setData(DataEntry source) {
        this.source = source;
    }

    private void closeDialog() {
        this.dispose();
    }

    @Override
    public void dispose() {
        dataSourcePanel.setText(null);
        // Releases the reference so the content bytes are not held by a closed dialog.
        source = null;
        super.dispose();
    }

    private void showSource() throws IOException {
        // Compares byte length, not character count; content of exactly 5,242,880 bytes is still
        // shown.
        if (source.getDecodedContent().length > MAX_FILE_SIZE_TO_SHOW) {
            setTextMessage("showSource.dataTooBig");
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Set before the text, since JEditorPane.setContentType installs the editor kit that
            // interprets the text set next.
            dataSourcePanel.setContentType(source.getContentType());
            dataSourcePanel.setText(new String(source.getDecodedContent(), "UTF-8"));
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void saveSource(java.awt.Component root) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("", source.getFileName()));

        int out = chooser.showSaveDialog(root);
        if (out == JFileChooser.APPROVE_OPTION) {
            // Button order fixes the returned indices checked below: 0 changes name, 1 overwrites,
            // 2 cancels.
            String[] keys = { getGuiMessage("changeNameButton"), getGuiMessage("rewriteButton"), getGuiMessage("cancelButton") };
            boolean save = true;
            boolean exists = chooser.getSelectedFile().exists();

            // Repeats while the chosen file exists. If the user picks "change name" and then
            // another existing file, the question comes back. Closing the prompt returns -1, which
            // matches no branch, so the prompt is shown again.
            while (exists) {
                out = JOptionPane.showOptionDialog(root, String.format(getGuiMessage("message"), chooser.getSelectedFile().getName()), getGuiMessage("title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, keys, keys[0]);

                if (out == 0) {
                    out = chooser.showSaveDialog(root);
                    if (out == JFileChooser.APPROVE_OPTION) {
                        exists = chooser.getSelectedFile().exists();
                        save = true;
                    } else {
                        // Cancelling the second chooser ends the loop without saving.
                        exists = false;
                        save = false;
                    }
                } else if (out == 1) { // nadpisanie
                    exists = false;
                    save = true;
                } else if (out == 2) { // anuluj
                    exists = false;
                    save = false;
                }
            }

            if (save) {
                // On success saveData closes the dialog; on failure the dialog stays open with an
                // error line.
                saveData(chooser);
            }
        }
    }

    private void saveData(JFileChooser chooser) {
        try {
            saveDataTo(chooser.getSelectedFile(), source);
            closeDialog();
        } catch (Exception ex) {
            LOG.error("Błąd podczas zapisywania pliku", ex);
            setTextMessage("error.saveSource");
        }
    }

    private void saveDataTo(File destinationFile, DataEntry source) throws Exception {
        OutputStream os = null;
        InputStream is = null;

        try {
            // FileOutputStream truncates an existing file, which the overwrite choice above relies
            // on.
            os = new FileOutputStream(destinationFile);

            is = new ByteArrayInputStream(source.getDecodedContent());

            IOUtils.copy(is, os);
        } finally {
            // Both streams are closed quietly in finally, so a failed copy does not hide the
            // original exception.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    private void setTextMessage(String key) {
        // Looks up e.g. "handler.Sign.operation.error.saveSource" and frames it with "*** "
        // markers.
        dataSourcePanel.setText("*** " + bundle.getString(SIGN_TEXT_KEY_PREFIX + key) + " ***");
    }

    private String getGuiMessage(String key) {
        return bundle.getString(GUI_TEXT_KEY_PREFIX + key);
    }
}
