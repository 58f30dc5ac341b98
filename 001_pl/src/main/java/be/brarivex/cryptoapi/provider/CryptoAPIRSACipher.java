/*
 * Performs RSA decryption through the Windows CryptoAPI native calls, using a
 * CryptoAPIRSAPrivateCrtKey. Each engineInit override first rejects any other key type and then
 * defers to the base class for the platform and mode checks. engineDoFinal validates the bounds
 * and copies the requested slice of input. In decrypt mode it reverses the slice's byte order and
 * passes it, with the key's native handle, to CryptDecrypt. The buffer variant checks that the
 * plaintext fits before copying it out. Native CryptoAPIException failures are rethrown as
 * CryptoAPIRuntimeException.
 */
package be.brarivex.cryptoapi.provider;

import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoAPIException;
import be.brarivex.nativecall.cryptoapi.CryptoAPIRuntimeException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoAPIRSACipher extends CryptoAPICipher {
	private static final Logger log = LoggerFactory.getLogger( CryptoAPIRSACipher.class);
	/**
	 * The block size is the modulus length reported by the key. The cast holds because every
	 * engineInit override accepts only this key type.
	 */
	protected int engineGetBlockSize() {
		return ( (CryptoAPIRSAPrivateCrtKey) this.key).getModulusLength();
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		log.debug( "Wywołanie metody engineInit(mode, key, algorithmParameters, secureRandom) (algorytm RSA)");
		// The key type is checked before super runs, so a wrong key type is reported with this
		// message even when the platform check would also fail.
		if (!(key instanceof CryptoAPIRSAPrivateCrtKey)) {
			throw new InvalidKeyException( "The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}
		super.engineInit( opmode, key, params, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		log.debug( "Wywołanie metody engineInit(mode, key, algorithmParameterSpec, secureRandom) (algorytm RSA)");
		if (!(key instanceof CryptoAPIRSAPrivateCrtKey)) {
			throw new InvalidKeyException( "The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}
		super.engineInit( opmode, key, spec, random);
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		log.debug( "Wywołanie metody engineInit(mode, key, secureRandom) (algorytm RSA)");
		if (!(key instanceof CryptoAPIRSAPrivateCrtKey)) {
			throw new InvalidKeyException( "The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}
		super.engineInit( opmode, key, random);
	}

	protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
		log.debug( "Wywołanie metody doFinal(input, inputStartOffset, inputSize) algorytm RSA");

		if (null == input) {
			throw new IllegalArgumentException( "Parameter input is null.");
		}
		// The slice must start inside the array and end within it. With a 128-byte input, offset 0
		// and len 128 pass, but offset 128 fails even when len is 0, so an empty input array is
		// always rejected here.
		if (offset < 0 || offset >= input.length || offset + len > input.length) {
			throw new IllegalBlockSizeException();
		}
		// subarray returns a new array, so the in-place reversal done later never alters the
		// caller's buffer.
		input = ArrayUtils.subarray( input, offset, offset + len);
		// Decryption runs only when the stored mode is DECRYPT_MODE.
		switch (this.mode) {
			case Cipher.DECRYPT_MODE:
				return doFinalDecrypt( input);
		}
		return null;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		log.debug( "Wywołanie metody doFinal(input, inputStartOffset, inputSize, output, outputStartOffset) algorytm RSA");
		if (null == input) {
			throw new IllegalArgumentException( "Parameter input is null.");
		}

		if (null == output) {
			throw new IllegalArgumentException( "Parameter output is null.");
		}
		if (inputOffset < 0 || inputOffset >= input.length || inputOffset + inputLen > input.length) {
			throw new IllegalBlockSizeException();
		}
		// This check only requires outputOffset to point inside the output buffer. Whether the
		// plaintext fits is checked after decryption, once its length is known.
		if (outputOffset < 0 || outputOffset >= output.length) {
			throw new ShortBufferException();
		}
		input = ArrayUtils.subarray( input, inputOffset, inputOffset + inputLen);
		switch (this.mode) {
			case Cipher.DECRYPT_MODE:
				return doFinalDecrypt( input, output, outputOffset);
		}
		return 0;
	}

	private byte[] doFinalDecrypt(byte[] input)throws IllegalBlockSizeException, BadPaddingException {
		try {
			log.debug( "Deszyfrowanie RSA");
			log.debug( "Odwrócenie kolejności bajtów w zaszyfrowanych danych");
			// The byte order of the ciphertext copy is reversed in place before the native call.
			ArrayUtils.reverse( input);
			log.debug( "Wywołanie JNI metoda: CryptDecrypt()");
			// A new CryptoAPICalls is created for each call, and the handle is taken from the
			// key's CAPI private key.
			return new CryptoAPICalls().CryptDecrypt( ( (CryptoAPIRSAPrivateCrtKey) this.key).getCAPIPrivateKey().keyHandler(), 0, true, 0, input);
		} catch (CryptoAPIException e) {
			throw new CryptoAPIRuntimeException( e);
		}
	}

	private int doFinalDecrypt(byte[] input, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		try {
			log.debug( "Deszyfrowanie RSA");
			log.debug( "Odwrócenie kolejności bajtów w zaszyfrowanych danych");
			ArrayUtils.reverse( input);
			log.debug( "Wywołanie JNI metoda: CryptDecrypt()");
			byte[] output2 = new CryptoAPICalls().CryptDecrypt( ( (CryptoAPIRSAPrivateCrtKey) this.key).getCAPIPrivateKey().keyHandler(), 0, true, 0, input);

			// For example, with a 256-byte output buffer, offset 200 and 60 decrypted bytes, i is
			// 260, so ShortBufferException is thrown and output is left untouched. With 56
			// decrypted bytes, positions 200 to 255 are filled and 56 is returned.
			int i = outputOffset + output2.length;
			if (i > output.length) {
				log.error( "Wielkoś odszyfrowanych danych jest zbyt duża");
				throw new ShortBufferException();
			}
			log.debug( "Wstawienie odszyfrowanych danych do podanego bufora");
			// Incrementing outputOffset changes only the local copy of the parameter; the caller's
			// value is unaffected.
			for (byte b : output2) {
				output[outputOffset++] = b;
			}
			return output2.length;
		} catch (CryptoAPIException e) {
			throw new CryptoAPIRuntimeException( e);
		}
	}
}
