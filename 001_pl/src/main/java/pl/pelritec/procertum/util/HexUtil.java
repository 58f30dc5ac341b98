package pl.pelritec.procertum.util;

import java.math.BigInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Klasa udostępnia operacje na bytes i Hexstringach
 *  
 */
public class HexUtil {

    private HexUtil() {
    };

    public static final String bytesToHex(byte[] buf) {
    	//returns an array of lowercase hex digits
        return new String(Hex.encodeHex(buf));
    }

    /**
     * An odd-length input gets a leading zero, so "abc" decodes as "0abc" to {0x0a, 0xbc}. Invalid
     * characters cause an IllegalArgumentException, and a null input causes a
     * NullPointerException.
     */
    public static final byte[] hexToBytes(String hexString) {
        byte[] retVal = null;
        try {
        	if (hexString.length() % 2 != 0)
        		hexString = "0" + hexString;
        	// returns an array of bytes
        	retVal = Hex.decodeHex(hexString.toCharArray()); 
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Can't decode hex string: "
                    + e.getMessage());
        }

        return retVal;
    }
    
    /**
     * Uses the two's-complement bytes, so 255 gives "00ff" with a sign byte and -1 gives "ff".
     */
    public static String biToHex(BigInteger value) {
        return bytesToHex(value.toByteArray());
    }
}
