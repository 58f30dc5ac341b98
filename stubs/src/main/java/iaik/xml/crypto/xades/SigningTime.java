// Stand-in for the crypto library's XAdES SigningTime property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SigningTime extends javax.xml.crypto.XMLStructure {
    java.util.Date getDate();
}
