/*
 * Formats a byte count in binary units (1 KB = 1024 B), using the largest unit that fits at least
 * once and two decimals, or whole bytes below 1024.
 */
package pl.pelritec.commons.io;

/**
 * Klasa zawierająca pomocnicze metody do operacji na plikach i danych z
 * nimi związanych.
 */
public class FileUtils {
	
	public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_KB * ONE_KB * ONE_KB;
    
    public static String byteCountToDisplaySize(long size) {
		String displaySize;

        // Integer division picks the unit: 1536 / ONE_MB is 0 but 1536 / ONE_KB is 1, so 1536
        // prints as 1.50 KB; negative counts fail every test and print in bytes.
        if ((size / ONE_GB) > 0) {
        	displaySize = String.format("%.2f GB",(float)size / ONE_GB);
        } else if ((size / ONE_MB) > 0) {
        	displaySize = String.format("%.2f MB",(float)size / ONE_MB);
        } else if ((size / ONE_KB) > 0) {
        	displaySize = String.format("%.2f KB",(float)size / ONE_KB);
        } else {
        	displaySize = String.format("%d B",size);
        }

        return displaySize;
	}
}
