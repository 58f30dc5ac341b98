package pl.pelritec.procertum.pdf;

import java.util.Properties;

import pl.pelritec.procertum.SignProperties;

/**
 * Ustawienia podpisu dokumentu PDF (m.in. wizualizacja podpisu: "pdf.signature.visible",
 * "pdf.signature.rectangle", "pdf.signature.image", "pdf.signature.page.no").
 */
public class PDFSignProperties extends SignProperties {

    private static final long serialVersionUID = 1L;

    public PDFSignProperties() {
    }

    /**
     * The defaults go to SignProperties and are used for keys this instance does not set itself.
     */
    public PDFSignProperties(Properties defaults) {
        super(defaults);
    }
}
