// Stand-in for the crypto library's XAdES SignedProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignedProperties extends javax.xml.crypto.XMLStructure {
    SignedSignatureProperties getSignedSignatureProperties();

    SignedDataObjectProperties getSignedDataObjectProperties();

    String getId();
}
