package pl.pelritec.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import pl.pelritec.procertum.util.pki.PkiObjects;

/** Certs.getPoliciesOID lists a certificate's policy ids, and gives null for a certificate without policies. */
public class CertsTest {

    /**
     * 1024-bit keys keep generation fast for the tests that share this method.
     */
    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** Also used by the other tests that need a certificate: one made with BouncyCastle, with the given policy ids. */
    public static X509Certificate certificate(String subject, String issuer, BigInteger serial, PublicKey key, PrivateKey signer,
            String... policies) throws Exception {
        // Needed for generate(signer, "BC"); adding it again when present has no effect.
        Security.addProvider(new BouncyCastleProvider());
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSubjectDN(new X500Principal(subject));
        g.setIssuerDN(new X500Principal(issuer));
        g.setSerialNumber(serial);
        // Starts an hour back so small clock differences never make it not yet valid; ends a day
        // later.
        g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA256withRSA");
        // Without policies the extension is left out entirely, the case getPoliciesOID answers
        // with null.
        if (policies.length > 0) {
            PolicyInformation[] p = new PolicyInformation[policies.length];
            // Each policy id must be a dotted OID string.
            for (int i = 0; i < p.length; i++) p[i] = new PolicyInformation(new DERObjectIdentifier(policies[i]));
            // Non-critical, so code that ignores policies still accepts the certificate.
            g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(p));
        }
        // The issuer's key signs; the subject key may differ.
        return g.generate(signer, "BC");
    }

    @Test
    public void policiesAreListedInOrderAndNullWithoutTheExtension() throws Exception {
        KeyPair ca = keyPair();
        // Signed with the CA keys but issued to a different subject; both ids must come back in
        // this order.
        byte[] der = certificate("CN=Jan Kowalski,O=Test,C=PL", "CN=Test CA,O=Test,C=PL", BigInteger.valueOf(77),
                ca.getPublic(), ca.getPrivate(), "1.2.616.1.113527.2.4.1.1", "1.3.6.1.4.1.99.1").getEncoded();
        assertEquals(Arrays.asList("1.2.616.1.113527.2.4.1.1", "1.3.6.1.4.1.99.1"),
                Certs.getPoliciesOID(PkiObjects.openCertificate(new ByteArrayInputStream(der))));

        // Self-issued with serial 1 and no policies.
        der = certificate("CN=Test CA", "CN=Test CA", BigInteger.ONE, ca.getPublic(), ca.getPrivate()).getEncoded();
        assertNull(Certs.getPoliciesOID(PkiObjects.openCertificate(new ByteArrayInputStream(der))));
    }
}
