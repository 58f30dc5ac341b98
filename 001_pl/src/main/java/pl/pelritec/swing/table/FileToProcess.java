package pl.pelritec.swing.table;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Plik na liscie do przetworzenia (podpis, weryfikacja, szyfrowanie, znakowanie czasem): status
 * pokazywany w tabeli i gotowosc do przetworzenia.
 */
public abstract class FileToProcess extends File {
	/**
	 * Loaded once at class initialisation; if the bundle is missing, this class fails to
	 * initialise.
	 */
	protected static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Null until setStatus is called.
	 */
	private String status;
	/**
	 * New files start ready; a caller clears this to skip the file.
	 */
	private boolean readyToProcess = true;

	public FileToProcess(String pathname) {
		super(pathname);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setReadyToProcess(boolean readyToProcess) {
		this.readyToProcess = readyToProcess;
	}

	public boolean isReadyToProcess() {
		return readyToProcess;
	}
}
