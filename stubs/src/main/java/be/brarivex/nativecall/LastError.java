// Stands in for the Windows CryptoAPI bridge's last-error reader: no Windows error exists here, so it reports 0.
package be.brarivex.nativecall;

public final class LastError {
	private LastError() {
	}

	public static int getLastError() {
		return 0;
	}

	public static String getLastErrorHex() {
		return "0x" + Integer.toHexString(getLastError());
	}

	public static String getLastErrorMessage() {
		return "Windows CryptoAPI unavailable on this system";
	}
}
