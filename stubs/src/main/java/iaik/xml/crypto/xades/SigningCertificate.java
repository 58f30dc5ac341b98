// Stand-in for the crypto library's XAdES SigningCertificate property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface SigningCertificate extends javax.xml.crypto.XMLStructure {
    List getCertIDs();
}
