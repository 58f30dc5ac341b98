/*
 * Checked exception for CryptoAPI failures that records the Windows last-error code when it is
 * built.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.LastError;

public class CryptoAPIException extends Exception {

	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int errorCode;

	public CryptoAPIException() {
		super("CryptoAPI Exception");
	}

	public CryptoAPIException(String message) {
		// The error text, hex code and errorCode reflect what LastError reports when this
		// exception is built.
		super("CryptoAPI Exception: " + message + ". " + LastError.getLastErrorMessage() + " (LastWinError = "
				+ LastError.getLastErrorHex() + ")");
		errorCode = LastError.getLastError();
	}

	public CryptoAPIException(String message, Throwable cause) {
		super("CryptoAPI Exception: " + message + ". " + LastError.getLastErrorMessage() + " (LastWinError = "
				+ LastError.getLastErrorHex() + ")", cause);
		errorCode = LastError.getLastError();
	}

	public CryptoAPIException(Throwable cause) {
		super(cause);
		errorCode = LastError.getLastError();
	}

	public int getErrorCode() {
		return errorCode;
	}

}
