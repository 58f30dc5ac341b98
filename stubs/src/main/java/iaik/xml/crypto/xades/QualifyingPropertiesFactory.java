// Stand-in for the crypto library's factory of XAdES properties (iaik.xml.crypto.xades): builds the impl.dom.properties structures.
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.impl.dom.properties.*;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

public class QualifyingPropertiesFactory {
    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        if (!"DOM".equals(mechanismType)) {
            throw new NoSuchMechanismException(mechanismType);
        }
        return new QualifyingPropertiesFactory();
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, UnsignedProperties unsignedProperties, String target, String id) {
        return new QualifyingPropertiesImpl(signedProperties, unsignedProperties, target, id);
    }

    public SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop, String id) {
        return new SignedPropertiesImpl(ssp, sdop, id);
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime, SigningCertificate signingCertificate, SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role, String id) {
        return new SignedSignaturePropertiesImpl(signingTime, signingCertificate, policy, place, role, id);
    }

    public SigningCertificate newSigningCertificate(List certIDs) {
        return new SigningCertificateImpl(certIDs);
    }

    public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        return new CertIDImpl(uri, certificate, digestMethod);
    }

    public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description, List documentationReferences) {
        return new ObjectIdentifierImpl(identifier, qualifier, description, documentationReferences);
    }

    public XMLStructure newSPURI(String uri) {
        return new AnyElementImpl("SPURI", uri, null);
    }

    public XMLStructure newSigPolicyQualifier(List content) {
        return new AnyElementImpl("SigPolicyQualifier", null, content);
    }

    public XMLStructure newSignaturePolicyId(ObjectIdentifier sigPolicyId, List transforms, DigestMethod digestMethod, OctetStreamData policy, List qualifiers) {
        return new SignaturePolicyIdImpl(sigPolicyId, transforms, digestMethod, policy, qualifiers);
    }

    /** With null, SignaturePolicyImplied. */
    public SignaturePolicyIdentifier newSignaturePolicyIdentifier(XMLStructure signaturePolicyId) {
        return new SignaturePolicyIdentifierImpl((SignaturePolicyIdImpl) signaturePolicyId);
    }

    public SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName) {
        return new SignatureProductionPlaceImpl(city, stateOrProvince, postalCode, countryName);
    }

    public ClaimedRole newClaimedRole(List content) {
        return new ClaimedRoleImpl(content);
    }

    public XMLStructure newCertifiedRole(byte[] attributeCertificate, String id, String encoding) {
        return new CertifiedRoleImpl(attributeCertificate, id, encoding);
    }

    public SignerRole newSignerRole(List claimedRoles, List certifiedRoles) {
        return new SignerRoleImpl(claimedRoles, certifiedRoles);
    }

    public SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats, List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id) {
        return new SignedDataObjectPropertiesImpl(dataObjectFormats, commitmentTypeIndications, allDataObjectsTimeStamps, individualDataObjectsTimeStamps, id);
    }

    public DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier, String mimeType, String encoding, String objectReference) {
        return new DataObjectFormatImpl(description, objectIdentifier, mimeType, encoding, objectReference);
    }

    public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId, List objectReferences, List qualifiers) {
        return new CommitmentTypeIndicationImpl(commitmentTypeId, objectReferences, qualifiers);
    }

    public UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties usp, UnsignedDataObjectProperties udop, String id) {
        return new UnsignedPropertiesImpl(usp, udop, id);
    }

    public UnsignedSignatureProperties newUnsignedSignatureProperties(List signatureTimeStamps, List refsTimeStamps, CompleteCertificateRefs completeCertificateRefs,
            CompleteRevocationRefs completeRevocationRefs, AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
            List archiveTimeStamps, CertificateValues certificateValues, RevocationValues revocationValues, AttrAuthoritiesCertValues attrAuthoritiesCertValues,
            AttributeRevocationValues attributeRevocationValues, List counterSignatures, String id) {
        return new UnsignedSignaturePropertiesImpl(counterSignatures, signatureTimeStamps, (CompleteCertificateRefsImpl) completeCertificateRefs,
            (CompleteRevocationRefsImpl) completeRevocationRefs, (AttributeCertificateRefsImpl) attributeCertificateRefs, (AttributeRevocationRefsImpl) attributeRevocationRefs,
            refsTimeStamps, (CertificateValuesImpl) certificateValues, (RevocationValuesImpl) revocationValues, (AttrAuthoritiesCertValuesImpl) attrAuthoritiesCertValues,
            (AttributeRevocationValuesImpl) attributeRevocationValues, archiveTimeStamps, id);
    }

    public SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return new SignatureTimeStampImpl(includes, c14n, id, encapsulatedTimeStampId);
    }

    public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return new RefsOnlyTimeStampImpl(includes, c14n, id, encapsulatedTimeStampId);
    }

    public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return new SigAndRefsTimeStampImpl(includes, c14n, id, encapsulatedTimeStampId);
    }

    public ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        return new ArchiveTimeStampImpl(includes, c14n, id, encapsulatedTimeStampId);
    }

    public CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id) {
        return new CompleteCertificateRefsImpl(certIDs, id);
    }

    public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) throws CRLException {
        return new CRLRefImpl(crl, digestMethod, uri);
    }

    public OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse) {
        return new OCSPRefImpl(identifier, digestMethod, ocspResponse);
    }

    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
        return new OCSPRefImpl(OCSPIdentifierImpl.of(ocspResponse, uri), digestMethod, ocspResponse);
    }

    public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
        return new CompleteRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
    }

    public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate certificate, String id, String encoding) {
        return new EncapsulatedX509CertificateImpl(certificate, id, encoding);
    }

    public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding) {
        return new EncapsulatedCRLValueImpl(crl, id, encoding);
    }

    public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding) {
        return new EncapsulatedOCSPValueImpl(ocspResponse, id, encoding);
    }

    public CertificateValues newCertificateValues(List encapsulatedCertificates, String id) {
        return new CertificateValuesImpl(encapsulatedCertificates, id);
    }

    public RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id) {
        return new RevocationValuesImpl(crlValues, ocspValues, otherValues, id);
    }
}
