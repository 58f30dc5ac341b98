// Stand-in for the crypto library's XAdES CounterSignature property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface CounterSignature extends javax.xml.crypto.XMLStructure {
    XAdESSignature getSignature();
}
