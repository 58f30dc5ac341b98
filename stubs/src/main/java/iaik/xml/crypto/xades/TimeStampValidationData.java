// Stand-in for the crypto library's XAdES TimeStampValidationData property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface TimeStampValidationData extends javax.xml.crypto.XMLStructure {
}
