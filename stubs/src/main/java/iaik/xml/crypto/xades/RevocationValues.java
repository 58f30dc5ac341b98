// Stand-in for the crypto library's XAdES RevocationValues property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface RevocationValues extends javax.xml.crypto.XMLStructure {
    List getCRLValues();

    List getOCSPValues();

    List getOtherValues();

    String getId();
}
