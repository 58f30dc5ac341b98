package pl.pelritec.procertum.asic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Fabryka obiektow {@link UniASiC}.
 */
public class UniASiCFactory {

    private UniASiCFactory() {
    }

    public static UniASiC getInstance() {
        return new ASiC();
    }

    /**
     * Odczyt kontenera: plik "mimetype", podpis "META-INF/*signatures*.xml" i pliki danych; podpis
     * przetwarza biblioteka XAdES.
     */
    private static class ASiC implements UniASiC {

        /**
         * String.matches tests the whole name, and ".*" also spans slashes.
         * "META-INF/signatures001.xml" and "META-INF/x/signatures.xml" match;
         * "META-INF/signature.xml" does not.
         */
        private static final String SIGNATURE_ENTRY = "META-INF/.*signatures.*\\.xml";

        /** @return wpisy kontenera (nazwa -> zawartosc) w kolejnosci z archiwum */
        private Map<String, byte[]> read(InputStream container) throws IOException {
            // LinkedHashMap keeps archive order, which decides which signature entry signature()
            // picks. For a repeated name, the later content replaces the earlier one but keeps the
            // first position.
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            ZipInputStream zip = new ZipInputStream(container);
            for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // Reads only up to the end of the current entry. The whole container is held
                    // in memory.
                    entries.put(entry.getName(), IOUtils.toByteArray(zip));
                }
            }
            return entries;
        }

        private byte[] signature(Map<String, byte[]> entries) {
            // The first matching entry in archive order wins; any further signature files are
            // ignored.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (entry.getKey().matches(SIGNATURE_ENTRY)) {
                    return entry.getValue();
                }
            }
            throw new IllegalArgumentException("Not an ASiC container with a XAdES signature");
        }

        @Override
        public byte[] getXAdESSignature(InputStream container) throws IOException {
            return signature(read(container));
        }

        @Override
        public List<SignatureInfo> getSignatures(InputStream container) throws IOException, PKIException {
            // The whole container is read, but only the signature bytes reach the XAdES library.
            return UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(getXAdESSignature(container)));
        }

        @Override
        public void validate(InputStream container) throws IOException, PKIException {
            Map<String, byte[]> entries = read(container);
            byte[] signature = signature(entries);
            byte[] data = null;
            // Counts every entry outside META-INF except "mimetype". Data keeps the last one seen,
            // but it is used only when the count is exactly 1.
            int dataObjects = 0;
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().startsWith("META-INF/") && !"mimetype".equals(entry.getKey())) {
                    data = entry.getValue();
                    dataObjects++;
                }
            }
            // ASiC-S: jeden obiekt danych, do ktorego odnosi sie podpis
            if (1 == dataObjects) {
                UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature), new ByteArrayInputStream(data));
            } else {
                // With no data entries, or with several, the signature is validated on its own and
                // no container data is passed.
                UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature));
            }
        }
    }
}
