// Stand-in for the crypto library's XAdES SignedDataObjectProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface SignedDataObjectProperties extends javax.xml.crypto.XMLStructure {
    List getDataObjectFormats();

    List getCommitmentTypeIndications();

    List getAllDataObjectsTimeStamps();

    List getIndividualDataObjectsTimeStamps();

    String getId();
}
