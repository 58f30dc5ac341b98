// Stands in for the Windows CryptoAPI bridge's native-call error.
package be.brarivex.nativecall;

public class NativeCallException extends Exception {
	public NativeCallException(String message) {
		super(message);
	}
}
