package pl.pelritec.swing.filefilters;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Filtr plikow przyjmujacy katalogi i wszystkie pliki poza plikami o podanych rozszerzeniach.
 */
public class AcceptAllExceptExtensionFileFilter extends ExtensionFileFilter {

    /**
     * @param extensions rozszerzenia wykluczone (bez kropki); pusta lista przyjmuje wszystko
     */
    public AcceptAllExceptExtensionFileFilter(String description, boolean extensionsInDescription, String... extensions) {
        // Example: ("Dokumenty", true, "xml", "pdf") gives "Dokumenty (oprócz *.xml, *.pdf)"; the
        // two-argument super constructor is used so no second suffix is added.
        super(extensionsInDescription && extensions.length > 0 ? description + " (oprócz *." + StringUtils.join(extensions, ", *.") + ")"
            : description, extensions);
    }

    @Override
    public boolean accept(File file) {
        // Directories always pass, so the chooser can still be navigated.
        return file.isDirectory() || !hasExtension(file);
    }
}
