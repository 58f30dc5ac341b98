package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import static org.junit.Assert.fail;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;

/**
 * A card type whose driver is not on java.library.path (the lib folder of stubs/softhsm/make-token.sh, see the
 * surefire configuration) is reported as such, which GetCardsInfoHandler takes as "skip this card type".
 */
public class TokenInfoServiceTest {

    @Test
    public void cardTypeWithoutADriverIsReportedMissing() throws Exception {
        // Skipped without a SoftHSM configuration.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null);
        try {
            // A missing driver shows as IllegalStateException.
            new TokenInfoService(new DriversManager()).getTokenInfoList(CertumCardType.OBERTHUR, false);
            fail("no Oberthur driver, so no Oberthur card");
        } catch (IllegalStateException expected) {
        }
    }
}
