// Stand-in for the crypto library's XAdES CompleteCertificateRefsV2 property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface CompleteCertificateRefsV2 extends javax.xml.crypto.XMLStructure {
    List getCertRefs();

    String getId();
}
