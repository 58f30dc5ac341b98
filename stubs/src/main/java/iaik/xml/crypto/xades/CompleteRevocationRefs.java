// Stand-in for the crypto library's XAdES CompleteRevocationRefs property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface CompleteRevocationRefs extends javax.xml.crypto.XMLStructure {
    List getCRLRefs();

    List getOCSPRefs();

    List getOtherRefs();

    String getId();
}
