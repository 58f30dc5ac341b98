/*
 * Maps a 28-byte native structure of seven 4-byte fields onto NativeStructure. It is either
 * allocated fresh or laid over an existing address, and selected fields are exposed as NativeInt
 * objects.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.NativeCallException;
import be.brarivex.nativecall.NativeInt;
import be.brarivex.nativecall.NativeStructure;

import java.util.ArrayList;
import java.util.List;

public class Struct_CRYPT_KEY_PROV_INFO extends NativeStructure {

	private static Integer[] elementsSize = { 4, 4, 4, 4, 4, 4, 4 };
	/**
	 * 28 is 7 fields times 4 bytes, the sum of elementsSize.
	 */
	private static int lengthInBytes = 28;
	/**
	 * One list shared by every instance and handed to NativeStructure.
	 */
	private static List<Integer> relAddresses = new ArrayList<>();

	public Struct_CRYPT_KEY_PROV_INFO() throws NativeCallException {
		super(lengthInBytes, elementsSize, relAddresses);
	}

	public Struct_CRYPT_KEY_PROV_INFO(int address) throws NativeCallException {
		super(lengthInBytes, elementsSize, relAddresses, address);
	}

	public NativeInt pwszContainerName() throws NativeCallException {
		// The first two accessors wrap the address of the field slot itself through the NativeInt
		// constructor, not the value it holds.
		return new NativeInt(getAddressOfElement(0));
	}

	public NativeInt pwszProvName() throws NativeCallException {
		return new NativeInt(getAddressOfElement(1));
	}
	
	public NativeInt dwProvType() throws NativeCallException {
		// This reads the fourth 4-byte slot through newInstance.
		return NativeInt.newInstance(getNativeObjectElement(3));
	}

	public NativeInt dwFlags() throws NativeCallException {
		return NativeInt.newInstance(getNativeObjectElement(4));
	}

	public NativeInt cProvParam() throws NativeCallException {
		return NativeInt.newInstance(getNativeObjectElement(5));
	}
}
