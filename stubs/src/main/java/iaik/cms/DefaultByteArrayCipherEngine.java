// Stand-in for the crypto library's iaik.cms.DefaultByteArrayCipherEngine: the ByteArrayCipherEngine on a JCA Cipher.
package iaik.cms;

public class DefaultByteArrayCipherEngine extends JceCipherEngine implements ByteArrayCipherEngine {
}
