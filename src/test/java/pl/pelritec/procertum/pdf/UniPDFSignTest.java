package pl.pelritec.procertum.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** A PDF made here is signed through UniPDFFactory; after a byte of the signed range is changed, validation reports the broken integrity. */
public class UniPDFSignTest {

    /**
     * System property the certificate store manager reads for the trusted root key store.
     */
    private static final String ROOT_STORE = "pl.pelritec.procertum.certificatestoremanager.ks.root";

    @Test
    public void tamperedSignedPdfFailsValidation() throws Exception {
        KeyPair caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair userKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Self-signed: issuer and subject are the same name and it is signed with its own key.
        X509Certificate ca = cert("CN=PDF Test CA", "CN=PDF Test CA", caKeys.getPublic(), caKeys, true);
        // The issuer name matches the CA's subject and the signing key is the CA's, so a path from
        // the user to the root can be built.
        X509Certificate user = cert("CN=PDF Test CA", "CN=Jan Kowalski", userKeys.getPublic(), caKeys, false);
        // the test's CA is the only trusted root: a key store the library's settings point at
        File rootStore = File.createTempFile("root", ".ks");
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca);
        try (FileOutputStream out = new FileOutputStream(rootStore)) {
            // JKS store written with an empty password.
            ks.store(out, new char[0]);
        }
        System.setProperty(ROOT_STORE, rootStore.getPath());
        try {
            // Reset only after the property is set, so the manager loads this store and not one
            // from an earlier test.
            UniCertificateStoreManagerFactory.getInstance().reset();
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            UniPDF pdf = UniPDFFactory.getInstance();
            // the agent's PAdES profile: a CAdES signature made by the library's UniETSI
            SignProperties properties = new SignProperties();
            properties.put("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");
            pdf.setSignProperties(properties);
            // The signature policy is read from the test classpath.
            pdf.setSignaturePolicy(org.apache.commons.io.IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("policy/cades.spol")));
            pdf.sign(new ByteArrayInputStream(pdf()), user, userKeys.getPrivate(), signed);
            byte[] bytes = signed.toByteArray();

            // change one byte of the page content (inside the signed range)
            String text = new String(bytes, "ISO-8859-1");
            int at = text.indexOf("Umowa nr 1");
            assertTrue(at > 0);
            // "Umowa nr 1" is 10 characters, so at + 9 is its last one, '1', which becomes '7'.
            // The text can only be found because pdf() writes it uncompressed.
            bytes[at + 9] = '7';
            try {
                UniPDFFactory.getInstance().validate(new ByteArrayInputStream(bytes));
                fail("changed document passed validation");
            } catch (UniPDFException expected) {
                // The UniPDFException wraps a PKIException whose code names the integrity failure.
                assertEquals(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, ((PKIException) expected.getCause()).getErrorCode());
            }
        } finally {
            // Undone in the finally block so a failed assertion still leaves no root store set for
            // later tests.
            System.clearProperty(ROOT_STORE);
            UniCertificateStoreManagerFactory.getInstance().reset();
            rootStore.delete();
        }
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // Compression off keeps the paragraph text as plain bytes in the page content, so indexOf
        // can find it.
        writer.setCompressionLevel(0);
        document.open();
        document.add(new Paragraph("Umowa nr 1"));
        document.close();
        return out.toByteArray();
    }

    /**
     * The ca flag picks the basic constraints and key usage: keyCertSign and cRLSign for a CA,
     * digitalSignature and nonRepudiation otherwise. Both extensions are critical.
     */
    static X509Certificate cert(String issuer, String subject, PublicKey key, KeyPair signer, boolean ca) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // A nanoTime serial keeps the two certificates made in one run from sharing a serial.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setSubjectDN(new X500Principal(subject));
        // Valid from one minute ago to 24 hours ahead (86400000 ms), so the certificate is already
        // valid when used right away.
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
