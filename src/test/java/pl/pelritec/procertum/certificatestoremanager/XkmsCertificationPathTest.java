package pl.pelritec.procertum.certificatestoremanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.xkms.XkmsServiceStub;

/** With -xkms on and the issuer in no local store, the path comes from the XKMS service through the XKMS client. */
public class XkmsCertificationPathTest {

    @Test
    public void missingIssuerIsFetchedThroughXkms() throws Exception {
        KeyPair caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair userKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate ca = cert("CN=XKMS Test Root CA", "CN=XKMS Test Root CA", caKeys.getPublic(), caKeys, true);
        X509Certificate user = cert("CN=XKMS Test Root CA", "CN=Jan Kowalski", userKeys.getPublic(), caKeys, false);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = XkmsServiceStub.start(port, Collections.singletonList(ca));
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled", "true");
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl", "http://127.0.0.1:" + port + "/xkms");
        try {
            UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();
            manager.reset();

            CertificationPath path = manager.getCertificationPath(user);

            assertEquals(2, path.getPath().size());
            assertArrayEquals(ca.getEncoded(), path.getRootCertificate().getEncoded());
            assertEquals(1, manager.getCertificates("XKMS-CA").size());
        } finally {
            server.stop(0);
            System.clearProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled");
            System.clearProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl");
        }
    }

    private static X509Certificate cert(String issuer, String subject, PublicKey key, KeyPair signer, boolean ca) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setSubjectDN(new X500Principal(subject));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
        gen.addExtension(X509Extensions.KeyUsage, true,
                new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return gen.generate(signer.getPrivate());
    }
}
