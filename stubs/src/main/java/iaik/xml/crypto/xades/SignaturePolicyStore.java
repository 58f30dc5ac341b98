// Stand-in for the crypto library's XAdES SignaturePolicyStore property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignaturePolicyStore extends javax.xml.crypto.XMLStructure {
}
