package pl.pelritec.socrates.cryptoagent.command.crypto.base.library;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Odnajduje biblioteki natywne (sterowniki) dołączone do aplikacji: w katalogu aplikacji i w jego
 * podkatalogu "lib".
 */
public class NativeLibraryUtil {

    private static final Logger log = LoggerFactory.getLogger(NativeLibraryUtil.class);

    private NativeLibraryUtil() {
    }

    /**
     * @param libraryName nazwa biblioteki bez prefiksu i rozszerzenia, np. "crypto3PKCS"
     * @return plik biblioteki albo pusty, gdy aplikacja jej nie zawiera
     */
    public static Optional<File> getLibraryPath(String libraryName) {
        File applicationDir;
        try {
            // Run from a jar, the location is the jar file, so its parent is the application
            // directory; run from classes, it is the directory itself.
            File location = new File(NativeLibraryUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            applicationDir = location.isFile() ? location.getParentFile() : location;
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            log.debug("Nie ustalono katalogu aplikacji", e);
            return Optional.empty();
        }
        // The application directory is checked before lib, and the first match wins.
        for (File dir : new File[] { applicationDir, new File(applicationDir, "lib") }) {
            // Adds the platform prefix and suffix, e.g. "crypto3PKCS" becomes crypto3PKCS.dll on
            // Windows and libcrypto3PKCS.so on Linux.
            File library = new File(dir, System.mapLibraryName(libraryName));
            if (library.isFile()) {
                return Optional.of(library);
            }
        }
        return Optional.empty();
    }
}
