/*
 * Keeps a set of reason flags in the low nine bits of reasonsMask. addReasons ORs bits in,
 * intersectReasons ANDs them, and isFullMask reports when all nine bits are set. Every input is
 * checked with isValidMask first.
 */
package pl.pelritec.procertum.crl;

class ReasonFlagsMask {

	protected int reasonsMask = 0;

	// All nine reason flag bits set
	protected static final int ALL_REASONS_FLAGS = 511;

	public static final int ALL_REASONS = 511;

	public static boolean isValidMask(int sumOfReasonFlags) {
		// Any bit above the low nine makes the mask invalid: 512 & ~511 = 512, so it is rejected,
		// while 5 & ~511 = 0, so it passes.
		int invalidFlagsMask = sumOfReasonFlags & ~ALL_REASONS_FLAGS;
		return invalidFlagsMask == 0;
	}

	public int addReasons(int reasonsToSet) {
		if (!isValidMask(reasonsToSet)) {
			throw new IllegalArgumentException(
					"Niedopuszczalna wartość ReasonsFlag (" + reasonsToSet + ")");
		}
		reasonsMask |= reasonsToSet;
		return reasonsMask;
	}

	public void reset() {
		reasonsMask = 0;
	}

	public boolean isFullMask() {
		return reasonsMask == ALL_REASONS;
	}
	
	public boolean matchesMask(int maskInQuestion) {
		// XOR is zero only when the two masks are equal, so this tests exact equality, not whether
		// one is a subset of the other.
		int reasonsXOR = maskInQuestion ^ reasonsMask;
		return reasonsXOR == 0;
	}

	public int getReasonsMask() {
		return reasonsMask;
	}

	public void setReasonsMask(int reasons) {
		if (!isValidMask(reasons)) {
			throw new IllegalArgumentException("reasonsMask = " + reasons);
		}
		reasonsMask = reasons;
	}

	public int intersectReasons(int reasonsMaskIn) {
		if (!isValidMask(reasonsMaskIn)) {
			throw new IllegalArgumentException("reasonsMaskIn = "
					+ reasonsMaskIn);
		}
		this.reasonsMask &= reasonsMaskIn;
		return reasonsMask;
	}

}
