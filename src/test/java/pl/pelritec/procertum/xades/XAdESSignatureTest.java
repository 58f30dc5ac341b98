package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;

/**
 * Enveloping, detached and enveloped XAdES signatures made by XAdESProcessor validate with the JDK's own
 * XMLSignatureFactory, carry SigningCertificate and SigningTime, and fail once the signed data changes.
 */
public class XAdESSignatureTest {
    private static final String XADES = "http://uri.solsavan.org/01903/v1.3.2#";
    private static final byte[] DETACHED = "detached content".getBytes();

    private final KeyPair keys;
    private final X509Certificate cert;

    public XAdESSignatureTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(77));
        gen.setIssuerDN(new X500Principal("CN=XAdES Test CA, C=PL"));
        gen.setSubjectDN(new X500Principal("CN=Jan Kowalski, C=PL"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        cert = gen.generate(keys.getPrivate());
    }

    @Test
    public void envelopingSignature() throws Exception {
        Document doc = sign(SignatureType.ENVELOPING, "signed data");
        Element object = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
        assertTrue(object.getAttribute("Id").startsWith("Object"));
        assertValidOnlyUntilChanged(doc, object);
    }

    @Test
    public void detachedSignature() throws Exception {
        Document doc = sign(SignatureType.DETACHED, new String(DETACHED));
        assertTrue(validate(doc, DETACHED));
        assertFalse(validate(doc, "detached c0ntent".getBytes()));
        assertProperties(doc);
    }

    @Test
    public void envelopedSignature() throws Exception {
        Document doc = sign(SignatureType.ENVELOPED, "<doc><data>signed data</data></doc>");
        assertEquals("doc", doc.getDocumentElement().getLocalName());
        assertValidOnlyUntilChanged(doc, (Element) doc.getElementsByTagName("data").item(0));
    }

    /** Signs through XAdESProcessor (the library's XAdES signer) under its default signing policy. */
    private Document sign(SignatureType form, String data) throws Exception {
        SignProperties props = new SignProperties();
        props.setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", "RSA_SHA256");
        props.setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256");
        XMLSignaturePolicy policy = new XMLSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/default_signing.xml"));
        ByteArrayReferenceDataSource source = new ByteArrayReferenceDataSource(data.getBytes(), "data.txt", form);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XAdESProcessor(new CertificationPath(cert), keys.getPrivate(), policy, false, props, source).writeTo(out);
        return SignatureUtil.parseSignature(new ByteArrayInputStream(out.toByteArray()));
    }

    private void assertValidOnlyUntilChanged(Document doc, Element data) throws Exception {
        assertTrue(validate(doc, null));
        assertProperties(doc);
        data.setTextContent("Y2hhbmdlZCBkYXRh");
        assertFalse(validate(doc, null));
    }

    /** The SigningCertificate names this certificate (digest, issuer, serial) and a SigningTime is present. */
    private void assertProperties(Document doc) throws Exception {
        Element certId = (Element) doc.getElementsByTagNameNS(XADES, "Cert").item(0);
        assertNotNull(certId);
        assertEquals("SigningCertificate", certId.getParentNode().getLocalName());
        String digest = certId.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent();
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())), digest);
        assertEquals(cert.getIssuerX500Principal(), new X500Principal(certId.getElementsByTagNameNS(XMLSignature.XMLNS, "X509IssuerName").item(0).getTextContent()));
        assertEquals(cert.getSerialNumber().toString(), certId.getElementsByTagNameNS(XMLSignature.XMLNS, "X509SerialNumber").item(0).getTextContent());
        assertEquals(1, doc.getElementsByTagNameNS(XADES, "SigningTime").getLength());
    }

    /** Validation by the JDK's own XMLSignatureFactory; content of the detached reference comes from detachedData. */
    private static boolean validate(Document doc, byte[] detachedData) throws Exception {
        for (String name : new String[] {"Object", "SignedProperties"}) {
            NodeList l = doc.getElementsByTagNameNS("*", name);
            for (int i = 0; i < l.getLength(); i++) {
                if (((Element) l.item(i)).hasAttribute("Id")) {
                    ((Element) l.item(i)).setIdAttribute("Id", true);
                }
            }
        }
        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM");
        DOMValidateContext context = new DOMValidateContext(keysOf(doc), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setURIDereferencer(detached(jdk.getURIDereferencer(), detachedData));
        return jdk.unmarshalXMLSignature(context).validate(context);
    }

    private static java.security.PublicKey keysOf(Document doc) throws Exception {
        String b64 = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        return java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))).getPublicKey();
    }

    private static URIDereferencer detached(final URIDereferencer standard, final byte[] data) {
        return (ref, ctx) -> "data.txt".equals(ref.getURI()) ? new OctetStreamData(new ByteArrayInputStream(data)) : standard.dereference(ref, ctx);
    }
}
