/*
 * Derives a MAC key from a shared secret and password-based MAC parameters. It maps the one-way
 * function and MAC OIDs to internal codes, appends the salt to the secret, and digests the result
 * iterationCount times. The final digest becomes the key, returned as an IAIK SecretKey named
 * after the MAC algorithm.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import pl.pelritec.cmp.PBMParameter;
import pl.pelritec.pki.util.OIDs;

public class SecretSymmetricalKey {

    /**
     * Codes for the one-way function; shortCutAlgorithm staying 0 means none of the four OIDs
     * matched.
     */
    private static final int MD2_ALGORITHM      = 1;
    private static final int MD5_ALGORITHM      = 2;
    private static final int SHA_ALGORITHM      = 3;
    private static final int SHA1_ALGORITHM     = 4;

    private static final int HMACMD5_ALGORITHM  = 5;
    private static final int HMACSHA1_ALGORITHM = 6;

    private static final String HMACMD5_ALG_STR = "HMAC-MD5";
    private static final String HMACSHA1_ALG_STR = "HMAC-SHA1";

    private int         shortCutAlgorithm = 0;
    private int         macAlgorithm = 0;
    private String      macAlgStr = "";
    private int         iterationCount = 0;
    private PBMParameter pBMParameter = null;

    private byte[]      secretSymmetricalKey = null;
    private byte[]      secret = null;
    private byte[]      secretAndSalt = null;


    /**
     * Throws CryptoManagerException for an unsupported one-way function, a non-positive iteration
     * count, or a MAC OID whose name is neither HMAC-MD5 nor HMAC-SHA1; e.g. a 4-byte secret and
     * an 8-byte salt give a 12-byte input to generate.
     */
    public SecretSymmetricalKey(byte[] secret, PBMParameter pBMParameter) throws CryptoManagerException, IOException {

	this.secret = secret;
	this.pBMParameter = pBMParameter;

	if( pBMParameter.getOwf().equals(AlgorithmID.md2) )
	    shortCutAlgorithm = MD2_ALGORITHM;

	if( pBMParameter.getOwf().equals(AlgorithmID.md5) )
	    shortCutAlgorithm = MD5_ALGORITHM;

	if( pBMParameter.getOwf().equals(AlgorithmID.sha) )
	    shortCutAlgorithm = SHA_ALGORITHM;

	if( pBMParameter.getOwf().equals(AlgorithmID.sha1) ) 
	    shortCutAlgorithm = SHA1_ALGORITHM;

	if( shortCutAlgorithm == 0 )
	    throw new CryptoManagerException("Unknow owf algorithm ID.");

	iterationCount = ((BigInteger)pBMParameter.getIterationCount().getValue()).intValue();

	if( iterationCount <= 0 )
	    throw new CryptoManagerException("IterationCount is less than or equal to zero.");

	String macAlg = OIDs.getOIDName(pBMParameter.getMac().getAlgorithm().getID());
	
	if( macAlg.equals(HMACMD5_ALG_STR) )
	    macAlgorithm = HMACMD5_ALGORITHM;

	if( macAlg.equals(HMACSHA1_ALG_STR) )
	    macAlgorithm = HMACSHA1_ALGORITHM;
	
	if( macAlgorithm == 0 )
	    throw new CryptoManagerException("Unknow mac algorithm ID.");

	byte[] salt = pBMParameter.getSalt().getWholeValue();

	secretAndSalt = new byte[secret.length + salt.length];

	System.arraycopy(secret, 0, secretAndSalt, 0, secret.length);
	System.arraycopy(salt, 0, secretAndSalt, secret.length, salt.length);

        generate();

    }


    /**
     * Each round replaces secretAndSalt by its digest, so the key length is the one-way function's
     * output (16 bytes for MD2 or MD5, 20 for SHA) whatever the MAC. A second call continues
     * hashing from the previous result rather than from secret and salt.
     */
    public void generate() {
	MessageDigest md = null;
        String alg = "";
	
	switch( shortCutAlgorithm ) {

	    case MD2_ALGORITHM:
		alg = "MD2";
		break;
		
	    case MD5_ALGORITHM:
		alg = "MD5";
		break;

	    case SHA_ALGORITHM:
	    case SHA1_ALGORITHM:
		alg = "SHA";
		break;

	}

	try {

	    // Requires the IAIK provider to be registered; if it is missing or lacks the digest, the
	    // error is printed and the key stays null.
	    md = MessageDigest.getInstance(alg, "IAIK");

	    int i = 0;
	    
	    for(i=0; i < iterationCount; i++) {
		secretAndSalt = md.digest(secretAndSalt);
	    }
	    
	} catch (NoSuchAlgorithmException ex ) {
	    ex.printStackTrace();
	    return;
	} catch (NoSuchProviderException ex ) {
	    ex.printStackTrace();
	    return;
	}
	
	int byteNum = 0;

	switch( macAlgorithm ) {
	    case HMACMD5_ALGORITHM:
		macAlgStr = HMACMD5_ALG_STR;
		byteNum = 16;
		break;
		
	    case HMACSHA1_ALGORITHM:
		macAlgStr = HMACSHA1_ALG_STR;
		byteNum = 20;
		break;
	}
	
	// byteNum only checks that a MAC algorithm was set; the key is sized by the digest output, not
	// by byteNum.
	if( byteNum == 0 ) {
	    return;
	}
	
	secretSymmetricalKey = new byte[secretAndSalt.length];
	System.arraycopy(secretAndSalt, 0, secretSymmetricalKey, 0, secretAndSalt.length);		

    }

    /**
     * Returns null until generate has completed; the key carries the MAC name as its algorithm.
     */
    public SecretKey getSecretSymmetricalKey() {

	if( secretSymmetricalKey == null )
	    return null;

	return new SecretKey(secretSymmetricalKey, macAlgStr);

    }

}
