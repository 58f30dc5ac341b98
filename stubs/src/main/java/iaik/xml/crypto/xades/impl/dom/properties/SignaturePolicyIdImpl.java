// Stand-in for the crypto library's XAdES SignaturePolicyId element (iaik.xml.crypto.xades.impl.dom.properties): SigPolicyId, SigPolicyHash over the policy document, SigPolicyQualifiers.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.io.IOException;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignaturePolicyIdImpl extends XadesDOMStructure {
    protected ObjectIdentifierImpl sigPolicyId_;
    protected List transforms_;
    protected DigestAlgAndValue sigPolicyHash_;
    protected List qualifiers_;

    public SignaturePolicyIdImpl(ObjectIdentifier sigPolicyId, List transforms, DigestMethod digestMethod, OctetStreamData policy, List qualifiers) {
        sigPolicyId_ = (ObjectIdentifierImpl) sigPolicyId;
        transforms_ = transforms;
        try {
            sigPolicyHash_ = digestAlgAndValue(digestMethod, digest(digestMethod, policy.getOctetStream().readAllBytes()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the policy: " + e.getMessage(), e);
        }
        qualifiers_ = qualifiers;
    }

    public SignaturePolicyIdImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        sigPolicyId_ = new ObjectIdentifierImpl(context, child(node, "SigPolicyId"));
        sigPolicyHash_ = readDigest(child(node, "SigPolicyHash"));
    }

    public String getLocalName() {
        return "SignaturePolicyId";
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        sigPolicyId_.as("SigPolicyId").marshal(context, element, (String) null);
        if (transforms_ != null && !transforms_.isEmpty()) {
            Element ts = createElement(context, element, null, DSIG_NS, "Transforms");
            for (Object t : transforms_) {
                ((org.apache.jcp.xml.dsig.internal.dom.DOMStructure) t).marshal(ts, context.getNamespacePrefix(DSIG_NS, "ds"), context);
            }
        }
        addDigest(context, add(context, element, "SigPolicyHash"), sigPolicyHash_.getDigestMethod().getAlgorithm(), sigPolicyHash_.getDigestValue());
        if (qualifiers_ != null && !qualifiers_.isEmpty()) {
            new AnyElementImpl("SigPolicyQualifiers", null, qualifiers_).marshal(context, element, (String) null);
        }
    }
}
