// Stand-in for the crypto library's XAdES QualifyingProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface QualifyingProperties extends javax.xml.crypto.XMLStructure {
    SignedProperties getSignedProperties();

    UnsignedProperties getUnsignedProperties();

    String getTarget();

    String getId();
}
