// Stand-in for the crypto library's XAdES SignerRole property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface SignerRole extends javax.xml.crypto.XMLStructure {
    List getClaimedRoles();

    List getCertifiedRoles();
}
