// Stand-in for the crypto library's XAdES EncapsulatedX509Certificate property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface EncapsulatedX509Certificate extends javax.xml.crypto.XMLStructure {
    java.security.cert.X509Certificate getX509Certificate();

    String getId();
}
