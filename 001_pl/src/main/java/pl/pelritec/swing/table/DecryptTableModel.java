/*
 * Shows encrypted files as a read-only table with four columns: name, last-modified time, display
 * size and status. Rows are FileToDecrypt objects kept in the inherited duplicate-ignoring
 * fileList. append fills that list, and getFile hands a row's object back for decryption.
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

public class DecryptTableModel extends FileTableModel {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final Logger log = LoggerFactory.getLogger(DecryptTableModel.class);

	public DecryptTableModel() {
		super();
		// Replaces the list built by the superclass constructor, and the four headers make
		// getColumnCount return 4.
		fileList = SetUniqueList.decorate(new ArrayList<FileToDecrypt>());
		columnNames = new String[] { bundle.getString("DecryptTableModel.fileName"),
				bundle.getString("DecryptTableModel.fileLastModified"), bundle.getString("DecryptTableModel.fileSize"),
				bundle.getString("DecryptTableModel.status") };
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToDecrypt file = (FileToDecrypt) fileList.get(rowIndex);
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

	/**
	 * Each file is wrapped in a FileToDecrypt, whose constructor reads the envelope. An
	 * IOException or PKIException stops the loop and propagates. Files added before the failure
	 * stay in the list, but no change event is fired for them.
	 */
	public void append(Collection<File> files) throws IOException, PKIException {
		Iterator<File> it = files.iterator();
		while (it.hasNext()) {
			File file = it.next();
			fileList.add(new FileToDecrypt(file));
		}
		fireTableDataChanged();
	}

	/**
	 * Zwraca plik do deszyfracji o indeksie {@code row}
	 * 
	 * @return plik do deszyfracji
	 */
	public FileToDecrypt getFile(int row) {
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToDecrypt) fileList.get(row);
	}
}
