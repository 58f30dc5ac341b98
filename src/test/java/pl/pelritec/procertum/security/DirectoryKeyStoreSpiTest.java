/*
 * Writes a self-signed CA certificate in DER form as ca.cer into a new temporary directory and
 * loads a DirectoryKeyStore from that directory. It checks that alias ca.cer is a trusted
 * certificate entry holding an equal certificate, not a key entry.
 */
package pl.pelritec.procertum.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

import pl.pelritec.pki.util.CertsTest;

/** A certificate file loaded from the directory is a trusted certificate entry, not a key entry. */
public class DirectoryKeyStoreSpiTest {

    @Test
    public void loadedCertificateIsATrustedCertificateEntry() throws Exception {
        KeyPair keys = CertsTest.keyPair();
        X509Certificate cert = CertsTest.certificate("CN=Test CA, C=PL", "CN=Test CA, C=PL", BigInteger.ONE, keys.getPublic(), keys.getPrivate());
        File dir = Files.createTempDirectory("certs").toFile();
        Files.write(new File(dir, "ca.cer").toPath(), cert.getEncoded());

        KeyStore store = new DirectoryKeyStore();
        // The load stream carries the directory path as bytes in the platform default charset
        // rather than keystore data, and no password is passed.
        store.load(new ByteArrayInputStream(dir.getPath().getBytes()), null);
        assertTrue(store.isCertificateEntry("ca.cer"));
        assertFalse(store.isKeyEntry("ca.cer"));
        // KeyStore.getEntry accepts a null protection parameter for a trusted certificate entry,
        // and the cast fails the test if another entry type comes back.
        assertEquals(cert, ((KeyStore.TrustedCertificateEntry) store.getEntry("ca.cer", null)).getTrustedCertificate());
    }
}
