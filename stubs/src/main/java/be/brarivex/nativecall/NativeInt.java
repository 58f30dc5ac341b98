// Stands in for the Windows CryptoAPI bridge's native int holder.
package be.brarivex.nativecall;

public class NativeInt {
	private final int value;

	public NativeInt(int value) {
		this.value = value;
	}

	public static NativeInt newInstance(Object nativeObject) throws NativeCallException {
		if (!(nativeObject instanceof Number)) {
			throw new NativeCallException("Not a native int: " + nativeObject);
		}
		return new NativeInt(((Number) nativeObject).intValue());
	}

	public int get() {
		return value;
	}
}
