package iaik.security.provider;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import org.junit.Test;

/** The IAIK provider, added as the program adds it, gives digests and RSA signatures that agree with the JDK. */
public class IAIKTest {

    @Test
    public void digestAndSignatureAgreeWithJdk() throws Exception {
        Security.addProvider(new IAIK());
        byte[] data = "dokument do podpisu".getBytes(StandardCharsets.UTF_8);

        MessageDigest md = MessageDigest.getInstance("SHA-256", "IAIK");
        assertEquals("IAIK", md.getProvider().getName());
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data), md.digest(data));
        assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(data), MessageDigest.getInstance("MD5", "IAIK").digest(data));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        Signature s = Signature.getInstance("SHA256withRSA", "IAIK");
        s.initSign(kp.getPrivate());
        s.update(data);
        byte[] sig = s.sign();

        Signature v = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        v.initVerify(kp.getPublic());
        v.update(data);
        assertTrue(v.verify(sig));
        v.initVerify(kp.getPublic());
        v.update(new byte[] { 1 });
        assertFalse(v.verify(sig));
    }
}
