// Stand-in for the crypto library's XAdES ClaimedRole property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface ClaimedRole extends javax.xml.crypto.XMLStructure {
    List getContent();
}
