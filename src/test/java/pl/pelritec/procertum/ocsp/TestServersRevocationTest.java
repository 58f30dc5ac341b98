package pl.pelritec.procertum.ocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import pl.pelritec.procertum.SignProperties;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import stubs.servers.TestCa;
import stubs.servers.TestServers;

/** The test CA and the TSA/OCSP/CRL stand-ins on a free port: a time stamp through the TSP classes, a CAdES-T signature through UniETSI, the user certificate good and the revoked one revoked through UniOCSP and the CRL checker. */
public class TestServersRevocationTest {

    private static final String STORE = "pl.pelritec.procertum.certificatestoremanager.ks.";

    @Test
    public void timeStampOcspAndCrlFromTheStandIns() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("pki").toFile();
        TestCa.main(new String[] { dir.getPath(), "" + port });
        TestServers.main(new String[] { dir.getPath(), "" + port });
        X509Certificate ca = cert(dir, "ca"), user = cert(dir, "user"), revoked = cert(dir, "revoked");
        // the test CA is the trusted root, the TSA certificate a known one
        System.setProperty(STORE + "root", store(dir, "root", ca));
        System.setProperty(STORE + "other", store(dir, "other", cert(dir, "tsa")));
        try {
            UniCertificateStoreManagerFactory.getInstance().reset();
            UniTST tst = UniTSTFactory.getInstance();
            tst.setTSAURL("http://127.0.0.1:" + port + "/tsa");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest("dane do oznakowania".getBytes("UTF-8"));
            byte[] token = tst.getTimeStampFromHash(hash);
            tst.verifyTimeStampHash(token, hash);
            try {
                tst.verifyTimeStampHash(token, MessageDigest.getInstance("SHA-256").digest(new byte[1]));
                fail("time stamp verified for another digest");
            } catch (UniTSTException expected) {
            }

            // CAdES-T through the library with the user key: BouncyCastle verifies it, the time stamp covers the signature value
            KeyStore pki = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir, "pki.p12"))) {
                pki.load(in, "changeit".toCharArray());
            }
            UniETSI etsi = UniETSIFactory.getInstance();
            SignProperties properties = new SignProperties();
            properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://127.0.0.1:" + port + "/tsa");
            etsi.setSignProperties(properties);
            etsi.setSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/cades_t.spol"));
            ByteArrayOutputStream cms = new ByteArrayOutputStream();
            etsi.sign(new ByteArrayInputStream("umowa".getBytes("UTF-8")), user, (PrivateKey) pki.getKey("user", "changeit".toCharArray()),
                    SignatureType.IMPLICIT, cms);
            SignerInformation signer = (SignerInformation) new CMSSignedData(cms.toByteArray()).getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(user, "BC"));
            TimeStampToken stamp = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
            stamp.validate(cert(dir, "tsa"), "BC");
            assertArrayEquals(MessageDigest.getInstance(stamp.getTimeStampInfo().getMessageImprintAlgOID()).digest(signer.getSignature()),
                    stamp.getTimeStampInfo().getMessageImprintDigest());

            UniOCSP ocsp = UniOCSPFactory.getInstance();
            assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatus(user, (Date) null));
            assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatus(revoked, (Date) null));

            assertEquals(CertStatus.UNREVOKED, UniCRLFactory.getInstance().verifyCertificate(user, (Date) null));
            CertStatus status = UniCRLFactory.getInstance().verifyCertificate(revoked, (Date) null);
            assertNotEquals(CertStatus.UNREVOKED, status);
            assertNotEquals(CertStatus.UNDETERMINED, status);
        } finally {
            System.clearProperty(STORE + "root");
            System.clearProperty(STORE + "other");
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
