// Stand-in for the crypto library's XAdES SignatureProductionPlace property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignatureProductionPlace extends javax.xml.crypto.XMLStructure {
}
