// Stand-in for the crypto library's XAdES UnsignedDataObjectProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface UnsignedDataObjectProperties extends javax.xml.crypto.XMLStructure {
    List getUnsignedDataObjectProperties();
}
