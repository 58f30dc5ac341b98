// Stands in for the nCipher HSM reply envelope.
package com.ncipher.nfast.marshall;

public class M_Reply {
	public Object reply;
}
