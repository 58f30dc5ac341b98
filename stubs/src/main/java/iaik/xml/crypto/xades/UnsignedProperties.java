// Stand-in for the crypto library's XAdES UnsignedProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface UnsignedProperties extends javax.xml.crypto.XMLStructure {
    UnsignedSignatureProperties getUnsignedSignatureProperties();

    UnsignedDataObjectProperties getUnsignedDataObjectProperties();

    String getId();
}
