/*
 * Adapts a list of files to a Swing table of read-only String cells. Rows live only in fileList, a
 * list that ignores duplicates, and the row storage of DefaultTableModel is not used. append,
 * removeAll and removeRows change that list and then fire a single data-changed event. getFile and
 * getFiles map row indexes back to files, and subclasses replace fileList and columnNames in their
 * constructors.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.io.FileUtils;

public class FileTableModel extends DefaultTableModel {
	private static final Logger log = LoggerFactory.getLogger(FileTableModel.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Wrapped by SetUniqueList, so adding a file equal to one already listed leaves the list
	 * unchanged. For a plain File, equality compares the path.
	 */
	protected SetUniqueList fileList;
	protected String columnNames[] = { bundle.getString("FileTableModel.fileName"),
			bundle.getString("FileTableModel.fileLastModified"), bundle.getString("FileTableModel.fileSize") };

	public FileTableModel() {
		fileList = SetUniqueList.decorate(new ArrayList<File>());
	}

	public int getRowCount() {
		// Returns 0 while fileList is still null. This happens if the superclass constructor asks
		// for the row count before this constructor has assigned the list.
		if (fileList != null) {
			return fileList.size();
		} else {
			return 0;
		}
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		File file = (File) fileList.get(rowIndex);
		String value = "";
		switch (columnIndex) {
		case 0:
			value = file.getName();
			break;
		case 1:
			value = DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
			break;
		case 2:
			value = "" + FileUtils.byteCountToDisplaySize(file.length());
			break;
		default:
			break;
		}
		return value;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// brak
	}

	public void append(Collection<File> files) throws Exception {
		Iterator<File> it = files.iterator();
		while (it.hasNext()) {
			File file = (File) it.next();
			fileList.add(file);
		}
		fireTableDataChanged();
	}

	/**
	 * Returns the model's own list, so changes made through it fire no change event.
	 */
	public List<? extends File> getAllFiles() {
		return fileList;
	}

	public void removeAll() {
		fileList.clear();
		fireTableDataChanged();
	}

	public void removeRows(int rows[]) {
		Arrays.sort(rows);
		for (int i = 0; i < rows.length; i++) {
			// Each removal shifts the later rows up by one, so subtracting i still points at the
			// originally selected row. For example, a selection of {5, 2} is sorted to {2, 5},
			// removes index 2, then removes 5 - 1 = 4. The indexes must be distinct, and the sort
			// reorders the caller's array.
			int rowIndex = rows[i] - i;
			if (log.isInfoEnabled()) {
				File file = (File) fileList.get(rowIndex);
				log.info("Usuwanie z listy pliku: " + file.getPath());
			}
			fileList.remove(rowIndex);
		}
		fireTableDataChanged();
	}

	/**
	 * Zwraca plik o kolejnym numerze {@code row}
	 * 
	 * @return plik
	 */
	public File getFile(int row) {
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (File) fileList.get(row);
	}

	/**
	 * Zwraca listę plików o podanych indeksach
	 * 
	 * @return {@code List} plików
	 */
	public List<File> getFiles(int[] rows) {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie plików o indeksach " + Arrays.toString(rows));
			log.debug("Wszystkich plików " + fileList.size());
		}
		List<File> selectedFilesList = new LinkedList<File>();
		// A null array yields an empty list, while an index outside the list throws from get.
		for (int i = 0; (rows != null && i < rows.length); i++) {
			selectedFilesList.add((File) fileList.get(rows[i]));
		}
		return selectedFilesList;
	}
}
