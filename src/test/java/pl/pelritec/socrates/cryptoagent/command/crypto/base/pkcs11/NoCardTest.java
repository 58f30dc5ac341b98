package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest;

/**
 * The driver is there but its token store is empty (SoftHSM reads it once per JVM, so this runs in a JVM of its own).
 */
public class NoCardTest {

    @Test
    public void withoutATokenNoCardIsFound() throws Exception {
        // Skipped without a SoftHSM configuration.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null);
        File dir = CardCommandsTest.makeToken("Removed", "123456", "87654321");
        // Children are deleted before their folders (reverse order), and the tokens folder itself
        // is kept, so the store exists but is empty.
        try (Stream<Path> files = Files.walk(new File(dir, "tokens").toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.endsWith("tokens")).forEach(p -> p.toFile().delete());
        }
        try {
            // With no token, the lookup is expected to throw TokenException.
            new TokenInfoService(new DriversManager()).getTokenInfoList(CertumCardType.GEMALTO, false);
            fail("no token, so no card");
        } catch (TokenException expected) {
            // GetCardsInfoHandler answers with no card of this type
        }
    }
}
