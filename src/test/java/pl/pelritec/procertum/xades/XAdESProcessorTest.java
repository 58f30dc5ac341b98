package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.pki.util.CertsTest;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * XAdESProcessor.addSignature: a parallel signature on an enveloped document goes into the document itself and
 * leaves the first one valid; an enveloping signature cannot be joined without its data.
 */
public class XAdESProcessorTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own key pair and
     * path.
     */
    private final KeyPair keys;
    private final CertificationPath path;
    private final XMLSignaturePolicy policy;
    private final SignProperties props = new SignProperties();

    public XAdESProcessorTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Signed with its own key, so keys.getPublic() verifies both signatures in validate.
        path = new CertificationPath(CertsTest.certificate("CN=Anna Nowak, C=PL", "CN=XAdES Test CA, C=PL", BigInteger.valueOf(78), keys.getPublic(), keys.getPrivate()));
        policy = new XMLSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/xades.xml"));
        props.setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", "RSA_SHA256");
        props.setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256");
    }

    @Test
    public void parallelSignatureOnEnvelopedDocument() throws Exception {
        XAdESProcessor processor = new XAdESProcessor(new ByteArrayInputStream(sign(SignatureType.ENVELOPED)), props);
        // No data sources are given: an enveloped signature's references point into the document
        // itself.
        processor.addSignature(".", path, keys.getPrivate(), policy, false, new ReferenceDataSource[0]);
        Document doc = write(processor);
        // The first signature and the parallel one.
        assertEquals(2, processor.findSignatures(true).size());
        // The root element is still the signed document, so the new signature went into it rather
        // than into a new wrapper.
        assertEquals("doc", doc.getDocumentElement().getLocalName());
        // Both validate, so adding the second did not break the first.
        assertTrue(validate(doc, 0) && validate(doc, 1));
    }

    @Test
    public void envelopingSignatureCannotBeJoinedWithoutItsData() throws Exception {
        try {
            // In an enveloping signature the data lives in the first signature's object, and
            // without a source for it the reference cannot be resolved.
            new XAdESProcessor(new ByteArrayInputStream(sign(SignatureType.ENVELOPING)), props).addSignature(".", path, keys.getPrivate(), policy, false, new ReferenceDataSource[0]);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("There is no datasource for reference Id"));
        }
    }

    private byte[] sign(SignatureType type) throws Exception {
        ReferenceDataSource source = new ByteArrayReferenceDataSource("<doc><data>signed data</data></doc>".getBytes(), "data.xml", type);
        // Not binary, so the data is handled as XML.
        source.setBinary(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XAdESProcessor(path, keys.getPrivate(), policy, false, props, source).writeTo(out);
        return out.toByteArray();
    }

    private static Document write(XAdESProcessor processor) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.writeTo(out);
        return SignatureUtil.parseSignature(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The index-th ds:Signature of the document, validated by the JDK with the signer's key. */
    private boolean validate(Document doc, int index) throws Exception {
        // A DOM without a schema does not know Id is an ID attribute. Marking it lets the JDK
        // resolve "#id" references.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).hasAttribute("Id")) {
                ((Element) all.item(i)).setIdAttribute("Id", true);
            }
        }
        // Signatures are indexed in document order.
        DOMValidateContext context = new DOMValidateContext(keys.getPublic(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(index));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }
}
