// Stands in for the nCipher HSM connection error raised when closing with requests pending.
package com.ncipher.nfast.connect;

public class HaveOutstandingRequests extends Exception {
	public HaveOutstandingRequests(String message) {
		super(message);
	}
}
