/*
 * Locates a native library file on disk by checking candidate directories in order and returning
 * the full path of the first existing match, or null. Directories come from the working directory,
 * java.library.path and, on macOS, two system lib folders. In each directory up to three file-name
 * forms are tried, depending on the OS. Hits and misses are logged.
 */
package pl.pelritec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
	
	private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

	public static String findLibraryPathByName(String libraryName) {

		// The working directory comes first, so a copy there wins over any directory on
		// java.library.path.
		String paths = new File("").getAbsolutePath()+File.pathSeparator+System.getProperty("java.library.path");
		List<String> AllPaths = new ArrayList<String>();
		AllPaths.addAll(Arrays.asList(paths.split(File.pathSeparator)));
		if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
			AllPaths.add("/usr/lib");
			AllPaths.add("/usr/local/lib");
		}

		for (String temp : AllPaths) {
			log.debug("Przeszukiwanie katalogu " + new File(temp).getAbsolutePath());
			try {
				// Uses the JVM's platform naming, e.g. "foo" becomes foo.dll on Windows or
				// libfoo.so on Linux.
				String lib = temp + File.separator + System.mapLibraryName(libraryName);
				if (new File(lib).exists()) {
					log.info("Biblioteka " + libraryName + " została odnaleziona w " + temp);
					return lib;
				}else
					log.debug("Biblioteka " + libraryName + " nie została odnaleziona. Plik "+ lib +" nie istnieje");
			} catch (Throwable t) {
				log.error("Błąd podczas sprawdzania istnienia sterownika",t);
			}

			if (!org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
				try {
					// Outside Windows this also tries the bare name with .so and no lib prefix,
					// e.g. foo.so.
					String lib = temp + File.separator + libraryName + ".so";
					if (new File(lib).exists()) {
						log.info("Biblioteka " + libraryName + " zostala odnaleziona w " + temp);
						return lib;
					}else
						log.debug("Biblioteka " + libraryName + " nie została odnaleziona. Plik "+ lib +" nie istnieje");
				} catch (Throwable t) {
				}
			}

			if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
				try {
					String lib = temp + File.separator + "lib" + libraryName + ".dylib";
					if (new File(lib).exists()) {
						log
						.info("Biblioteka " + libraryName + " zostala odnaleziona w " + temp);
						return lib;
					}else
						log.debug("Biblioteka " + libraryName + " nie została odnaleziona. Plik "+ lib +" nie istnieje");
				} catch (Throwable t) {
					log.error("Błąd podczas sprawdzania istnienia sterownika",t);
				}
			}
		}
		log.debug("Biblioteka " + libraryName + " nie została odnaleziona w systemie.");
		return null;
	}
}
