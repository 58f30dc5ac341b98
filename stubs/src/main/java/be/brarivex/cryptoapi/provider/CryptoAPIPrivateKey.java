// Stands in for the Windows CryptoAPI bridge's private key handle; no Windows key can exist here.
package be.brarivex.cryptoapi.provider;

import java.security.PrivateKey;

public class CryptoAPIPrivateKey implements PrivateKey {
	private final String algorithm;
	private final int keyHandler;

	public CryptoAPIPrivateKey(String algorithm, int keyHandler) {
		this.algorithm = algorithm;
		this.keyHandler = keyHandler;
	}

	public int keyHandler() {
		return keyHandler;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
