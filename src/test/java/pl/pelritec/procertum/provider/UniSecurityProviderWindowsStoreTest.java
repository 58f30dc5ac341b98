package pl.pelritec.procertum.provider;

import static org.junit.Assert.fail;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.junit.Test;

import be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey;
import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

/** Off Windows the CryptoAPI bridge offers nothing: a Windows-store key is refused, not signed with another provider. */
public class UniSecurityProviderWindowsStoreTest {

    @Test
    public void windowsStoreKeyIsRefusedWhenTheStoreIsUnavailable() throws Exception {
        Security.addProvider(new CryptoAPIProvider());
        try {
            new UniSecurityProvider().getSignature("SHA256withRSA", 1, new CryptoAPIPrivateKey("RSA", 1));
            fail("a Windows-store key must not be usable here");
        } catch (NoSuchAlgorithmException expected) {
            // the CryptoAPI branch found no Windows signature service
        } finally {
            Security.removeProvider("MicrosoftCryptoAPIBridge");
        }
    }
}
