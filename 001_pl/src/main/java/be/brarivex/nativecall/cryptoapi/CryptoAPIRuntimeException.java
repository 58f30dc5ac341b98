/*
 * Unchecked wrapper that carries a CryptoAPIException through code that cannot throw checked
 * exceptions.
 */
package be.brarivex.nativecall.cryptoapi;

public class CryptoAPIRuntimeException extends RuntimeException {

	public CryptoAPIRuntimeException(CryptoAPIException cause) {
		super(cause);
	}

	public int getErrorCode() {
		// The cast holds because the only constructor takes a CryptoAPIException as cause.
		return ((CryptoAPIException) this.getCause()).getErrorCode();
	}

	@Override
	public String getMessage() {
		return this.getCause().getMessage();
	}
}
