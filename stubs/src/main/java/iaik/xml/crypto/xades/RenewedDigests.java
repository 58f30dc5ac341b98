// Stand-in for the crypto library's XAdES RenewedDigests property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface RenewedDigests extends javax.xml.crypto.XMLStructure {
}
