package pl.pelritec.procertum.ocsp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRLFactory;
import stubs.servers.TestCa;
import stubs.servers.TestServers;

/** The OCSP responder and CRL of the test CA on a free port: UniOCSP and the CRL checker tell the user certificate from the revoked one. */
public class TestServersRevocationTest {

    private static final String STORE = "pl.pelritec.procertum.certificatestoremanager.ks.";

    @Test
    public void revokedCertificateIsToldFromAGoodOne() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("pki").toFile();
        TestCa.main(new String[] { dir.getPath(), "" + port });
        TestServers.main(new String[] { dir.getPath(), "" + port });
        X509Certificate user = cert(dir, "user"), revoked = cert(dir, "revoked");
        // the test CA is the trusted root
        System.setProperty(STORE + "root", store(dir, "root", cert(dir, "ca")));
        try {
            UniCertificateStoreManagerFactory.getInstance().reset();
            UniOCSP ocsp = UniOCSPFactory.getInstance();
            assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatus(user, (Date) null));
            assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatus(revoked, (Date) null));

            assertEquals(CertStatus.UNREVOKED, UniCRLFactory.getInstance().verifyCertificate(user, (Date) null));
            // the CRL entry's reason code
            assertEquals(CertStatus.keyCompromise, UniCRLFactory.getInstance().verifyCertificate(revoked, (Date) null));
        } finally {
            System.clearProperty(STORE + "root");
            UniCertificateStoreManagerFactory.getInstance().reset();
        }
    }

    private static String store(File dir, String name, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry(name, cert);
        File file = new File(dir, name + ".ks");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, new char[0]);
        }
        return file.getPath();
    }

    private static X509Certificate cert(File dir, String alias) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, alias + ".cer"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
