package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * This class implements the MD5 message digest algorithm.
 */
public class Md5Old extends DigestBase implements Cloneable {

	/**
	 * Additive constants for the 64 steps.
	 */
	private final static int[] sineConstants = { 
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,  
		0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501, 
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 
		0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821, 
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 
		0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8, 
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 
		0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a, 
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 
		0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70, 
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 
		0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665, 
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 
		0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1, 
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 
		0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391	
	};
  
	/**
	 * In this implementation the indexes are given by the following 
	 * expression: <br>
	 * i <= 15 &rarr;  i<br>
	 * 15 &lt; i &lt;= 31 &rarr; ( 5*i + 1 ) % 16 <br>
	 * 31 &lt; i &lt;= 47 &rarr; ( 3*i + 5 ) % 16 <br>
	 * 47 &lt; i          &rarr; ( 7*i     ) % 16 
	 */
	private final static int[] messageIndexes = {
		  0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,
		  1, 6,11, 0, 5,10,15, 4, 9,14, 3, 8,13, 2, 7,12,
		  5, 8,11,14, 1, 4, 7,10,13, 0, 3, 6, 9,12,15, 2,
		  0, 7,14, 5,12, 3,10, 1, 8,15, 6,13, 4,11, 2, 9
	};
	
	/**
	 * The rotation count for step i is shiftAmounts[i], the same rotations Md5 uses step by step.
	 */
	private final static int[] shiftAmounts = {
		 7,12,17,22, 7,12,17,22, 7,12,17,22, 7,12,17,22,
		 5, 9,14,20, 5, 9,14,20, 5, 9,14,20, 5, 9,14,20,
		 4,11,16,23, 4,11,16,23, 4,11,16,23, 4,11,16,23,
		 6,10,15,21, 6,10,15,21, 6,10,15,21, 6,10,15,21
	};

	/**
	 * Buffer to store the message length in bits as 8 bytes
	 */
	transient byte[] lengthBytes = new byte[8];
  
	/**
	 * Buffer used to store the 16 words decoded from the current block
	 */ 
	private transient int[] words = new int[16];

	/**
	 * The four chaining words; their initial values are set in engineReset.
	 */
	private int[] state = new int[4];
  
	/** 
	 * Creates a new Md5Old
	 */
	public Md5Old() 
	{
		super("MD5", 16, 64);
    	engineReset();
	}  

	/**
	 * Reset the state of this object.
	 */
	protected void engineReset()
	{
		super.count = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		CryptoUtils.zeroBlock( super.buffer );
		CryptoUtils.zeroBlock( lengthBytes );
		CryptoUtils.zeroBlock( words );
	}

  	/**
  	 * Encode the current state of the hash to output starting at offset.
  	 */
  	void encodeState( byte[] output, int offset )
  	{
	    for (int i = 0, j = 0; j < 16; i++, j+=4) {
	    	output[offset+j] = (byte)state[i];
		    output[offset+j+1] = (byte)( state[i] >> 8 );
		    output[offset+j+2] = (byte)( state[i] >> 16 );
	      	output[offset+j+3] = (byte)( state[i] >> 24 );
	    }
  	}

  	/**
  	* Process one block.
  	*/
  	void transformBlock(byte[] input, int offset)
  	{
	    // The decode below matches Md5: 64 bytes from offset become 16 little-endian words.
	    int i = 0, j = 0, aa, bb, cc, dd, tmp;
	    
	    /* Decode the block */
	    for (i = offset, j = 0; j < 16; i+=4, j++)
	    	words[j] = (input[i] & 0xFF ) | 
					   ( ( (input[i + 1] & 0xFF)    ) << 8  ) |
			       	   ( ( (input[i + 2] & 0xFF)    ) << 16 ) | 
					   ( ( (int)input[i + 3]        ) << 24 );

	    aa = state[0];
	    bb = state[1];
	    cc = state[2];
	    dd = state[3];
	    
	    /* Process all 64 Steps. 
	       Each block of 16 steps depends on another boolean function */
	    for (i = 0; i < 16; i++) {
			// Each step shifts the registers to (d, new b, b, c), which reproduces the unrolled
			// order in Md5. Round 1 reads words[i] directly because the index table is the
			// identity for i < 16.
			tmp = aa + (( bb & cc ) | (~bb & dd)) + words[i] + sineConstants[i];
			aa = dd;  
			dd = cc;  
			cc = bb;
	      	bb += (tmp << shiftAmounts[i]) | (tmp >>> (32 - shiftAmounts[i]));
    	}
    	// Rounds 2 to 4 take their message words through messageIndexes, e.g. step 17 reads
    	// words[6].
    	for (i = 16; i < 32; i++) {
			tmp = aa + ((bb & dd) | (cc & ~dd)) + words[ messageIndexes[i] ] + sineConstants[i];
			aa = dd;  
			dd = cc;  
			cc = bb;
			bb += (tmp << shiftAmounts[i]) | (tmp >>> (32 - shiftAmounts[i]));
    	}
    	for (i = 32; i < 48; i++) {
			tmp = aa + (bb ^ cc ^ dd) + words[ messageIndexes[i] ] + sineConstants[i];
			aa = dd;  
			dd = cc;  
			cc = bb;
			bb += (tmp << shiftAmounts[i]) | (tmp >>> (32 - shiftAmounts[i]));
		}
		for (i = 48; i < 64; i++) {
			tmp = aa + ( cc ^ ( bb | ~dd ) ) + words[ messageIndexes[i] ] + sineConstants[i];
			aa = dd;  
			dd = cc;  
			cc = bb;
			bb += (tmp << shiftAmounts[i]) | (tmp >>> (32 - shiftAmounts[i]));
		}

		// The registers are added onto the previous state, wrapping modulo 2^32.
		state[0] += aa;
		state[1] += bb;
		state[2] += cc;
		state[3] += dd;
  }
  
  /**
   * Pad the message to a 64 byte boundary.
   */
  void padMessage() {
    // The bit length and the padding follow Md5.padMessage: padLen is 1 to 64 bytes, then 8 length
    // bytes.
    long bits = super.count << 3;
    // the message length in bits is represented by 8 bytes
    for (int i = 0; i < 8; i++)
      lengthBytes[i] = (byte)(bits >>> (8 * i));
		
    /* Calculate final blocks padding. It has to take care that it is possible,
     * that a final block of 64bytes has just been processed.
     */
	int padLen = (int)(super.count & 0x3f);
	/* leave room for the 8 length bytes at the end of the final block */
    padLen = ( padLen < 56 )? (56 - padLen) : (120 - padLen);
    engineUpdate(padding, 0, padLen);    
    engineUpdate(lengthBytes, 0, 8);
  }
  

  /**
   * Return a clone of this object.
   */
	public Object clone() throws CloneNotSupportedException 
	{
		// The arrays are copied so that the clone and the original evolve independently.
		Md5Old tmp = (Md5Old) super.clone();
		if (state != null)  
			tmp.state = (int[])state.clone(); 
		if (words != null)  
			tmp.words = (int[])words.clone(); 
		if (lengthBytes != null) 
			tmp.lengthBytes = (byte[])lengthBytes.clone();
    
		return tmp;
	}
}
