// Stand-in for the crypto library's XAdES CommitmentTypeIndication property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface CommitmentTypeIndication extends javax.xml.crypto.XMLStructure {
    ObjectIdentifier getCommitmentTypeId();

    List getObjectReferences();
}
