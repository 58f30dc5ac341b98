// Stands in for the Windows CryptoAPI bridge provider: off Windows it registers no service, so the Windows store is unavailable.
package be.brarivex.cryptoapi.provider;

import java.security.Provider;

import org.slf4j.LoggerFactory;

public class CryptoAPIProvider extends Provider {
	public CryptoAPIProvider() {
		super("MicrosoftCryptoAPIBridge", "1.0", "Windows CryptoAPI bridge (unavailable on this system)");
		LoggerFactory.getLogger(CryptoAPIProvider.class).info("Magazyn systemowy Windows (CryptoAPI) niedostępny w tym systemie");
	}
}
