package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;

/**
 * The driver is there but its token store is empty (SoftHSM reads it once per JVM, so this runs in a JVM of its own).
 */
public class NoCardTest {

    @Test
    public void withoutATokenNoCardIsFound() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        Assume.assumeTrue("SOFTHSM2_CONF is not set", conf != null);
        File dir = new File(conf).getAbsoluteFile().getParentFile();
        Process script = new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", dir.getPath(), "Removed", "123456", "87654321").redirectErrorStream(true).start();
        assertEquals(new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, script.waitFor());
        try (Stream<Path> files = Files.walk(new File(dir, "tokens").toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.endsWith("tokens")).forEach(p -> p.toFile().delete());
        }
        try {
            new TokenInfoService(new DriversManager()).getTokenInfoList(CertumCardType.GEMALTO, false);
            fail("no token, so no card");
        } catch (TokenException expected) {
            // GetCardsInfoHandler answers with no card of this type
        }
    }
}
