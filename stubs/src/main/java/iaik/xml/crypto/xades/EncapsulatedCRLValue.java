// Stand-in for the crypto library's XAdES EncapsulatedCRLValue property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface EncapsulatedCRLValue extends javax.xml.crypto.XMLStructure {
    java.security.cert.X509CRL getCRL();

    String getId();
}
