package pl.pelritec.socrates.cryptoagent.crypto.agent;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

/** An unknown start option stops the start. */
public class CommandLineOptionsTest {

    @Test(expected = ParseException.class)
    public void refusesUnknownOption() throws Exception {
        // Parsing happens in the constructor, so constructing alone must throw.
        new CommandLineOptions(new String[] { "-x" });
    }
}
