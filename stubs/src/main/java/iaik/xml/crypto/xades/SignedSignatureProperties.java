// Stand-in for the crypto library's XAdES SignedSignatureProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignedSignatureProperties extends javax.xml.crypto.XMLStructure {
    SigningTime getSigningTime();

    SigningCertificate getSigningCertificate();

    SignaturePolicyIdentifier getSignaturePolicyIdentifier();

    SignatureProductionPlace getSignatureProductionPlace();

    SignerRole getSignerRole();

    String getId();
}
