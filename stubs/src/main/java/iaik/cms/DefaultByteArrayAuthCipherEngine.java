// Stand-in for the crypto library's iaik.cms.DefaultByteArrayAuthCipherEngine: the ByteArrayAuthCipherEngine on a JCA Cipher.
package iaik.cms;

public class DefaultByteArrayAuthCipherEngine extends JceCipherEngine implements ByteArrayAuthCipherEngine {
}
