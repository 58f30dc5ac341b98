package pl.pelritec.socrates.cryptoagent.crypto.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

/** Start options: locale, -t, -p, -save, -d, -o; an unknown option stops the start. */
public class CommandLineOptionsTest {

    @Test
    public void readsStartOptions() throws Exception {
        CommandLineOptions options = new CommandLineOptions(new String[] { "en", "-t", "-p", "-save", "-d" });
        assertEquals(Locale.ENGLISH, options.getLocale().get());
        assertTrue(options.isSystemTrayEnabled() && options.isPairingEnabled());
        assertTrue(options.useLocalCertificateStorage() && options.useDefaultDatabase());
        assertFalse(options.useXkmsConnection() || options.getPorts().isPresent());

        CommandLineOptions none = new CommandLineOptions(new String[] { "-o", "8025-8027" });
        assertFalse(none.getLocale().isPresent() || none.isSystemTrayEnabled() || none.isPairingEnabled());
        assertEquals(Arrays.asList("8025-8027"), none.getPorts().get());
    }

    @Test(expected = ParseException.class)
    public void refusesUnknownOption() throws Exception {
        new CommandLineOptions(new String[] { "-x" });
    }
}
