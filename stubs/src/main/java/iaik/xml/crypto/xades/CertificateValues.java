// Stand-in for the crypto library's XAdES CertificateValues property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface CertificateValues extends javax.xml.crypto.XMLStructure {
    List getCertificates();

    List getEncapsulatedX509Certificates();

    String getId();
}
