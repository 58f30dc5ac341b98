// Stand-in for the crypto library's XAdES ObjectIdentifier property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface ObjectIdentifier extends javax.xml.crypto.XMLStructure {
    Identifier getIdentifer();

    Identifier.Qualifier getQualifier();

    String getDescription();

    List getDocumentationReferences();
}
