/*
 * Combo box model for file filters that starts with an accept-all entry and can remove or restore
 * it.
 */
package pl.pelritec.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.filechooser.FileFilter;

import pl.pelritec.swing.filefilters.AcceptAllFileFilter;

public class FileFilterComboBoxModel extends DefaultComboBoxModel
{

    private List<FileFilter> fileFilters = new ArrayList<FileFilter>();
    FileFilter selectedItem;
    FileFilter acceptAllFileFilter = new AcceptAllFileFilter();
    boolean acceptAllFileFilterUsed = true;

    FileFilterComboBoxModel()
    {
        // Being the first element added, the accept-all filter sits at index 0 and is selected by
        // DefaultComboBoxModel.
        addElement(acceptAllFileFilter);
    }

    public void setAcceptAllFileFilterUsed(boolean b)
    {
        this.acceptAllFileFilterUsed = b;
        // Looking up the index first makes repeated calls harmless: no second copy is added and no
        // removal of an absent entry is tried.
        int index = getIndexOf(acceptAllFileFilter);
        if (!acceptAllFileFilterUsed)
        {
            if (index != -1)
                removeElementAt(index);
        }
        else
        {
            if (index == -1)
                addElement(acceptAllFileFilter);
        }
    }

    void setAcceptAllFileFilterSelected(boolean selected)
    {
        // Deselecting picks index 0, which is the accept-all filter itself while it still holds
        // that position; once re-added it goes to the end.
        if (selected)
            setSelectedItem(acceptAllFileFilter);
        else if (getSize() > 0)
            setSelectedItem(getElementAt(0));

    }

}
