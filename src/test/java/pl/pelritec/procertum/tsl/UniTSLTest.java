package pl.pelritec.procertum.tsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import pl.pelritec.pki.util.CertsTest;

/** A trust list written here is read by UniTSL: only supervised qualified CA services count, with their policy ids. */
public class UniTSLTest {

    /**
     * Prefix of the service type and status URIs used in the list below.
     */
    private static final String SVC = "http://uri.solsavan.org/TrstSvc/";
    private static final String STATUS = SVC + "eSigDir-1999-93-EC-TrustedList/Svcstatus/";

    @Test
    public void readsQualifiedCaServicesWithPolicies() throws Exception {
        // Three services, and only the first should come back: the second is withdrawn, and the
        // third is a supervised TSA, not a CA/QC service.
        X509Certificate qca = selfSigned("CN=QCA"), revoked = selfSigned("CN=Old QCA"), tsa = selfSigned("CN=TSA");
        // The one AdditionalServiceInformation Identifier on the first service is the policy id
        // the reader is expected to return.
        String tsl = "<TrustServiceStatusList xmlns='http://uri.solsavan.org/02231/v2#' TSLTag='http://uri.solsavan.org/02231/TSLTag'>"
                + "<SchemeInformation><TSLVersionIdentifier>3</TSLVersionIdentifier></SchemeInformation>"
                + "<TrustServiceProviderList><TrustServiceProvider><TSPServices>"
                + service(SVC + "Svctype/CA/QC", STATUS + "undersupervision", qca,
                        "<ServiceInformationExtensions><Extension Critical='false'><AdditionalServiceInformation>"
                        + "<Identifier xmlns='http://uri.solsavan.org/01903/v1.3.2#'>1.2.616.1.113527.2.4.1.1</Identifier>"
                        + "</AdditionalServiceInformation></Extension></ServiceInformationExtensions>")
                + service(SVC + "Svctype/CA/QC", STATUS + "withdrawn", revoked, "")
                + service(SVC + "Svctype/TSA/QTST", STATUS + "undersupervision", tsa, "")
                + "</TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>";
        File file = File.createTempFile("tsl", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), tsl.getBytes(StandardCharsets.UTF_8));

        // Read through a file URL, the same way a downloaded list would be read.
        List<CAInfo> infos = UniTSL.getInstance().loadQCAInfosFromTSL(file.toURI().toURL());

        // One entry: neither the withdrawn CA nor the TSA service counts.
        assertEquals(1, infos.size());
        assertArrayEquals(qca.getEncoded(), infos.get(0).getX509Certificate().getEncoded());
        // The policy list holds exactly the Identifier of the service's extension.
        assertEquals("[1.2.616.1.113527.2.4.1.1]", infos.get(0).getPolicyList().toString());
    }

    /**
     * The certificate goes in as Base64 DER. The extensions are inserted verbatim, and an empty
     * string adds none.
     */
    private static String service(String type, String status, X509Certificate cert, String extensions) throws Exception {
        return "<TSPService><ServiceInformation><ServiceTypeIdentifier>" + type + "</ServiceTypeIdentifier>"
                + "<ServiceName><Name xml:lang='pl'>usługa</Name></ServiceName><ServiceDigitalIdentity><DigitalId><X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
                + "<ServiceStatus>" + status + "</ServiceStatus><StatusStartingTime>2020-01-01T00:00:00Z</StatusStartingTime>"
                + extensions + "</ServiceInformation></TSPService>";
    }

    /**
     * Self-signed: the same name on both sides and the same key pair.
     */
    private static X509Certificate selfSigned(String dn) throws Exception {
        KeyPair kp = CertsTest.keyPair();
        return CertsTest.certificate(dn, dn, BigInteger.valueOf(System.nanoTime()), kp.getPublic(), kp.getPrivate());
    }
}
