// Stand-in for the crypto library's iaik.cms.DefaultAuthCipherEngine: the AuthCipherEngine on a JCA Cipher.
package iaik.cms;

public class DefaultAuthCipherEngine extends JceCipherEngine implements AuthCipherEngine {
}
