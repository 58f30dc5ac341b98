package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Optional;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;

/**
 * The card is a SoftHSM token made by stubs/softhsm/make-token.sh in the folder of SOFTHSM2_CONF, whose lib
 * folder must be on java.library.path (see the surefire configuration).
 */
public class TokenInfoServiceTest {

    private static final String LABEL = "AgentTestCard";
    private static final String PIN = "123456";

    private static File dir;
    private static DriversManager driversManager;

    @BeforeClass
    public static void makeDriverLinks() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        Assume.assumeTrue("SOFTHSM2_CONF is not set", conf != null);
        dir = new File(conf).getAbsoluteFile().getParentFile();
        makeToken(dir, LABEL);
        driversManager = new DriversManager();
    }

    /** Makes the token and the driver links; the token is read when the driver is first initialised in this JVM. */
    static void makeToken(File dir, String label) throws IOException, InterruptedException {
        Process script = new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", dir.getPath(), label, PIN, "87654321").redirectErrorStream(true).start();
        String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, script.waitFor());
    }

    @Test
    public void reportsTheTokenOfItsCardTypeAndNoCardWithoutADriver() throws Exception {
        TokenInfoService service = new TokenInfoService(driversManager);
        TokenInfo token = service.getTokenInfo(Optional.empty(), CertumCardType.GEMALTO, false, null);
        assertEquals(LABEL, token.getLabel().trim());
        assertEquals(16, token.getSerialNumber().trim().length());
        try {
            service.getTokenInfoList(CertumCardType.OBERTHUR, false);
            fail("no Oberthur driver, so no Oberthur card");
        } catch (IllegalStateException expected) {
            // GetCardsInfoHandler skips such a card type
        }
    }

    @Test
    public void keyPairGeneratedOnTheTokenSigns() throws Exception {
        String serialNumber = new TokenInfoService(driversManager).getTokenInfo(Optional.empty(), CertumCardType.GEMALTO, false, null).getSerialNumber();
        UniPkcs11 pkcs11 = UniPkcs11.getInstance(driversManager.getDriver(CertumCardType.GEMALTO, CertificateType.nonQualified));
        KeyPair keyPair = pkcs11.generateRSAKeyPair(serialNumber, PIN.toCharArray(), null, 2048);
        byte[] data = "dane do podpisu".getBytes(StandardCharsets.UTF_8);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        assertTrue(signer.getProvider().getName().startsWith("IAIKPKCS11"));

        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
