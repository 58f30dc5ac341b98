/*
 * Pulls port entries out of free-form text in order of appearance. Each single number or
 * "low-high" range becomes one string with its whitespace removed, and other characters are
 * skipped.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortsParser {

    private static final String PORT_SCOPE_DELIMITER = "-";
    /**
     * For "80, 8000 - 8080;x" the matches are "80" and "8000 - 8080"; ", " and ";x" contain no
     * digits and are skipped.
     */
    private static final String PORTS_REGEX = "([0-9]+(?:\\s*\\-\\s*[0-9]+)?)";

    public static List<String> parseStringPorts(String value) {
        // An empty string gives an empty list; only null is rejected.
        if(value == null)
            throw new IllegalArgumentException("Value cannot be null");
        List<String> parsedGroups = new ArrayList<>();
        Pattern pattern = Pattern.compile(PORTS_REGEX);
        Matcher matcher = pattern.matcher(value);
        while(matcher.find()) {
            String group = matcher.group(1);
            // "8000 - 8080" becomes "8000-8080". Digits stay as text and are never converted to
            // numbers.
            group = group.replaceAll("\\s+", "");
            parsedGroups.add(group);
        }
        return parsedGroups;
    }
}
