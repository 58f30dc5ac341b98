/*
 * Fills a fixed-length byte buffer with output from an IAIK MD5- or SHA-1-based random generator
 * chosen by an integer code.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.security.random.MD5Random;
import iaik.security.random.SHA1Random;

public class RandomByteString {

    public static final int MD5_ALGORITHM = 1;
    public static final int SHA1_ALGORITHM = 2;

    private int         numBytes = 0;
    private byte[]      randomByteString = null;
    private int         algorithm = 0;

    /**
     * The buffer is allocated before the code is checked, so a negative numBytes throws
     * NegativeArraySizeException, while an unknown code throws CryptoManagerException.
     */
    public RandomByteString(int numBytes, int algorithm) throws CryptoManagerException {

	this.numBytes = numBytes;
	this.algorithm = algorithm;

	randomByteString = new byte[numBytes];

	switch( algorithm ) {

	    case MD5_ALGORITHM:
	    case SHA1_ALGORITHM:
		generate();
		break;
		
	    default:
	        throw new CryptoManagerException("Unknow algorithm ID.");
	}

    }

    /**
     * Refills the same array in place using a newly created generator on each call, so an array
     * obtained earlier from getRandomByteString sees the new bytes.
     */
    public void generate() {
	switch( algorithm ) {

	    case MD5_ALGORITHM:
		MD5Random md5Rnd = new MD5Random();
		md5Rnd.nextBytes(randomByteString);
		break;

	    case SHA1_ALGORITHM:
		SHA1Random sha1Rnd = new SHA1Random();
		sha1Rnd.nextBytes(randomByteString);
		break;

	}

    }

    public byte[] getRandomByteString() {

	return randomByteString;
    }

}
