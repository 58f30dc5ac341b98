// Stands in for IAIK's passphrase utilities (fixString, used by SMimeServiceImpl for signer names).
package iaik.apps.util.passphrase;

public final class Util {
	private Util() {
	}

	/** Trims and drops control characters, so the text shows on one line. */
	public static String fixString(String s) {
		return s == null ? null : s.replaceAll("\\p{Cntrl}", " ").trim();
	}
}
