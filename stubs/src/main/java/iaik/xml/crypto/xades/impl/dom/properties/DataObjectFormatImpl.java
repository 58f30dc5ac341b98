// Stand-in for the crypto library's XAdES DataObjectFormat element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataObjectFormatImpl extends XadesDOMStructure implements DataObjectFormat {
    protected String description_;
    protected ObjectIdentifierImpl objectIdentifier_;
    protected String mimeType_;
    protected String encoding_;
    protected String objectReference_;

    public DataObjectFormatImpl(String description, ObjectIdentifier objectIdentifier, String mimeType, String encoding, String objectReference) {
        description_ = description;
        objectIdentifier_ = (ObjectIdentifierImpl) objectIdentifier;
        mimeType_ = mimeType;
        encoding_ = encoding;
        objectReference_ = objectReference;
    }

    public DataObjectFormatImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        description_ = text(node, "Description");
        Element oid = child(node, "ObjectIdentifier");
        objectIdentifier_ = oid == null ? null : new ObjectIdentifierImpl(context, oid);
        mimeType_ = text(node, "MimeType");
        encoding_ = text(node, "Encoding");
        objectReference_ = attr(node, "ObjectReference");
    }

    public String getLocalName() {
        return "DataObjectFormat";
    }

    public String getDescription() {
        return description_;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier_;
    }

    public String getMIMEType() {
        return mimeType_;
    }

    public String getEncoding() {
        return encoding_;
    }

    /** The ds:Reference this format describes ("#" and its Id). */
    public URIReference getObjectReference() {
        return new URIReference() {
            public String getURI() {
                return objectReference_;
            }

            public String getType() {
                return null;
            }
        };
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        element.setAttributeNS(null, "ObjectReference", objectReference_);
        if (description_ != null) {
            addText(context, element, "Description", description_);
        }
        if (objectIdentifier_ != null) {
            objectIdentifier_.marshal(context, element, (String) null);
        }
        if (mimeType_ != null) {
            addText(context, element, "MimeType", mimeType_);
        }
        if (encoding_ != null) {
            addText(context, element, "Encoding", encoding_);
        }
    }
}
