// Stand-in for the crypto library's XAdES signature (iaik.xml.crypto.xades.impl.dom): Santuario's DOMXMLSignature plus access to its QualifyingProperties and appending of unsigned properties.
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.xades.*;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.crypto.xades.impl.dom.properties.*;
import java.util.List;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignature;
import org.w3c.dom.Element;

public class XAdESSignatureImpl implements XAdESSignature {
    protected final DOMXMLSignature signature_;
    protected Element element_;
    protected QualifyingPropertiesImpl qualifyingProperties_;

    public XAdESSignatureImpl(DOMXMLSignature signature) {
        signature_ = signature;
        for (Object o : signature.getObjects()) {
            for (Object c : ((XMLObject) o).getContent()) {
                if (c instanceof QualifyingPropertiesImpl) {
                    qualifyingProperties_ = (QualifyingPropertiesImpl) c;
                }
            }
        }
    }

    public XAdESSignatureImpl(DOMXMLSignature signature, Element element, XMLCryptoContext context) throws MarshalException {
        signature_ = signature;
        element_ = element;
        for (Element o : XadesDOMStructure.children(element, "Object")) {
            Element qp = XadesDOMStructure.child(o, "QualifyingProperties");
            if (qp != null) {
                qualifyingProperties_ = new QualifyingPropertiesImpl((DOMCryptoContext) context, qp);
            }
        }
    }

    /** The ds:Signature element, once signed or read. */
    public Element getNode() {
        return element_;
    }

    public QualifyingProperties getQualifyingProperties() {
        return qualifyingProperties_;
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        return signature_.validate(context);
    }

    public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
        signature_.sign(context);
        element_ = signatureElement(((javax.xml.crypto.dsig.dom.DOMSignContext) context).getParent());
    }

    /** The ds:Signature just written under parent: the one with this Id, else the last one. */
    private Element signatureElement(org.w3c.dom.Node parent) {
        Element found = null;
        for (Element e : XadesDOMStructure.children(parent, "Signature")) {
            if (javax.xml.crypto.dsig.XMLSignature.XMLNS.equals(e.getNamespaceURI()) && (found == null || getId() == null || getId().equals(e.getAttribute("Id")))) {
                found = e;
            }
        }
        return found;
    }

    public KeyInfo getKeyInfo() { return signature_.getKeyInfo(); }
    /** Once the signature has its element, its SignedInfo references and ds:Objects are DOMStructures of their elements. */
    public SignedInfo getSignedInfo() { return views() ? signedInfo_ : signature_.getSignedInfo(); }
    public List getObjects() { return views() ? objects_ : signature_.getObjects(); }

    private SignedInfo signedInfo_;
    private List objects_;

    private boolean views() {
        if (signedInfo_ == null && element_ != null) {
            final SignedInfo si = signature_.getSignedInfo();
            final List refs = new java.util.ArrayList();
            List<Element> refElements = XadesDOMStructure.children(XadesDOMStructure.child(element_, "SignedInfo"), "Reference");
            for (int i = 0; i < si.getReferences().size(); i++) {
                refs.add(new ReferenceView(si.getReferences().get(i), refElements.get(i)));
            }
            List objects = new java.util.ArrayList();
            List<Element> objectElements = XadesDOMStructure.children(element_, "Object");
            for (int i = 0; i < signature_.getObjects().size(); i++) {
                objects.add(new XMLObjectView(signature_.getObjects().get(i), objectElements.get(i)));
            }
            objects_ = java.util.Collections.unmodifiableList(objects);
            signedInfo_ = new SignedInfo() {
                public CanonicalizationMethod getCanonicalizationMethod() { return si.getCanonicalizationMethod(); }
                public SignatureMethod getSignatureMethod() { return si.getSignatureMethod(); }
                public List getReferences() { return java.util.Collections.unmodifiableList(refs); }
                public String getId() { return si.getId(); }
                public java.io.InputStream getCanonicalizedData() { return si.getCanonicalizedData(); }
                public boolean isFeatureSupported(String feature) { return si.isFeatureSupported(feature); }
            };
        }
        return signedInfo_ != null;
    }

    /** A ds:Reference read by Santuario, as the DOMStructure of its element. */
    static class ReferenceView extends javax.xml.crypto.dom.DOMStructure implements Reference {
        private final Reference r;
        ReferenceView(Reference r, Element e) { super(e); this.r = r; }
        public List getTransforms() { return r.getTransforms(); }
        public DigestMethod getDigestMethod() { return r.getDigestMethod(); }
        public String getId() { return r.getId(); }
        public byte[] getDigestValue() { return r.getDigestValue(); }
        public byte[] getCalculatedDigestValue() { return r.getCalculatedDigestValue(); }
        public boolean validate(XMLValidateContext context) throws XMLSignatureException { return r.validate(context); }
        public javax.xml.crypto.Data getDereferencedData() { return r.getDereferencedData(); }
        public java.io.InputStream getDigestInputStream() { return r.getDigestInputStream(); }
        public String getURI() { return r.getURI(); }
        public String getType() { return r.getType(); }
    }

    /** A ds:Object read by Santuario, as the DOMStructure of its element. */
    static class XMLObjectView extends javax.xml.crypto.dom.DOMStructure implements XMLObject {
        private final XMLObject o;
        XMLObjectView(XMLObject o, Element e) { super(e); this.o = o; }
        public List getContent() { return o.getContent(); }
        public String getId() { return o.getId(); }
        public String getMimeType() { return o.getMimeType(); }
        public String getEncoding() { return o.getEncoding(); }
    }
    public String getId() { return signature_.getId(); }
    public SignatureValue getSignatureValue() { return signature_.getSignatureValue(); }
    public KeySelectorResult getKeySelectorResult() { return signature_.getKeySelectorResult(); }
    public boolean isFeatureSupported(String feature) { return signature_.isFeatureSupported(feature); }

    private UnsignedSignaturePropertiesImpl unsignedSignatureProperties(DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        if (qualifyingProperties_ == null) {
            throw new XMLSignatureException("The signature has no QualifyingProperties");
        }
        return qualifyingProperties_.getOrCreateUnsignedProperties(context).getOrCreateUnsignedSignatureProperties(context);
    }

    public void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        unsignedSignatureProperties(context).appendSignatureTimeStamp((SignatureTimeStampImpl) timeStamp, context);
    }

    public void appendValidationRefsTimeStamp(XAdESTimeStamp timeStamp, DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
        if (timeStamp instanceof SigAndRefsTimeStampImpl) {
            usp.appendSigAndRefsTimeStamp((SigAndRefsTimeStampImpl) timeStamp, context);
        } else if (timeStamp instanceof RefsOnlyTimeStampImpl) {
            usp.appendRefsOnlyTimeStamp((RefsOnlyTimeStampImpl) timeStamp, context);
        } else if (timeStamp instanceof SigAndRefsTimeStampV2Impl) {
            usp.appendSigAndRefsTimeStampV2((SigAndRefsTimeStampV2Impl) timeStamp, context);
        } else if (timeStamp instanceof RefsOnlyTimeStampV2Impl) {
            usp.appendRefsOnlyTimeStampV2((RefsOnlyTimeStampV2Impl) timeStamp, context);
        } else {
            throw new XMLSignatureException("Not a validation refs time stamp: " + timeStamp);
        }
    }

    /** The digest algorithm is the one the refs were built with; it is not needed again here. */
    public void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs, AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs, String digestAlgorithm) throws MarshalException, XMLSignatureException {
        iaik.xml.crypto.xades.dom.DOMExtensionContext context = new iaik.xml.crypto.xades.dom.DOMExtensionContext();
        String prefix = element_ == null ? null : element_.getPrefix();
        context.putNamespacePrefix(javax.xml.crypto.dsig.XMLSignature.XMLNS, prefix == null ? "" : prefix);
        Element qp = (Element) qualifyingProperties_.getNode();
        context.putNamespacePrefix(XadesDOMStructure.XADES_NS, qp.getPrefix() == null ? "" : qp.getPrefix());
        UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
        if (certificateRefs != null) {
            usp.appendCompleteCertificateRefs((CompleteCertificateRefsImpl) certificateRefs, context);
        }
        if (revocationRefs != null) {
            usp.appendCompleteRevocationRefs((CompleteRevocationRefsImpl) revocationRefs, context);
        }
        if (attributeCertificateRefs != null) {
            usp.appendAttributeCertificateRefs((AttributeCertificateRefsImpl) attributeCertificateRefs, context);
        }
        if (attributeRevocationRefs != null) {
            usp.appendAttributeRevocationRefs((AttributeRevocationRefsImpl) attributeRevocationRefs, context);
        }
    }

    public void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues, AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues, DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
        if (certificateValues != null) {
            usp.appendCertificateValues((CertificateValuesImpl) certificateValues, context);
        }
        if (revocationValues != null) {
            usp.appendRevocationValues((RevocationValuesImpl) revocationValues, context);
        }
        if (attrAuthoritiesCertValues != null) {
            usp.appendAttributeAuthorityCertificateValues((AttrAuthoritiesCertValuesImpl) attrAuthoritiesCertValues, context);
        }
        if (attributeRevocationValues != null) {
            usp.appendAttributeRevocationValues((AttributeRevocationValuesImpl) attributeRevocationValues, context);
        }
    }

    public void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        unsignedSignatureProperties(context).appendArchiveTimeStamp((ArchiveTimeStampImpl) timeStamp, context);
    }
}
