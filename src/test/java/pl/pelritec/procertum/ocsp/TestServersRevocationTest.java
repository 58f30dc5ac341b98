package pl.pelritec.procertum.ocsp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.socrates.cryptoagent.command.sign.SignCommandsTest;
import stubs.servers.TestCa;
import stubs.servers.TestServers;

/** The OCSP responder and CRL of the test CA on a free port: UniOCSP and the CRL checker tell the user certificate from the revoked one. */
public class TestServersRevocationTest {

    private static final String STORE = "pl.pelritec.procertum.certificatestoremanager.ks.";

    @Test
    public void revokedCertificateIsToldFromAGoodOne() throws Exception {
        // A free loopback port: the test CA writes its OCSP and CRL addresses with it, and the
        // servers started next listen on it.
        int port = SignCommandsTest.closedPort();
        File dir = Files.createTempDirectory("pki").toFile();
        // The CA runs first, because the servers serve the certificates, stores and CRL it writes
        // into this folder.
        TestCa.main(new String[] { dir.getPath(), "" + port });
        TestServers.main(new String[] { dir.getPath(), "" + port });
        X509Certificate user = SignCommandsTest.cert(dir, "user"), revoked = SignCommandsTest.cert(dir, "revoked");
        // the test CA is the trusted root (the trust store the test CA writes)
        System.setProperty(STORE + "root", new File(dir, "ks/QROOT.ks").getPath());
        try {
            // Reset after the property is set, so the root store pointed at above is the one the
            // checks below use.
            UniCertificateStoreManagerFactory.getInstance().reset();
            UniOCSP ocsp = UniOCSPFactory.getInstance();
            assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatus(user, (Date) null));
            assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatus(revoked, (Date) null));

            assertEquals(CertStatus.UNREVOKED, UniCRLFactory.getInstance().verifyCertificate(user, (Date) null));
            // the CRL entry's reason code
            assertEquals(CertStatus.keyCompromise, UniCRLFactory.getInstance().verifyCertificate(revoked, (Date) null));
        } finally {
            // Property cleared, then reset again, so later tests in the same JVM do not trust this
            // CA.
            System.clearProperty(STORE + "root");
            UniCertificateStoreManagerFactory.getInstance().reset();
        }
    }
}
