// Stands in for the Windows CryptoAPI bridge's native loader: its Windows DLL is not shipped, so loading fails.
package be.brarivex.utils;

public final class NativeLoader {
	private NativeLoader() {
	}

	public static void loadLibrary(String name) {
		throw new UnsatisfiedLinkError("Windows CryptoAPI library " + name + " unavailable on this system");
	}
}
