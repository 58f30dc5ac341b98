// Stands in for the Windows CryptoAPI bridge's native structure: native memory is not reachable here, so creating one fails.
package be.brarivex.nativecall;

import java.util.List;

public abstract class NativeStructure {
	protected NativeStructure(int lengthInBytes, Integer[] elementsSize, List<Integer> relAddresses) throws NativeCallException {
		throw new NativeCallException("Windows CryptoAPI unavailable on this system");
	}

	protected NativeStructure(int lengthInBytes, Integer[] elementsSize, List<Integer> relAddresses, int address) throws NativeCallException {
		this(lengthInBytes, elementsSize, relAddresses);
	}

	protected int getAddressOfElement(int index) throws NativeCallException {
		throw new NativeCallException("Windows CryptoAPI unavailable on this system");
	}

	protected Object getNativeObjectElement(int index) throws NativeCallException {
		throw new NativeCallException("Windows CryptoAPI unavailable on this system");
	}
}
