// Stand-in for the crypto library's XAdES UnsignedDataObjectProperty property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface UnsignedDataObjectProperty extends javax.xml.crypto.XMLStructure {
}
