/*
 * Supplies a file chooser's per-file type text and icon from the platform file system view of the
 * chooser given at construction. A null chooser makes both methods fall back to the inherited
 * FileView result.
 */
package pl.pelritec.procertum.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class SystemFileView extends FileView {

    private JFileChooser fileChooser;

    public SystemFileView(JFileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    @Override
    public String getTypeDescription(File f) {
        // The chooser is fixed at construction, so when it is null every call takes this branch.
        if (fileChooser == null) {
            return super.getTypeDescription(f);
        } else {
            // The type text returned here is the system display name of the file, not a separate
            // type description.
            FileSystemView fsv = fileChooser.getFileSystemView();
            return fsv.getSystemDisplayName(f);
        }
    }

    @Override
    public Icon getIcon(File file) {
        if (fileChooser == null) {
            return super.getIcon(file);
        } else {
            FileSystemView fsv = fileChooser.getFileSystemView();
            Icon icon = fsv.getSystemIcon(file);
            return icon;
        }
    }
}
