// Stand-in for the crypto library's XAdES DataObjectFormat property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface DataObjectFormat extends javax.xml.crypto.XMLStructure {
    String getDescription();

    ObjectIdentifier getObjectIdentifier();

    String getMIMEType();

    String getEncoding();

    javax.xml.crypto.URIReference getObjectReference();
}
