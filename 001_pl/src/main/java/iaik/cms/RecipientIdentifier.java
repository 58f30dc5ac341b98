package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * The RecipientIdentifier as specified in the RFC. It is a choice between
 * an IssuerAndSerialNumber and a SubjectKeyIdentifier. 
 */
class RecipientIdentifier implements CertificateIdentifier {
    
    /**
     * The certificate identifier wrapped within.
     */
    private CertificateIdentifier identifier;
    
    /**
     * Create new empty RecipientIdentifier.
     */
    RecipientIdentifier() {
	// nothing to do
    }

    /**
     * Open a RecipientIdentifier from the given ASN.1 encoded data.
     * @param encoded The ASN.1 encoded data.
     * @throws CodingException if the ASN.1 object to decode is invalid.
     */
    public RecipientIdentifier(ASN1Object encoded) throws CodingException {
	decode(encoded);
    }
    
    /**
     * Create a RecipentIdentifier from the given certificate identifier. <b>Note:</b> The
     * certificate identifier has to be of type <code>IssuerAndSerialNumber</code> or 
     * <code>SubjectKeyID</code>. 
     */
    public RecipientIdentifier(CertificateIdentifier identifier) {
	// A null identifier throws NullPointerException here.
	if (identifier.getKeyIdType() == CertificateIdentifier.ISSUER_AND_SERIALNUMBER ||
	    identifier.getKeyIdType() == CertificateIdentifier.SUBJECT_KEY_ID)
	    this.identifier = identifier;
	else
	    throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
    }
     
    /**
     * Open a RecipientIdentifier from the given ASN.1 input stream.
     * 
     * @param in The stream containing the ASN.1 encoded data.
     * @throws IOException if an I/O related problem occurs
     * @throws CodingException if the stream couldn't be decoded
     */
    public RecipientIdentifier(InputStream in) throws IOException, CodingException {
	decode(in);
    }
    
    /**
     * Override ASN1Type.
     *
     * @see iaik.asn1.ASN1Type#decode(ASN1Object)
     */
    public void decode(ASN1Object encoded) throws CodingException {
	if (!encoded.isA(ASN.CON_SPEC)) {
	    // issuerAndSerialNumber
	    identifier = new IssuerAndSerialNumber(encoded);
	    // A constructor never returns null, so this check never triggers; decoding errors surface
	    // as a CodingException from IssuerAndSerialNumber.
	    if (identifier == null)
		throw new CodingException("Missing IssuerAndSerialNumber!");
	}
	else {
	    // SubjectKeyIdentifier (optionally tagged)
	    CON_SPEC subjectKeyID = ((CON_SPEC)encoded);
	    // The tag implicitly replaces an OCTET STRING, so it is forced before the value is read;
	    // any tag number is accepted here, unlike the stream decoder, which accepts only 0.
	    subjectKeyID.forceImplicitlyTagged(ASN.OCTET_STRING);

	    identifier = new SubjectKeyID((ASN1Object)subjectKeyID.getValue());
	    if (identifier == null)
		throw new CodingException("Missing SubjectKeyIdentifier!");
	}
    }
    
    /**
     * Override ASN1Type, a faster DER-decoding method of this type.
     * 
     * @param in the stream containing the DER encoding
     * @throws CodingException if the coding does not represent this ASN.1 type.
     * @throws IOException if an error occurs reading from the stream.
     */
    public void decode(InputStream in) throws CodingException, IOException {
	// An existing DerInputStream is reused so its read position is kept.
	DerInputStream derIn = in instanceof DerInputStream ? (DerInputStream)in : new DerInputStream(in);

	if (derIn.nextIsContextSpecific()) {
	    // SubjectKeyID (implicitly tagged OCTET STRING, universal tag 4)

	    int contSpecTag = derIn.readContextSpecific(4);
	    if (contSpecTag == 0)
		identifier = new SubjectKeyID(derIn.readOctetStringByteArray());
	    else
		throw new CodingException("Invalid tag (" + contSpecTag + 
					  ") for SubjectKeyIdentifier choice. Expected 0!");
	}
	else {
	    // issuerAndSerialNumber 
	    identifier = new IssuerAndSerialNumber(DerCoder.decode(derIn));
	}
    }

    /**
     * Check if the given certificate identifier is identical to this one.
     * 
     * @return true if this identifier is equal to the given certificate identifier, false otherwise.
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object ci) {

	if (this == ci)
	    // identical
	    return true;
	
	if (!(ci instanceof RecipientIdentifier))
	    // not even same class
	    return false;
	
	// we are the same class, compare contents
	RecipientIdentifier identifier = (RecipientIdentifier)ci;

	if (getKeyIdType() != identifier.getKeyIdType())
	    // different key identifier types
	    return false;

	// Equality and hashCode both depend only on the wrapped identifier.
	return this.identifier.equals(identifier.getCertificateIdentifier());
    }

    /**
     * Get the certificate identifier that represents the recipient identifier.
     * 
     * @return Either an <code>IssuerAndSerialNumber</code> or a <code>SubjectKeyIdentifier</code>.
     * @see iaik.cms.CertificateIdentifier
     */
    public CertificateIdentifier getCertificateIdentifier() {
	return this.identifier;
    }


    /**
     * <b>Overrides KeyIdentifier!</b>
     * 
     * @return The key identifier type of the wrapped certificate identifier.
     * @see iaik.cms.KeyIdentifier#getKeyIdType()
     */
    public int getKeyIdType() {
	return identifier.getKeyIdType();
    }

    /**
     * <b>Overrides KeyIdentifier!</b>
     * 
     * @return The name of the key identifier type of the wrapped certificate identifier.
     * @see iaik.cms.KeyIdentifier#getKeyIdTypeName()
     */
    public String getKeyIdTypeName() {
	return identifier.getKeyIdTypeName();
    }


    /**
     * Get the hash value of the wrapped certificate identifier. 
     * 
     * @return The hash value of this certificate identifier.
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
	return identifier.hashCode();
    }
    
    /**
     * Match this CertificateIdentifier with the given certificate.
     * 
     * @return true if the given certificate maps to this certificate identifier, false
     * otherwise.
     * @see iaik.cms.CertificateIdentifier#identifiesCert(X509Certificate)
     */
    public boolean identifiesCert(X509Certificate cert) {
	return identifier.identifiesCert(cert);
    }

    /**
     * Override ASN1Type.
     * 
     * @return The RecipientIdentifier as ASN.1 object.
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() {
	
	ASN1Object rid = null;
	try {
	    rid = identifier.toASN1Object();
	} catch (CodingException ex) {
	    // An encoding failure becomes an unchecked InternalErrorException because this method
	    // declares no checked exception.
	    throw new InternalErrorException("Error encoding certificate identifier: " + ex.getMessage(), 
					     ex);
	}

	// The SubjectKeyID variant is written as implicit [0], matching the tag the stream decoder
	// requires; IssuerAndSerialNumber stays untagged.
	if (identifier.getKeyIdType() == CertificateIdentifier.SUBJECT_KEY_ID) 
	    // SubjectKeyIdentifier
	    rid = new CON_SPEC(0, rid, true);
	    
	return rid;
    }


    /**
     * Override the Object method.
     * 
     * @return A String representation of this certificate identifier.
     * @see java.lang.Object#toString()
     */
    public String toString() {
	return getKeyIdTypeName() + ": " + identifier.toString();
    }

}
