package pl.pelritec.swing.filefilters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang.StringUtils;

/**
 * Filtr plikow przyjmujacy katalogi i pliki o podanych rozszerzeniach (bez kropki, bez
 * rozrozniania wielkosci liter).
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter {

    private final String description;
    private final String[] extensions;

    /**
     * @param description opis filtra
     * @param extensionsInDescription czy dopisac do opisu liste rozszerzen, np. "Pliki XML (*.xml)"
     * @param extensions rozszerzenia bez kropki
     */
    public ExtensionFileFilter(String description, boolean extensionsInDescription, String... extensions) {
        // Example: ("Obrazy", true, "png", "JPG") gives "Obrazy (*.png, *.JPG)"; the description
        // keeps the given case because it is built before lowercasing.
        this(extensionsInDescription && extensions.length > 0 ? description + " (*." + StringUtils.join(extensions, ", *.") + ")" : description,
            extensions);
    }

    /**
     * @param description pelny opis filtra
     * @param extensions rozszerzenia bez kropki
     */
    protected ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        // The filter keeps its own array, so later changes to the caller's array do not affect
        // matching; a null element throws here.
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            // Locale.ROOT makes lowercasing independent of the user's locale, e.g. the Turkish
            // dotless i.
            this.extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
        }
    }

    /**
     * @return czy nazwa pliku konczy sie jednym z rozszerzen filtra
     */
    protected boolean hasExtension(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // The dot is part of the match: "xml" accepts "a.xml" but not "axml".
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(File file) {
        // Directories pass so the user can still open them in the chooser.
        return file.isDirectory() || hasExtension(file);
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String[] getExtensions() {
        // Returns a copy, so callers cannot alter the lowercased extensions used for matching.
        return extensions.clone();
    }

    @Override
    public String toString() {
        return description;
    }
}
