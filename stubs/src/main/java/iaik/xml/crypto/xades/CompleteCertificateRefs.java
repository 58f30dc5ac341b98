// Stand-in for the crypto library's XAdES CompleteCertificateRefs property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface CompleteCertificateRefs extends javax.xml.crypto.XMLStructure {
    List getCertRefs();

    String getId();
}
