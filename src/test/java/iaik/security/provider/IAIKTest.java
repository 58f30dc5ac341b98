package iaik.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.security.Security;
import org.junit.Test;

/** MD5 of the IAIK provider, added as the program adds it, is the project's Md5 and agrees with the JDK's. */
public class IAIKTest {

    @Test
    public void md5AgreesWithJdk() throws Exception {
        // addProvider does nothing if IAIK is already installed, so repeated runs in one JVM still
        // work.
        Security.addProvider(new IAIK());
        // 120 bytes: one full block, and a rest whose padding spills into a further block
        byte[] data = new byte[120];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps to a byte, e.g. i = 37 gives 259, stored as 3.
            data[i] = (byte) (i * 7);
        }
        MessageDigest md = MessageDigest.getInstance("MD5", "IAIK");
        // Checks that the provider hands out the project's own class, not some other
        // implementation.
        assertEquals(iaik.security.md.Md5.class, md.getClass());
        assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(data), md.digest(data));
    }
}
