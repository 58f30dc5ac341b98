package pl.pelritec.procertum.xades;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import org.junit.Test;

import pl.pelritec.pki.util.CertsTest;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;

/** An enveloping XAdES signature made by the library passes UniXAdESImpl's validation with its data; a changed one is refused. */
public class UniXAdESVerifyTest {

    @Test
    public void signatureVerifiedAndChangedOneRefused() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Signed with the certificate's own key, so the same key pair signs the XAdES.
        X509Certificate cert = CertsTest.certificate("CN=Ewa Lis, C=PL", "CN=XAdES Test CA, C=PL", BigInteger.valueOf(79), keys.getPublic(), keys.getPrivate());
        SignProperties props = new SignProperties();
        props.setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", "RSA_SHA256");
        props.setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256");
        XMLSignaturePolicy policy = new XMLSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/default_signing.xml"));
        byte[] data = "dane do podpisu".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XAdESProcessor(new CertificationPath(cert), keys.getPrivate(), policy, false, props,
                new ByteArrayReferenceDataSource(data, "data.txt", SignatureType.ENVELOPING)).writeTo(out);
        String signed = out.toString("UTF-8");

        UniXAdES xades = UniXAdESFactory.getInstance();
        // the data source is compared with the enclosed ds:Object content
        xades.validate(new ByteArrayInputStream(signed.getBytes("UTF-8")), new ByteArrayReferenceDataSource(data));
        try {
            // Different data must throw.
            xades.validate(new ByteArrayInputStream(signed.getBytes("UTF-8")), new ByteArrayReferenceDataSource("inne dane".getBytes()));
            fail("other data accepted");
        } catch (PKIException expected) {
        }
        // "dane do podpisu" and its changed form are both 15 bytes, a multiple of 3, so both
        // encode to 20 Base64 characters with no padding. Only the tail of the Base64 changes and
        // the document layout stays the same.
        String changed = signed.replace(new String(java.util.Base64.getEncoder().encode(data)), new String(java.util.Base64.getEncoder().encode("dane do podpisX".getBytes())));
        // If the Base64 is not found verbatim, replace changes nothing and the next validation
        // would prove nothing.
        if (changed.equals(signed)) {
            fail("signed data not found in the signature");
        }
        try {
            // With no data source, the enclosed changed content is checked against the signed
            // digest.
            xades.validate(new ByteArrayInputStream(changed.getBytes("UTF-8")));
            fail("changed signature accepted");
        } catch (PKIException expected) {
        }
    }
}
