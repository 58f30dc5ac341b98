package pl.pelritec.procertum.util.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RespID;
import org.junit.Test;
import pl.pelritec.pki.util.CertsTest;

/** The description of an OCSP response (responder, producedAt) and of lists of them; an undecodable one gives the placeholder. */
public class OCSPInfoUtilTest {

    @Test
    public void describesResponderAndProducedAt() throws Exception {
        KeyPair ca = CertsTest.keyPair();
        java.security.cert.X509Certificate caCert = CertsTest.certificate("CN=OCSP CA", "CN=OCSP CA", BigInteger.ONE, ca.getPublic(), ca.getPrivate());
        BasicOCSPRespGenerator g = new BasicOCSPRespGenerator(new RespID(new javax.security.auth.x500.X500Principal("CN=OCSP CA")));
        // The content of the single response does not matter here; only the responder and
        // producedAt are described.
        g.addResponse(new CertificateID(CertificateID.HASH_SHA1, caCert, BigInteger.TEN, "BC"), CertificateStatus.GOOD);
        BasicOCSPResp basic = g.generate("SHA256withRSA", ca.getPrivate(), new java.security.cert.X509Certificate[] { caCert }, new Date(), "BC");
        // Built with BouncyCastle, then the basic response is taken out with IAIK. The utility
        // takes the BasicOCSPResponse encoding, not the whole OCSPResponse.
        byte[] ocsp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();
        byte[] der = ((BasicOCSPResponse) new OCSPResponse(ocsp).getResponse()).getEncoded();

        String text = OCSPInfoUtil.getResponderNameAndProducedAt(der);
        assertTrue(text, text.startsWith("responder: CN=OCSP CA; producedAt: "));
        // Each inner list is bracketed, the lists are joined with "; ", and an empty list gives
        // "[]".
        assertEquals("[[" + text + "]; []]", OCSPInfoUtil.getResponderNameAndProducedAt(
                Arrays.asList(Collections.singletonList(der), Collections.<byte[]>emptyList())));
        // Three bytes that are not DER give the placeholder instead of an exception.
        assertEquals("<Coding error>", OCSPInfoUtil.getResponderNameAndProducedAt(new byte[] { 1, 2, 3 }));
    }
}
