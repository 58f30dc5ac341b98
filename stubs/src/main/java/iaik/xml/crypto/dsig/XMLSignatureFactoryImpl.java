// Stand-in for the crypto library's JSR 105 "DOM" XMLSignatureFactory (iaik.xml.crypto.dsig): Santuario's factory, with transforms looked up in XSecProvider first and signatures as XAdESSignature.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.*;
import org.apache.jcp.xml.dsig.internal.dom.DOMCanonicalizationMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMTransform;
import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignature;
import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSignatureFactoryImpl extends XMLSignatureFactory {
    private static final XMLDSigRI RI = new XMLDSigRI();
    private final XMLSignatureFactory f = new DOMXMLSignatureFactory();

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return new XAdESSignatureImpl((DOMXMLSignature) f.newXMLSignature(si, ki));
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
        return new XAdESSignatureImpl((DOMXMLSignature) f.newXMLSignature(si, ki, objects, id, signatureValueId));
    }

    public Reference newReference(String uri, DigestMethod dm) {
        return f.newReference(uri, dm);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
        return f.newReference(uri, dm, transforms, type, id);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
        return f.newReference(uri, dm, transforms, type, id, digestValue);
    }

    public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms, String type, String id) {
        return f.newReference(uri, dm, appliedTransforms, result, transforms, type, id);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
        return f.newSignedInfo(cm, sm, references);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
        return f.newSignedInfo(cm, sm, references, id);
    }

    public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
        return f.newXMLObject(content, id, mimeType, encoding);
    }

    public Manifest newManifest(List references) {
        return f.newManifest(references);
    }

    public Manifest newManifest(List references, String id) {
        return f.newManifest(references, id);
    }

    public SignatureProperty newSignatureProperty(List content, String target, String id) {
        return f.newSignatureProperty(content, target, id);
    }

    public SignatureProperties newSignatureProperties(List properties, String id) {
        return f.newSignatureProperties(properties, id);
    }

    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return f.newDigestMethod(algorithm, params);
    }

    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return f.newSignatureMethod(algorithm, params);
    }

    /** The installed provider of this factory's provider's name (where transforms may have been overridden), else its own. */
    private java.security.Provider provider() {
        java.security.Provider installed = getProvider() == null ? null : java.security.Security.getProvider(getProvider().getName());
        return installed != null ? installed : getProvider() != null ? getProvider() : RI;
    }

    /** The transform service registered in XSecProvider, else Santuario's, else any installed. */
    private TransformService service(String algorithm) throws NoSuchAlgorithmException {
        try {
            return TransformService.getInstance(algorithm, "DOM", provider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return TransformService.getInstance(algorithm, "DOM", RI);
            } catch (NoSuchAlgorithmException e2) {
                return TransformService.getInstance(algorithm, "DOM");
            }
        }
    }

    public Transform newTransform(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = service(algorithm);
        spi.init(params);
        return new DOMTransform(spi);
    }

    public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = service(algorithm);
        if (params == null) {
            spi.init(null);
        } else {
            spi.init(params, null);
        }
        return new DOMTransform(spi);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = service(algorithm);
        spi.init(params);
        return new DOMCanonicalizationMethod(spi);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService spi = service(algorithm);
        if (params == null) {
            spi.init(null);
        } else {
            spi.init(params, null);
        }
        return new DOMCanonicalizationMethod(spi);
    }

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        return unmarshal(((DOMValidateContext) context).getNode(), context);
    }

    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        return unmarshal(((DOMStructure) xmlStructure).getNode(), new DOMValidateContext(new iaik.xml.crypto.utils.KeySelectorImpl(), ((DOMStructure) xmlStructure).getNode()));
    }

    private XMLSignature unmarshal(Node node, javax.xml.crypto.XMLCryptoContext context) throws MarshalException {
        Element e = node.getNodeType() == Node.DOCUMENT_NODE ? ((Document) node).getDocumentElement() : (Element) node;
        if (!"Signature".equals(e.getLocalName()) || !XMLSignature.XMLNS.equals(e.getNamespaceURI())) {
            throw new MarshalException("Invalid Signature tag: " + e.getNamespaceURI() + ":" + e.getLocalName());
        }
        return new XAdESSignatureImpl(new DOMXMLSignature(e, context, provider()), e, context);
    }

    public boolean isFeatureSupported(String feature) {
        return f.isFeatureSupported(feature);
    }

    public URIDereferencer getURIDereferencer() {
        return f.getURIDereferencer();
    }
}
