// Stand-in for the crypto library's XAdES OCSPRef property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface OCSPRef extends javax.xml.crypto.XMLStructure {
    OCSPIdentifier getOCSPIdentifier();

    DigestAlgAndValue getDigestAlgAndValue();
}
