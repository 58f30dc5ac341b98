// Stands in for the Windows CryptoAPI bridge's OS check (be.brarivex.utils.OperatingSystem).
package be.brarivex.utils;

public final class OperatingSystem {
	private OperatingSystem() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
