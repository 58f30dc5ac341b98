/*
 * Table model listing files queued for signing in four columns: name, last modified time, size and
 * status. append wraps each File with FileToSign.getFileToSignFor and adds it to a list that drops
 * entries equal to ones already present, then refreshes the table. For a file whose signature is
 * being changed, the first three columns describe its signature file instead.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.io.FileUtils;
import pl.pelritec.procertum.exception.PKIException;

public class SignTableModel extends FileTableModel {
	private static final Logger log = LoggerFactory.getLogger(SignTableModel.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

    public SignTableModel() {

        // SetUniqueList ignores additions equal to an existing element, so appending the same file
        // twice shows only one row.
        this.fileList = SetUniqueList.decorate(new ArrayList<File>());

        this.columnNames = new String[] {  bundle.getString("SignTableModel.fileName"),
                                           bundle.getString("SignTableModel.fileLastModified"),
                                           bundle.getString("SignTableModel.fileSize"),
                                           bundle.getString("SignTableModel.status")
                                            };
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
        FileToSign file = (FileToSign)fileList.get(rowIndex);

        String value = "";
        // Column indexes outside 0 to 3 yield an empty string.
        switch (columnIndex) {
            case 0:
            	if(false == file.isChangingSign()) 
            		value = file.getName();
            	else
            		value = file.getSignatureFile().getName();
                break;
            case 1:
            	// Timestamps use a 24-hour pattern with seconds, formatted in the default time
            	// zone.
            	if(false == file.isChangingSign()) 
            		value = DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
            	else
            		value = DateFormatUtils.format(file.getSignatureFile().lastModified(), "yyyy-MM-dd HH:mm:ss");
                break;
            case 2:
            	if(false == file.isChangingSign())
            		value = FileUtils.byteCountToDisplaySize(file.length());
            	else
            		value = FileUtils.byteCountToDisplaySize(file.getSignatureFile().length());
                break;
            case 3:
                value = file.getStatus();
                break;
        }

        return value;
    }

    @Override
    public void append(Collection<File> files) throws IOException,PKIException {
    	
        // If wrapping a file throws, the files already added stay in the list, but no change event
        // is fired.
        for (Iterator<File> it = files.iterator(); it.hasNext(); ) {
        	
            File file = (File)it.next();
            FileToSign fileToSign = FileToSign.getFileToSignFor(file);
            
            fileList.add(fileToSign);
            
        }
        
        this.fireTableDataChanged();
    }

    @Override
    public FileToSign getFile(int row)
    {
    	if(log.isTraceEnabled())
    	{
    		log.trace("Pobieranie pliku o indeksie " + row);
    		log.trace("Wszystkich plików " + fileList.size());
    	}
        // The cast relies on append storing only FileToSign objects in the list.
        return (FileToSign)fileList.get(row);
    }



}
