// Stands in for the Windows CryptoAPI bridge's RSA key handle.
package be.brarivex.cryptoapi.provider;

public class CryptoAPIRSAPrivateCrtKey extends CryptoAPIPrivateKey {
	private final int modulusLength;

	public CryptoAPIRSAPrivateCrtKey(int keyHandler, int modulusLength) {
		super("RSA", keyHandler);
		this.modulusLength = modulusLength;
	}

	public int getModulusLength() {
		return modulusLength;
	}

	public CryptoAPIPrivateKey getCAPIPrivateKey() {
		return this;
	}
}
