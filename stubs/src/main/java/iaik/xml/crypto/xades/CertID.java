// Stand-in for the crypto library's XAdES CertID property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface CertID extends javax.xml.crypto.XMLStructure {
    String getURI();

    DigestAlgAndValue getCertDigest();

    javax.xml.crypto.dsig.keyinfo.X509IssuerSerial getIssuerSerial();
    /** Whether the digest matches the given certificate octets. */
    boolean validate(javax.xml.crypto.XMLCryptoContext context, javax.xml.crypto.OctetStreamData certificate) throws javax.xml.crypto.dsig.XMLSignatureException;
}
