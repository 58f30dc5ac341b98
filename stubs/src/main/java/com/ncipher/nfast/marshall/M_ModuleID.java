// Stands in for the nCipher HSM module number.
package com.ncipher.nfast.marshall;

public class M_ModuleID {
	public long value;

	public M_ModuleID(long value) {
		this.value = value;
	}
}
