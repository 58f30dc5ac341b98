// Stand-in for the crypto library's SHA-1 digest registered under the xmldsig#sha URI (iaik.xml.crypto.alg.digest): the JDK's SHA-1.
package iaik.xml.crypto.alg.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1ProxyMessageDigest extends MessageDigest {
    private final MessageDigest sha1;

    public SHA1ProxyMessageDigest() throws NoSuchAlgorithmException {
        super("SHA-1");
        sha1 = MessageDigest.getInstance("SHA-1");
    }

    protected void engineUpdate(byte input) { sha1.update(input); }
    protected void engineUpdate(byte[] input, int offset, int len) { sha1.update(input, offset, len); }
    protected byte[] engineDigest() { return sha1.digest(); }
    protected void engineReset() { sha1.reset(); }
    protected int engineGetDigestLength() { return sha1.getDigestLength(); }
}
