/*
 * Maps a 12-byte native structure of three 4-byte ints: magic, bit length and public exponent. It
 * offers read accessors and a readable summary.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeCallException;
import be.brarivex.nativecall.NativeInt;
import be.brarivex.nativecall.NativeStructure;

import java.util.ArrayList;
import java.util.List;

public class Struct_RSAPUBKEY extends NativeStructure {

	private static Integer[] elementsSize = { 4, 4, 4 };
	private static int lengthInBytes = 12;
	private static List<Integer> relAddresses = new ArrayList<>();

	public Struct_RSAPUBKEY() throws NativeCallException {
		super(lengthInBytes, elementsSize, relAddresses);
	}

	public Struct_RSAPUBKEY(int address) throws NativeCallException {
		super(lengthInBytes, elementsSize, relAddresses, address);
	}

	public NativeInt magic() throws NativeCallException {
		return NativeInt.newInstance(getNativeObjectElement(0));
	}

	public NativeInt bitlen() throws NativeCallException {
		return NativeInt.newInstance(getNativeObjectElement(1));
	}

	public NativeInt pubexp() throws NativeCallException {
		return NativeInt.newInstance(getNativeObjectElement(2));
	}
	
	@Override
	public String toString() {
		try {
			// The modulus length is bitlen divided by 8 with integer division. For example, 2048
			// gives 256, and 1020 gives 127.
			String str = "magic: " + magic().get() + ", bitlen:" + bitlen().get() + ", pubexp: " + pubexp().get()+ ", modulus len: " + bitlen().get()/8;
			// The summary is also written to standard output each time toString is called.
			System.out.println(str);
			return str;
			
		} catch (NativeCallException e) {
			e.printStackTrace();
		}
		// Reached only when reading a field throws. The stack trace is printed, and the inherited
		// toString is returned.
		return super.toString();
	}
}
