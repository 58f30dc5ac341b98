// Stand-in for the crypto library's XAdES UnsignedSignatureProperties property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

import java.util.List;

public interface UnsignedSignatureProperties extends javax.xml.crypto.XMLStructure {
    List getCounterSignatures();

    List getSignatureTimeStamps();

    CompleteCertificateRefs getCompleteCertificateRefs();

    CompleteCertificateRefsV2 getCompleteCertificateRefsV2();

    CompleteRevocationRefs getCompleteRevocationRefs();

    AttributeCertificateRefs getAttributeCertificateRefs();

    AttributeCertificateRefsV2 getAttributeCertificateRefsV2();

    AttributeRevocationRefs getAttributeRevocationRefs();

    List getRefsTimeStamps();

    CertificateValues getCertificateValues();

    AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

    RevocationValues getRevocationValues();

    AttributeRevocationValues getAttributeRevocationValues();

    List getArchiveTimeStamps();

    TimeStampValidationData getTimestampValidationData(XAdESTimeStamp timeStamp);

    SignaturePolicyStore getSignaturePolicyStore();

    RenewedDigests getRenewedDigests();

    String getId();
}
