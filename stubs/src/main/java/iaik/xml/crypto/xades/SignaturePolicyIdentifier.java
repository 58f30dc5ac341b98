// Stand-in for the crypto library's XAdES SignaturePolicyIdentifier property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignaturePolicyIdentifier extends javax.xml.crypto.XMLStructure {
    boolean isImplied();
}
