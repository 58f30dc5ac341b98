package pl.pelritec.procertum.util;

import org.apache.commons.lang.ArrayUtils;

/**
 * Domyslny dostawca wiadomosci: teksty z pakietu zasobow biblioteki ({@link ResourceMessageProvider}),
 * z podstawieniem parametrow %0, %1, ...; brakujacy kod jest zwracany jako tekst wiadomosci.
 */
class DefaultMessageProvider implements MessageProvider {

    private final ResourceMessageProvider resources = new ResourceMessageProvider();

    public String getMessage(String code) {
        return resources.getMessage(code);
    }

    public String getMessage(String code, String param) {
        // The code doubles as the default text, so an unknown code comes back as the message
        // itself; the single param becomes %0.
        return resources.getMessage(code, code, new String[] {param});
    }

    public String getMessage(String code, String[] params) {
        return resources.getMessage(code, params);
    }

    public String getMessage(String code, String startParams, String[] endParams) {
        // startParams becomes %0 and endParams follow from %1; null endParams counts as empty.
        // Example: ("X", {"a","b"}) gives %0=X, %1=a, %2=b.
        return resources.getMessage(code, code, (String[]) ArrayUtils.add(endParams == null ? new String[0] : endParams, 0, startParams));
    }
}
