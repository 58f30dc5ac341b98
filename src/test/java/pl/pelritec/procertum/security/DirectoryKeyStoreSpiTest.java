package pl.pelritec.procertum.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** A certificate file loaded from the directory is a trusted certificate entry, not a key entry. */
public class DirectoryKeyStoreSpiTest {

    @Test
    public void loadedCertificateIsATrustedCertificateEntry() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=Test CA, C=PL"));
        gen.setSubjectDN(new X500Principal("CN=Test CA, C=PL"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = gen.generate(keys.getPrivate());
        File dir = Files.createTempDirectory("certs").toFile();
        Files.write(new File(dir, "ca.cer").toPath(), cert.getEncoded());

        KeyStore store = new DirectoryKeyStore();
        store.load(new ByteArrayInputStream(dir.getPath().getBytes()), null);
        assertTrue(store.isCertificateEntry("ca.cer"));
        assertFalse(store.isKeyEntry("ca.cer"));
        assertEquals(cert, ((KeyStore.TrustedCertificateEntry) store.getEntry("ca.cer", null)).getTrustedCertificate());
    }
}
