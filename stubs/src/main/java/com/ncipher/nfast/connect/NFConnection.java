// Stands in for the nCipher HSM connection: no HSM is attached here, so connecting fails.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;

public class NFConnection {
	public NFConnection(int priority) throws java.io.IOException {
		throw new java.io.IOException("nCipher HSM unavailable: no hardserver on this system");
	}

	public M_Reply transact(M_Command command) throws java.io.IOException {
		throw new java.io.IOException("nCipher HSM unavailable");
	}

	public void close(boolean force) throws HaveOutstandingRequests {
	}
}
