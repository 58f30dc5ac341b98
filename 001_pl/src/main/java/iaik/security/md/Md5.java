/*
 * Computes the MD5 digest of a byte stream. The hash is carried in four 32-bit chaining words in
 * state. transformBlock mixes one 64-byte block into those words. padMessage appends the padding
 * and the 64-bit bit length through engineUpdate, so the last bytes also reach full blocks.
 * encodeState then writes the four words as 16 little-endian bytes. count and buffer come from
 * DigestBase and are shared with it, and engineReset puts all of this back to the starting values.
 */
package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * This class implements the MD5 message digest algorithm.
 */
public class Md5 extends DigestBase {

  /**
   * Scratch space for the message length in bits, written low byte first by padMessage.
   */
  transient byte[] lengthBytes = new byte[8];

  /**
   * Holds the 16 words decoded from the block that transformBlock is working on; each call
   * overwrites all of them.
   */
  private transient int[] words = new int[16];

  /**
   * The running hash; each transformBlock starts from these four words and adds its result back
   * into them.
   */
  private int[] state = new int[4];

  // creates an Md5
  public Md5() {
    // 16 matches the bytes encodeState writes, and 64 matches the block size that transformBlock
    // reads.
    super("MD5", 16, 64);
    // Without this call state would start as all zeros instead of the MD5 starting values.
    engineReset();
  }

  // Reset the state of this object.
  protected void engineReset() {
    // The byte count restarts at zero, because padMessage derives both the padding length and the
    // encoded bit length from it.
    super.count = 0;
    // The initial chaining values fixed by the MD5 standard.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;

    // Clears the scratch buffers so that no bytes from an earlier message remain after a reset.
    CryptoUtils.zeroBlock(super.buffer);
    CryptoUtils.zeroBlock(lengthBytes);
    CryptoUtils.zeroBlock(words);
  }

  // Encode the current state of the hash to output starting at offset.
  void encodeState(byte[] output, int offset) {
    // i walks over the four state words and j over the output bytes, writing each word low byte
    // first; for example 0x67452301 becomes 01 23 45 67.
    for (int i = 0, j = 0; j < 16; i++, j += 4) {
      output[offset + j] = (byte) state[i];
      output[offset + j + 1] = (byte) (state[i] >> 8);
      output[offset + j + 2] = (byte) (state[i] >> 16);
      output[offset + j + 3] = (byte) (state[i] >> 24);
    }
  }

  // Process one block.
  void transformBlock(byte[] input, int offset) {
    // Decoding joins each four bytes little-endian. The first three are masked with 0xFF to stop
    // sign extension; the top byte needs no mask because shifting it left by 24 pushes its sign
    // bits out. For example, the bytes 01 02 03 80 give 0x80030201.
    int i, j;

    /* Decode the block */
    for (i = offset, j = 0; j < 16; i += 4, j++)
      words[j] = (input[i] & 0xFF) | (((input[i + 1] & 0xFF)) << 8)
          | (((input[i + 2] & 0xFF)) << 16) | (((int) input[i + 3]) << 24);

    // Rotation amounts: within each round the steps cycle through the four values for that round.
    final int s11 = 7;
    final int s12 = 12;
    final int s13 = 17;
    final int s14 = 22;
    final int s21 = 5;
    final int s22 = 9;
    final int s23 = 14;
    final int s24 = 20;
    final int s31 = 4;
    final int s32 = 11;
    final int s33 = 16;
    final int s34 = 23;
    // a, b, c and d are working copies; state is changed only at the end, after all 64 steps.
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];

    /* Round 1 */
    a += (b & c | ~b & d) + words[0] - 680876936; /* 1 */
    // Each step adds a boolean function of the other three words, one message word and a constant,
    // rotates left, then adds the next word. The unsigned >>> brings in zeros, so the OR forms a
    // true rotation. The signed decimal constants work because int addition wraps modulo 2^32.
    a = b + ((a << s11) | (a >>> (32 - s11)));
    d += (a & b | ~a & c) + words[1] - 389564586; /* 2 */
    d = a + ((d << s12) | (d >>> (32 - s12)));
    c += (d & a | ~d & b) + words[2] + 606105819; /* 3 */
    c = d + ((c << s13) | (c >>> (32 - s13)));
    b += (c & d | ~c & a) + words[3] - 1044525330; /* 4 */
    b = c + ((b << s14) | (b >>> (32 - s14)));
    a += (b & c | ~b & d) + words[4] - 176418897; /* 5 */
    a = b + ((a << s11) | (a >>> (32 - s11)));
    d += (a & b | ~a & c) + words[5] + 1200080426; /* 6 */
    d = a + ((d << s12) | (d >>> (32 - s12)));
    c += (d & a | ~d & b) + words[6] - 1473231341; /* 7 */
    c = d + ((c << s13) | (c >>> (32 - s13)));
    b += (c & d | ~c & a) + words[7] - 45705983; /* 8 */
    b = c + ((b << s14) | (b >>> (32 - s14)));
    a += (b & c | ~b & d) + words[8] + 1770035416; /* 9 */
    a = b + ((a << s11) | (a >>> (32 - s11)));
    d += (a & b | ~a & c) + words[9] - 1958414417; /* 10 */
    d = a + ((d << s12) | (d >>> (32 - s12)));
    c += (d & a | ~d & b) + words[10] - 42063; /* 11 */
    c = d + ((c << s13) | (c >>> (32 - s13)));
    b += (c & d | ~c & a) + words[11] - 1990404162; /* 12 */
    b = c + ((b << s14) | (b >>> (32 - s14)));
    a += (b & c | ~b & d) + words[12] + 1804603682; /* 13 */
    a = b + ((a << s11) | (a >>> (32 - s11)));
    d += (a & b | ~a & c) + words[13] - 40341101; /* 14 */
    d = a + ((d << s12) | (d >>> (32 - s12)));
    c += (d & a | ~d & b) + words[14] - 1502002290; /* 15 */
    c = d + ((c << s13) | (c >>> (32 - s13)));
    b += (c & d | ~c & a) + words[15] + 1236535329; /* 16 */
    b = c + ((b << s14) | (b >>> (32 - s14)));

    /* Round 2 */
    a += (b & d | c & ~d) + words[1] - 165796510; /* 17 */
    // Round 2 reads the message words in the order 1, 6, 11, 0, and so on, which is 5 steps apart
    // modulo 16. Its function picks bits of b where d is 1 and bits of c elsewhere.
    a = b + ((a << s21) | (a >>> (32 - s21)));
    d += (a & c | b & ~c) + words[6] - 1069501632; /* 18 */
    d = a + ((d << s22) | (d >>> (32 - s22)));
    c += (d & b | a & ~b) + words[11] + 643717713; /* 19 */
    c = d + ((c << s23) | (c >>> (32 - s23)));
    b += (c & a | d & ~a) + words[0] - 373897302; /* 20 */
    b = c + ((b << s24) | (b >>> (32 - s24)));
    a += (b & d | c & ~d) + words[5] - 701558691; /* 21 */
    a = b + ((a << s21) | (a >>> (32 - s21)));
    d += (a & c | b & ~c) + words[10] + 38016083; /* 22 */
    d = a + ((d << s22) | (d >>> (32 - s22)));
    c += (d & b | a & ~b) + words[15] - 660478335; /* 23 */
    c = d + ((c << s23) | (c >>> (32 - s23)));
    b += (c & a | d & ~a) + words[4] - 405537848; /* 24 */
    b = c + ((b << s24) | (b >>> (32 - s24)));
    a += (b & d | c & ~d) + words[9] + 568446438; /* 25 */
    a = b + ((a << s21) | (a >>> (32 - s21)));
    d += (a & c | b & ~c) + words[14] - 1019803690; /* 26 */
    d = a + ((d << s22) | (d >>> (32 - s22)));
    c += (d & b | a & ~b) + words[3] - 187363961; /* 27 */
    c = d + ((c << s23) | (c >>> (32 - s23)));
    b += (c & a | d & ~a) + words[8] + 1163531501; /* 28 */
    b = c + ((b << s24) | (b >>> (32 - s24)));
    a += (b & d | c & ~d) + words[13] - 1444681467; /* 29 */
    a = b + ((a << s21) | (a >>> (32 - s21)));
    d += (a & c | b & ~c) + words[2] - 51403784; /* 30 */
    d = a + ((d << s22) | (d >>> (32 - s22)));
    c += (d & b | a & ~b) + words[7] + 1735328473; /* 31 */
    c = d + ((c << s23) | (c >>> (32 - s23)));
    b += (c & a | d & ~a) + words[12] - 1926607734; /* 32 */
    b = c + ((b << s24) | (b >>> (32 - s24)));

    /* Round 3 */
    a += (b ^ c ^ d) + words[5] - 378558; /* 33 */
    // Round 3 uses XOR of the three words and steps through the message words 3 apart: 5, 8, 11,
    // 14, and so on.
    a = b + ((a << s31) | (a >>> (32 - s31)));
    d += (a ^ b ^ c) + words[8] - 2022574463; /* 34 */
    d = a + ((d << s32) | (d >>> (32 - s32)));
    c += (d ^ a ^ b) + words[11] + 1839030562; /* 35 */
    c = d + ((c << s33) | (c >>> (32 - s33)));
    b += (c ^ d ^ a) + words[14] - 35309556; /* 36 */
    b = c + ((b << s34) | (b >>> (32 - s34)));
    a += (b ^ c ^ d) + words[1] - 1530992060; /* 37 */
    a = b + ((a << s31) | (a >>> (32 - s31)));
    d += (a ^ b ^ c) + words[4] + 1272893353; /* 38 */
    d = a + ((d << s32) | (d >>> (32 - s32)));
    c += (d ^ a ^ b) + words[7] - 155497632; /* 39 */
    c = d + ((c << s33) | (c >>> (32 - s33)));
    b += (c ^ d ^ a) + words[10] - 1094730640; /* 40 */
    b = c + ((b << s34) | (b >>> (32 - s34)));
    a += (b ^ c ^ d) + words[13] + 681279174; /* 41 */
    a = b + ((a << s31) | (a >>> (32 - s31)));
    d += (a ^ b ^ c) + words[0] - 358537222; /* 42 */
    d = a + ((d << s32) | (d >>> (32 - s32)));
    c += (d ^ a ^ b) + words[3] - 722521979; /* 43 */
    c = d + ((c << s33) | (c >>> (32 - s33)));
    b += (c ^ d ^ a) + words[6] + 76029189; /* 44 */
    b = c + ((b << s34) | (b >>> (32 - s34)));
    a += (b ^ c ^ d) + words[9] - 640364487; /* 45 */
    a = b + ((a << s31) | (a >>> (32 - s31)));
    d += (a ^ b ^ c) + words[12] - 421815835; /* 46 */
    d = a + ((d << s32) | (d >>> (32 - s32)));
    c += (d ^ a ^ b) + words[15] + 530742520; /* 47 */
    c = d + ((c << s33) | (c >>> (32 - s33)));
    b += (c ^ d ^ a) + words[2] - 995338651; /* 48 */
    b = c + ((b << s34) | (b >>> (32 - s34)));

    /* Round 4 */
    final int s41 = 6;
    final int s42 = 10;
    final int s43 = 15;
    final int s44 = 21;

    // Round 4 uses c ^ (b | ~d) and steps through the message words 7 apart: 0, 7, 14, 5, and so
    // on.
    a += (c ^ (b | ~d)) + words[0] - 198630844; /* 49 */
    a = b + ((a << s41) | (a >>> (32 - s41)));
    d += (b ^ (a | ~c)) + words[7] + 1126891415; /* 50 */
    d = a + ((d << s42) | (d >>> (32 - s42)));
    c += (a ^ (d | ~b)) + words[14] - 1416354905; /* 51 */
    c = d + ((c << s43) | (c >>> (32 - s43)));
    b += (d ^ (c | ~a)) + words[5] - 57434055; /* 52 */
    b = c + ((b << s44) | (b >>> (32 - s44)));
    a += (c ^ (b | ~d)) + words[12] + 1700485571; /* 53 */
    a = b + ((a << s41) | (a >>> (32 - s41)));
    d += (b ^ (a | ~c)) + words[3] - 1894986606; /* 54 */
    d = a + ((d << s42) | (d >>> (32 - s42)));
    c += (a ^ (d | ~b)) + words[10] - 1051523; /* 55 */
    c = d + ((c << s43) | (c >>> (32 - s43)));
    b += (d ^ (c | ~a)) + words[1] - 2054922799; /* 56 */
    b = c + ((b << s44) | (b >>> (32 - s44)));
    a += (c ^ (b | ~d)) + words[8] + 1873313359; /* 57 */
    a = b + ((a << s41) | (a >>> (32 - s41)));
    d += (b ^ (a | ~c)) + words[15] - 30611744; /* 58 */
    d = a + ((d << s42) | (d >>> (32 - s42)));
    c += (a ^ (d | ~b)) + words[6] - 1560198380; /* 59 */
    c = d + ((c << s43) | (c >>> (32 - s43)));
    b += (d ^ (c | ~a)) + words[13] + 1309151649; /* 60 */
    b = c + ((b << s44) | (b >>> (32 - s44)));
    a += (c ^ (b | ~d)) + words[4] - 145523070; /* 61 */
    a = b + ((a << s41) | (a >>> (32 - s41)));
    d += (b ^ (a | ~c)) + words[11] - 1120210379; /* 62 */
    d = a + ((d << s42) | (d >>> (32 - s42)));
    c += (a ^ (d | ~b)) + words[2] + 718787259; /* 63 */
    c = d + ((c << s43) | (c >>> (32 - s43)));
    b += (d ^ (c | ~a)) + words[9] - 343485551; /* 64 */
    b = c + ((b << s44) | (b >>> (32 - s44)));

    // The working words are added into state, wrapping modulo 2^32, so the next block builds on
    // everything hashed so far.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }

  // Pad the message to a 64 byte boundary.
  void padMessage() {
    // The bit length is taken from count before the engineUpdate calls below feed in more bytes.
    long bits = super.count << 3;

    // the message length in bits is represented by 8 bytes
    for (int i = 0; i < 8; i++)
      lengthBytes[i] = (byte) (bits >>> (8 * i));

    // Calculate final blocks padding. It has to take care that it is
    // possible, that a final block of 64bytes has just been processed.
    int padLen = (int) (super.count & 0x3f);
    // leave room for the 8 length bytes at the end of the final block
    padLen = (padLen < 56) ? (56 - padLen) : (120 - padLen);
    // Padding and length together fill the final block or blocks. With count 3: 56-3 = 53 padding
    // bytes, and 3+53+8 = 64. With count 60: 120-60 = 60 padding bytes, and 60+60+8 = 128. With
    // count 64: 0 < 56, so 56 padding bytes, and 64+56+8 = 128.
    engineUpdate(padding, 0, padLen);
    engineUpdate(lengthBytes, 0, 8);
  }

  // Return a clone of this object.
  public Object clone() throws CloneNotSupportedException {
    // The arrays are cloned so the copy gets its own state, words and lengthBytes, and updating
    // one digest leaves the other unchanged; any array that is null is left as it is.
    Md5 tmp = (Md5) super.clone();
    if (state != null)
      tmp.state = (int[]) state.clone();
    if (words != null)
      tmp.words = (int[]) words.clone();
    if (lengthBytes != null)
      tmp.lengthBytes = (byte[]) lengthBytes.clone();

    return tmp;
  }
}
