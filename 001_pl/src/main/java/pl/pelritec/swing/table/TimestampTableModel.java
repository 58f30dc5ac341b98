/*
 * Presents files queued for timestamping as a four-column table of name, last-modified time, size
 * and status. Rows are FileToTimestamp wrappers held in a SetUniqueList, so adding an element
 * equal to one already present leaves the list unchanged.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.io.FileUtils;

public class TimestampTableModel extends FileTableModel {
	private static final Logger log = LoggerFactory.getLogger(TimestampTableModel.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	public TimestampTableModel() {
		fileList = SetUniqueList.decorate(new ArrayList<File>());
		columnNames = new String[] { bundle.getString("TimestampTableModel.fileName"),
				bundle.getString("TimestampTableModel.fileLastModified"),
				bundle.getString("TimestampTableModel.fileSize"), bundle.getString("TimestampTableModel.status") };
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// The cast needs every row to be a FileToTimestamp; append here only adds those.
		FileToTimestamp file = (FileToTimestamp) fileList.get(rowIndex);
		String value = "";

		switch (columnIndex) {
			case 0:
				value = file.getName();
				break;
			case 1:
				value = DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
				break;
			case 2:
				value = FileUtils.byteCountToDisplaySize(file.length());
				break;
			case 3:
				value = file.getStatus();
				break;
			// Column indexes outside 0 to 3 yield an empty string.
			default:
				break;
		}

		return value;
	}

	public void append(Collection<File> files) {
		for (Iterator it = files.iterator(); it.hasNext();) {
			File file = (File) it.next();
			try {
				fileList.add(new FileToTimestamp(file));
			} catch (Exception ex) {
				log.error(null, ex);
			}
		}
		fireTableDataChanged();
	}

	public FileToTimestamp getFile(int row) {
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plik\u00f3w " + fileList.size());
		}
		return (FileToTimestamp) fileList.get(row);
	}

}
