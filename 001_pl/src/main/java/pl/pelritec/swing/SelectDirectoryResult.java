/*
 * Holds what a directory choice yields: the directory, whether subdirectories are to be searched,
 * and the filter for files. It is a mutable holder with no validation.
 */
package pl.pelritec.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SelectDirectoryResult {
	private File directory;
	private boolean searchSubdirectories;
	private FileFilter fileFilter;
	
	/**
	 * Stores each value exactly as given, nulls included.
	 */
	public SelectDirectoryResult(File directory, boolean searchSubdirectories, FileFilter fileFilter) {
		this.directory = directory;
		this.searchSubdirectories = searchSubdirectories;
		this.fileFilter = fileFilter;
	}
	
	public File getDirectory() {
		return directory;
	}
	public void setDirectory(File directory) {
		this.directory = directory;
	}
	public boolean isSearchSubdirectories() {
		return searchSubdirectories;
	}
	public void setSearchSubdirectories(boolean searchSubdirectories) {
		this.searchSubdirectories = searchSubdirectories;
	}
	public FileFilter getFileFilter() {
		return fileFilter;
	}
	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}	
}
