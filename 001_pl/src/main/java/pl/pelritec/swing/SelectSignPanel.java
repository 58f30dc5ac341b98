package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.EtsiSignFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.filefilters.XadesSignFileFilter;

/**
 * Panel wyboru pliku podpisu (XAdES, CAdES/ETSI). Zatwierdzenie lub anulowanie wyboru wywoluje
 * sluchacza zamkniecia; po anulowaniu nie ma wybranych plikow.
 */
public class SelectSignPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JFileChooser fileChooser;
    private ActionListener closeActionListener;
    /**
     * Starts empty, so getSelectedFile returns null before the first choice.
     */
    private File[] selectedFiles = new File[0];

    public SelectSignPanel(String currentDir) {
        super(new BorderLayout());
        fileChooser = new JFileChooser(currentDir);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The chooser's built-in all-files filter is replaced by AcceptAllFileFilter, which is
        // added first below.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new AcceptAllFileFilter());
        fileChooser.addChoosableFileFilter(new XadesSignFileFilter());
        fileChooser.addChoosableFileFilter(new EtsiSignFileFilter());
        SignsFileFilter signsFilter = new SignsFileFilter();
        fileChooser.addChoosableFileFilter(signsFilter);
        // The combined signature filter is preselected, although it is listed last.
        fileChooser.setFileFilter(signsFilter);
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selection is set before the close listener runs, so the listener reads the
                // new state.
                if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                    // In single-selection mode the array holds exactly one element.
                    selectedFiles = fileChooser.isMultiSelectionEnabled() ? fileChooser.getSelectedFiles()
                        : new File[] {fileChooser.getSelectedFile()};
                } else {
                    // Cancel, or any other command, clears the selection to an empty array, never
                    // null.
                    selectedFiles = new File[0];
                }
                // With no close listener set, the selection is still updated.
                if (null != closeActionListener) {
                    closeActionListener.actionPerformed(e);
                }
            }
        });
        add(fileChooser, BorderLayout.CENTER);
    }

    public void setCloseActionListener(ActionListener closeActionListener) {
        this.closeActionListener = closeActionListener;
    }

    public void setCurrentDirectory(String path) {
        // Passing null makes the chooser fall back to its default directory.
        fileChooser.setCurrentDirectory(null == path ? null : new File(path));
    }

    public void rescanCurrentDirectory() {
        fileChooser.rescanCurrentDirectory();
    }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
    }

    public boolean isMultiSelectionEnabled() {
        return fileChooser.isMultiSelectionEnabled();
    }

    /**
     * @return pierwszy wybrany plik lub null gdy nic nie wybrano
     */
    public File getSelectedFile() {
        return selectedFiles.length > 0 ? selectedFiles[0] : null;
    }

    public File[] getSelectedFiles() {
        // Returns a copy, so callers cannot change the panel's selection.
        return selectedFiles.clone();
    }
}
