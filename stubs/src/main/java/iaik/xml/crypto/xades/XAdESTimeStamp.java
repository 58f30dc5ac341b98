// Stand-in for the crypto library's XAdES XAdESTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface XAdESTimeStamp extends javax.xml.crypto.XMLStructure {
    String getId();

    iaik.xml.crypto.xades.timestamp.TimeStampToken getTimeStampToken();
    /** Checks the token (its signature and imprint) against the signature it sits in. */
    boolean validate(javax.xml.crypto.dsig.XMLValidateContext context) throws javax.xml.crypto.dsig.XMLSignatureException;
}
