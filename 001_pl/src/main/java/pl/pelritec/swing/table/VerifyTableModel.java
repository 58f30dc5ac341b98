/*
 * Presents files queued for signature verification as a four-column table of name, modification
 * time, size and status. Rows are FileToVerify wrappers kept in a SetUniqueList, so an element
 * equal to one already listed is not added twice. Unlike the timestamp model, append lets a
 * failure while building a wrapper propagate as IOException or PKIException.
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

public class VerifyTableModel extends FileTableModel {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final Logger log = LoggerFactory.getLogger(VerifyTableModel.class);

	/**
	 * Konstruktor.
	 */
	public VerifyTableModel() {
		fileList = SetUniqueList.decorate(new ArrayList<File>());
		columnNames = new String[] { 
				bundle.getString("VerifyTableModel.fileName"), 
				bundle.getString("VerifyTableModel.fileLastModified"),
				bundle.getString("VerifyTableModel.fileSize"), 
				bundle.getString("VerifyTableModel.status") };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.swing.table.FileTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToVerify fileToVerify = (FileToVerify) fileList.get(rowIndex);
		String value = "";

		switch (columnIndex) {
		case 0:
			value = fileToVerify.getName();
			break;
		case 1:
			// The lastModified milliseconds are formatted with the pattern yyyy-MM-dd HH:mm:ss in
			// the default time zone.
			value = DateFormatUtils.format(fileToVerify.lastModified(), "yyyy-MM-dd HH:mm:ss");
			break;
		case 2:
			value = FileUtils.byteCountToDisplaySize(fileToVerify.length());
			break;
		case 3:
			value = fileToVerify.getStatus();
			break;
		default:
			break;
		}

		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.swing.table.FileTableModel#append(java.util.Collection)
	 */
	@Override
	public void append(Collection<File> files) throws IOException, PKIException {

		for (Iterator it = files.iterator(); it.hasNext();) {
			File file = (File) it.next();
			// A failing FileToVerify constructor stops the loop. Files added before it stay in the
			// list, and fireTableDataChanged is skipped, so the view is not told about them.
			fileList.add(new FileToVerify(file));
		}

		fireTableDataChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.pelritec.swing.table.FileTableModel#getFile(int)
	 */
	@Override
	public FileToVerify getFile(int row) {
		// The guard avoids building the trace strings when trace logging is off.
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plik\u00f3w " + fileList.size());
		}
		return (FileToVerify) fileList.get(row);
	}

}
