package pl.pelritec.socrates.cryptoagent.crypto.agent.e;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Klasa umożliwiająca przetworzenie zadeklarowanych przez użytkownika w pliku konfiguracyjnym portów.
 * 1. Format rozpatrywanych wartości port1,port2,port3 itd..
 * <p>
 * 2. Format rozpatrywanych wartości port1-port2
 */

public class PortParser {

    private static final String DASH = "-";
    /**
     * A port or a range: "80-81" matches whole, and a single-digit port such as "8" is found too.
     */
    private static final String PORT_RANGE_PATTERN = "([0-9]+(?:\\s*\\-\\s*[0-9]+)?)";

    /**
     * Metoda wyodrębnia z wartości zadeklarowanych przez użytkownika w pliku konfiguracyjnym numery portów
     * lub zakresy portów (bez białych znaków) w formacie tekstu.
     *
     * @param value może być albo pojedynczymi numerami portów oddzielonych przecinkiem lub zakresem np. 1025-1234
     * @return lista numerów lub zakresów portów w postaci tekstu
     */
    public static List<String> parseStringPorts(String value) {
        if (value == null)
            throw new IllegalArgumentException("Value cannot be null");
        List<String> ports = new ArrayList<>();
        Pattern p = Pattern.compile(PORT_RANGE_PATTERN);
        Matcher m = p.matcher(value);

        // Non-matching text such as commas is skipped; empty input yields an empty list.
        while (m.find()) {
            // Strips inner spaces, so "1025 - 1234" becomes "1025-1234".
            ports.add(m.group(1).replaceAll("\\s+", ""));
        }
        return ports;
    }
}
