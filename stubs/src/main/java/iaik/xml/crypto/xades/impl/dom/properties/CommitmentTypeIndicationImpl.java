// Stand-in for the crypto library's XAdES CommitmentTypeIndication element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.ArrayList;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommitmentTypeIndicationImpl extends XadesDOMStructure implements CommitmentTypeIndication {
    protected ObjectIdentifierImpl commitmentTypeId_;
    /** URIs of the signed references; null means AllSignedDataObjects. */
    protected List objectReferences_;
    protected List qualifiers_;

    public CommitmentTypeIndicationImpl(ObjectIdentifier commitmentTypeId, List objectReferences, List qualifiers) {
        commitmentTypeId_ = (ObjectIdentifierImpl) commitmentTypeId;
        objectReferences_ = objectReferences;
        qualifiers_ = qualifiers;
    }

    public CommitmentTypeIndicationImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        commitmentTypeId_ = new ObjectIdentifierImpl(context, child(node, "CommitmentTypeId"));
        if (child(node, "AllSignedDataObjects") == null) {
            objectReferences_ = new ArrayList();
            for (Element r : children(node, "ObjectReference")) {
                objectReferences_.add(r.getTextContent().trim());
            }
        }
    }

    public String getLocalName() {
        return "CommitmentTypeIndication";
    }

    public ObjectIdentifier getCommitmentTypeId() {
        return commitmentTypeId_;
    }

    public List getObjectReferences() {
        return objectReferences_;
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        commitmentTypeId_.as("CommitmentTypeId").marshal(context, element, (String) null);
        if (objectReferences_ == null) {
            add(context, element, "AllSignedDataObjects");
        } else {
            for (Object r : objectReferences_) {
                addText(context, element, "ObjectReference", r.toString());
            }
        }
        if (qualifiers_ != null && !qualifiers_.isEmpty()) {
            new AnyElementImpl("CommitmentTypeQualifiers", null, qualifiers_).marshal(context, element, (String) null);
        }
    }
}
