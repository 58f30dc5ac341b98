/*
 * Shows files chosen for encryption as a read-only table with four columns: name, last-modified
 * time, display size and status. append wraps each file in a FileToEncrypt, which hashes the
 * file's contents when constructed, and getFile returns these objects for the encryption steps.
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

public class EncryptTableModel extends FileTableModel {
	private static final Logger log = LoggerFactory.getLogger(SignTableModel.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	public EncryptTableModel() {
		super();
		// Swaps in a list that holds FileToEncrypt rows and four column headers, so status is
		// column index 3.
		fileList = SetUniqueList.decorate(new ArrayList<FileToEncrypt>());
		columnNames = new String[] { bundle.getString("EncryptTableModel.fileName"),
				bundle.getString("EncryptTableModel.fileLastModified"), bundle.getString("EncryptTableModel.fileSize"),
				bundle.getString("EncryptTableModel.status") };
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToEncrypt file = (FileToEncrypt) fileList.get(rowIndex);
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
		default:
			break;
		}
		return value;
	}

	public void append(Collection<File> files) {
		Iterator<File> it = files.iterator();
		while (it.hasNext()) {
			File file = it.next();
			// A file whose FileToEncrypt constructor fails, for example because it cannot be
			// opened for hashing, is logged and skipped. The remaining files are still added, and
			// one change event fires at the end.
			try {
				fileList.add(new FileToEncrypt(file));
			} catch (Exception ex) {
				log.error(null, ex);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Zwraca plik do szyfracji o indeksie {@code row}
	 * 
	 * @return plik do szyfracji
	 */
	public FileToEncrypt getFile(int row) {
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToEncrypt) fileList.get(row);
	}
}
