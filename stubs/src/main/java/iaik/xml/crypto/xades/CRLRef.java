// Stand-in for the crypto library's XAdES CRLRef property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface CRLRef extends javax.xml.crypto.XMLStructure {
    DigestAlgAndValue getDigestAlgAndValue();

    CRLIdentifier getCRLIdentifier();

    /** CRLIdentifier: issuer, issue time, optional number and URI. */
    interface CRLIdentifier {
        String getIssuer();

        java.util.Date getIssuerTime();

        java.math.BigInteger getNumber();

        String getURI();
    }
}
