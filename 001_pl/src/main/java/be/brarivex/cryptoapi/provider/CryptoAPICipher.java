/*
 * Base cipher service that lets a cipher be initialized only on Windows and only in one of the
 * four standard Cipher modes. It records the key and mode for subclasses, which read them in their
 * own final-step methods. The three engineInit overloads run the same two checks in the same
 * order. Only the overload without parameters also stores the SecureRandom.
 */
package be.brarivex.cryptoapi.provider;

import be.brarivex.utils.OperatingSystem;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CryptoAPICipher extends CipherSpi {
	private static final Logger log = LoggerFactory.getLogger( CryptoAPICipher.class);
	/**
	 * The mode starts at this value, which equals none of the Cipher mode constants, so a subclass
	 * that switches on mode before any engineInit matches no case.
	 */
	private static final int NOT_INITIALIZED = 0;
	/**
	 * Every engineInit overload assigns the caller's key object directly, without copying it.
	 * Subclasses cast it to their own key type.
	 */
	protected Key key;
	protected int mode = NOT_INITIALIZED;
	/**
	 * Only the three-argument engineInit sets this field; the other overloads leave any earlier
	 * value in place.
	 */
	protected SecureRandom secureRandom;

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		log.debug( "Wywołanie metody engineInit(mode, key, algorithmParameters, secureRandom)");
		// The platform check runs before the mode check, so off Windows even an invalid mode ends
		// in InvalidKeyException rather than IllegalArgumentException.
		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException( "Only available on Windows Operating System.");
		}

		// For example, Cipher.ENCRYPT_MODE passes, while 0 throws IllegalArgumentException.
		// Because the fields are assigned after this switch, a rejected call leaves key and mode
		// as they were.
		switch (opmode) {
			case Cipher.DECRYPT_MODE:
			case Cipher.ENCRYPT_MODE:
			case Cipher.WRAP_MODE:
			case Cipher.UNWRAP_MODE:
				break;
			default:
				throw new IllegalArgumentException( "Incorrect cipher mode.");
		}
		// The params and random arguments are not used by this overload.
		this.key = key;
		this.mode = opmode;
	}

	protected byte[] engineGetIV() {
		log.debug( "Wywołanie metody engineGetIV()");
		return null;
	}

	protected int engineGetOutputSize(int inputLen) {
		log.debug( "Wywołanie metody engineGetOutputSize(i)");
		return 0;
	}

	protected AlgorithmParameters engineGetParameters() {
		log.debug( "Wywołanie metody engineGetParameters()");
		return null;
	}

	/**
	 * This overload runs the same checks as the one above and ignores both spec and random.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		log.debug( "Wywołanie metody engineInit(mode, key, algorithmParameterSpec, secureRandom)");
		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException( "Only available on Windows Operating System.");
		}

		switch (opmode) {
			case Cipher.DECRYPT_MODE:
			case Cipher.ENCRYPT_MODE:
			case Cipher.WRAP_MODE:
			case Cipher.UNWRAP_MODE:
				break;
			default:
				throw new IllegalArgumentException( "Incorrect cipher mode.");
		}
		this.key = key;
		this.mode = opmode;
	}

	/**
	 * This is the only overload that keeps the supplied SecureRandom.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		log.debug( "Wywołanie metody engineInit(mode, key, secureRandom)");
		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException( "Only available on Windows Operating System.");
		}

		switch (opmode) {
			case Cipher.DECRYPT_MODE:
			case Cipher.ENCRYPT_MODE:
			case Cipher.WRAP_MODE:
			case Cipher.UNWRAP_MODE:
				break;
			default:
				throw new IllegalArgumentException( "Incorrect cipher mode.");
		}

		this.key = key;
		this.mode = opmode;
		this.secureRandom = random;
	}

	/**
	 * The mode name is accepted without inspection, so no name makes this throw
	 * NoSuchAlgorithmException.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		log.debug( "Wywołanie metody engineSetMode(s)");
	}

	/**
	 * The padding name is likewise accepted without inspection.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		log.debug( "Wywołanie metody engineSetPadding(s)");
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		log.debug( "Wywołanie metody engineUpdate(input, inputOffset, inputLen, output, outputOffset)");
		return 0;
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		log.debug( "Wywołanie metody engineUpdate(input, inputOffset, inputLen)");
		return null;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		log.debug( "Wywołanie metody engineWrap(key)");
		return null;
	}
}
