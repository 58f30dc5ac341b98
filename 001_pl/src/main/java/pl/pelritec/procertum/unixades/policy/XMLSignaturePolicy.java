package pl.pelritec.procertum.unixades.policy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.unixades.policy.xml.ObjectFactory;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;

/**
 * Polityka podpisu XML (ETSI TR 102 038): tresc dokumentu polityki i jej element SignPolicyInfo.
 */
public class XMLSignaturePolicy {

    /**
     * Must match the namespace in the policy ObjectFactory. The lookup below finds SignPolicyInfo
     * only in this namespace.
     */
    private static final String POLICY_NS = "http://uri.solsavan.org/2038/v1.1.1#";

    private final byte[] content;
    private final SignPolicyInfoType signPolicyInfo;

    /**
     * Wczytuje polityke z dokumentu XML.
     *
     * @param in dokument polityki podpisu
     * @throws IOException gdy strumien jest pusty lub nie da sie go odczytac
     * @throws SAXException gdy dokument nie jest poprawnym XML albo nie zawiera SignPolicyInfo
     * @throws JAXBException gdy SignPolicyInfo ma niepoprawna tresc
     */
    public XMLSignaturePolicy(InputStream in) throws IOException, SAXException, JAXBException, ParserConfigurationException {
        if (null == in) {
            throw new IOException("Signature policy stream is null");
        }
        // The stream is read to its end but not closed, so the caller keeps ownership. Parsing
        // uses this copy so getContent can return the exact bytes.
        content = IOUtils.toByteArray(in);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // These settings stop the parser from resolving external entities, loading external DTDs
        // and following XInclude.
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        // Namespace awareness is required, because without it getElementsByTagNameNS matches
        // nothing.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(content));
        // The search covers the whole document, so SignPolicyInfo may sit at any depth; the first
        // match in document order is used.
        NodeList infos = doc.getElementsByTagNameNS(POLICY_NS, "SignPolicyInfo");
        if (infos.getLength() == 0) {
            throw new SAXException("No SignPolicyInfo element in signature policy");
        }
        // Unmarshalling by declared type works on any element node. A new JAXBContext is built on
        // every construction.
        signPolicyInfo = JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
            .unmarshal(infos.item(0), SignPolicyInfoType.class).getValue();
    }

    /**
     * @return tresc dokumentu polityki (bajty w postaci wczytanej)
     */
    public byte[] getContent() {
        // Returns a copy so callers cannot change the stored bytes.
        return content.clone();
    }

    /**
     * The same instance is returned every time, so changes made through it are seen by all
     * callers.
     */
    public SignPolicyInfoType getSignPolicyInfo() {
        return signPolicyInfo;
    }
}
