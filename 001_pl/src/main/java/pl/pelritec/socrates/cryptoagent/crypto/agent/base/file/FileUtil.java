package pl.pelritec.socrates.cryptoagent.crypto.agent.base.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Tworzy katalog wraz z brakującymi katalogami nadrzędnymi.
     *
     * @param directory katalog
     */
    public static void createDirectory(File directory) {
        // An existing directory is left as is. A failed mkdirs is only logged, so the caller gets
        // no error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOG.error("Nie można utworzyć katalogu {}", directory);
        }
    }

    private FileUtil() {
    }
}
