// Stand-in for the crypto library's iaik.cms.DefaultInputStreamAuthCipherEngine: the stream (and byte array) Auth cipher engine on a JCA Cipher.
package iaik.cms;

public class DefaultInputStreamAuthCipherEngine extends JceCipherEngine implements InputStreamAuthCipherEngine, ByteArrayAuthCipherEngine {
}
