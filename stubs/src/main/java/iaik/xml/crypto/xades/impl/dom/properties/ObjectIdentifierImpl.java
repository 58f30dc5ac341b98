// Stand-in for the crypto library's XAdES ObjectIdentifier element (iaik.xml.crypto.xades.impl.dom.properties): Identifier (with Qualifier), Description, DocumentationReferences.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.ArrayList;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ObjectIdentifierImpl extends XadesDOMStructure implements ObjectIdentifier {
    protected String localName_ = "ObjectIdentifier";
    protected String identifier_;
    protected Identifier.Qualifier qualifier_;
    protected String description_;
    protected List documentationReferences_;

    public ObjectIdentifierImpl(String identifier, Identifier.Qualifier qualifier, String description, List documentationReferences) {
        identifier_ = identifier;
        qualifier_ = qualifier;
        description_ = description;
        documentationReferences_ = documentationReferences;
    }

    public ObjectIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        localName_ = node.getLocalName();
        identifier_ = text(node, "Identifier");
        qualifier_ = Identifier.Qualifier.of(attr(child(node, "Identifier"), "Qualifier"));
        description_ = text(node, "Description");
        Element refs = child(node, "DocumentationReferences");
        if (refs != null) {
            documentationReferences_ = new ArrayList();
            for (Element r : children(refs, "DocumentationReference")) {
                documentationReferences_.add(r.getTextContent().trim());
            }
        }
    }

    /** The same identifier written under another element name (SigPolicyId, CommitmentTypeId). */
    public ObjectIdentifierImpl as(String localName) {
        ObjectIdentifierImpl o = new ObjectIdentifierImpl(identifier_, qualifier_, description_, documentationReferences_);
        o.localName_ = localName;
        return o;
    }

    public String getLocalName() {
        return localName_;
    }

    public Identifier getIdentifer() {
        return new Identifier() {
            public String getURI() {
                return identifier_;
            }

            public Identifier.Qualifier getQualifier() {
                return qualifier_;
            }
        };
    }

    public Identifier.Qualifier getQualifier() {
        return qualifier_;
    }

    public String getDescription() {
        return description_;
    }

    public List getDocumentationReferences() {
        return documentationReferences_;
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        Element id = addText(context, element, "Identifier", identifier_);
        if (qualifier_ != null) {
            id.setAttributeNS(null, "Qualifier", qualifier_.toString());
        }
        if (description_ != null) {
            addText(context, element, "Description", description_);
        }
        if (documentationReferences_ != null && !documentationReferences_.isEmpty()) {
            Element refs = add(context, element, "DocumentationReferences");
            for (Object r : documentationReferences_) {
                addText(context, refs, "DocumentationReference", r.toString());
            }
        }
    }
}
