// Stand-in for the crypto library's iaik.cms.DefaultInputStreamCipherEngine: the stream (and byte array)  cipher engine on a JCA Cipher.
package iaik.cms;

public class DefaultInputStreamCipherEngine extends JceCipherEngine implements InputStreamCipherEngine, ByteArrayCipherEngine {
}
