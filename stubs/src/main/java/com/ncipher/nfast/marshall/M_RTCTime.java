// Stands in for the nCipher HSM real-time-clock value (seconds in two words).
package com.ncipher.nfast.marshall;

public class M_RTCTime {
	public M_Word currenttimehigh;
	public M_Word currenttimelow;

	public static class M_Word {
		public long value;
	}
}
