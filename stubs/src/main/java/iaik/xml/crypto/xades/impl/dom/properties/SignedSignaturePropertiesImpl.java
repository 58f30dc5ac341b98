// Stand-in for the crypto library's XAdES SignedSignatureProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignedSignaturePropertiesImpl extends ContainerImpl implements SignedSignatureProperties {
    public SignedSignaturePropertiesImpl(SigningTime signingTime, SigningCertificate signingCertificate, SignaturePolicyIdentifier signaturePolicyIdentifier, SignatureProductionPlace signatureProductionPlace, SignerRole signerRole, String id) {
        super(id, signingTime, signingCertificate, signaturePolicyIdentifier, signatureProductionPlace, signerRole);
    }

    public SignedSignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignedSignatureProperties";
    }

    public SigningTime getSigningTime() {
        return (SigningTime) first(SigningTime.class);
    }

    public SigningCertificate getSigningCertificate() {
        return (SigningCertificate) first(SigningCertificate.class);
    }

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
        return (SignaturePolicyIdentifier) first(SignaturePolicyIdentifier.class);
    }

    public SignatureProductionPlace getSignatureProductionPlace() {
        return (SignatureProductionPlace) first(SignatureProductionPlace.class);
    }

    public SignerRole getSignerRole() {
        return (SignerRole) first(SignerRole.class);
    }
}
