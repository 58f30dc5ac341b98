// Stand-in for the crypto library's XAdES signature type (iaik.xml.crypto.xades): a JSR 105 XMLSignature carrying QualifyingProperties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.XMLSignature;

public interface XAdESSignature extends XMLSignature {
    QualifyingProperties getQualifyingProperties();

    void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, javax.xml.crypto.dom.DOMCryptoContext context) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    /** Appends a RefsOnlyTimeStamp or SigAndRefsTimeStamp. */
    void appendValidationRefsTimeStamp(XAdESTimeStamp timeStamp, javax.xml.crypto.dom.DOMCryptoContext context) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, javax.xml.crypto.dom.DOMCryptoContext context) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    /** Appends CertificateValues and RevocationValues (and the attribute authority values when given). */
    void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues, AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues, javax.xml.crypto.dom.DOMCryptoContext context) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;

    /** Appends CompleteCertificateRefs and CompleteRevocationRefs (and the attribute refs when given). */
    void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs, AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs, String digestAlgorithm) throws javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException;
}
