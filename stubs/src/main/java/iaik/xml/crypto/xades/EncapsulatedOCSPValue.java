// Stand-in for the crypto library's XAdES EncapsulatedOCSPValue property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface EncapsulatedOCSPValue extends javax.xml.crypto.XMLStructure {
    byte[] getOCSPResponse();

    String getId();
}
