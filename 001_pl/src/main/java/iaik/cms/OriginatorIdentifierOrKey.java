package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * The OriginatorIdentifierOrKey type in the KeyAgreeRecipientInfo SEQUENCE.
 *
 */
class OriginatorIdentifierOrKey implements KeyIdentifier {

	/**
	 * Flag to indicate if debug output should be produced.
	 */
	private static boolean debugMode_ = false;
	static {
		// The flag starts false, so this AND keeps it false whatever DebugCMS reports; setting the
		// initial value to true is what lets the global setting take effect.
		debugMode_ = DebugCMS.getDebugMode() && debugMode_;
	}
		
	/**
	 * Either an IssuerAndSerialNumber, a SubjectKeyIdentifier or
	 * an OriginatorPublicKey. 
	 */ 
	private KeyIdentifier identifier_;
	
	/**
	 * Used to pass the SecurityProvider to nested objects.
	 */
	private SecurityProvider provider_;
	
	/**
	 * Create new empty OriginatorIdentifierOrKey.
	 */
	public OriginatorIdentifierOrKey() {
		// nothing to do
	}

	/**
	 * Create an OriginatorIdentifierOrKey object from its ASN.1 encoding.
	 * 
	 * @param encoded The ASN.1 encoded OriginatorIdentifierOrKey.
	 * @param provider A SecurityProvider that is passed on when decoding an OriginatorPublicKey.
	 * @throws CodingException If the token is malformed.
	 */
	public OriginatorIdentifierOrKey(ASN1Object encoded, SecurityProvider provider) throws CodingException {
		// The provider must be stored before decode runs, because decoding an OriginatorPublicKey
		// passes provider_ on.
		provider_ = provider;
		decode(encoded);
	}

	/**
	 * Create an OriginatorIdentifierOrKey from the given IssuerAndSerialNumber, SubjectKeyIdentifier, or
	 * OriginatorPublicKey.
	 * 
	 * @param identifier The IssuerAndSerialNumber, SubjectKeyIdentifier, or OriginatorPublicKey to be 
	 * wrapped as OriginatorIdentifierOrKey.
	 */
	public OriginatorIdentifierOrKey(KeyIdentifier identifier) {
		// A null identifier throws NullPointerException here; any type other than the three
		// accepted ones throws IllegalArgumentException, so identifier_ is never left unset by
		// this constructor.
		int keyIdType = identifier.getKeyIdType();
		// 4: OriginatorPublicKey
		if (keyIdType == KeyIdentifier.ISSUER_AND_SERIALNUMBER || keyIdType == KeyIdentifier.SUBJECT_KEY_ID ||
			keyIdType == 4)
			identifier_ = identifier;
		else
			throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, " +
			  "SubjectKeyID, or OriginatorPublicKey");
	}
	
	/**
	 * Override ASN1Type.
	 * 
	 * @param encoded The ASN.1 encoded token.
	 * @throws CodingException If the token is malformed.
	 * @see iaik.asn1.ASN1Type#decode(ASN1Object)
	 */
	public void decode(ASN1Object encoded) throws CodingException {
		// An untagged object is taken as IssuerAndSerialNumber; only context-specific encodings go
		// through the tag switch.
		if (encoded.isA(ASN.CON_SPEC)) {
			// the optional tagged choice --> SubjectKeyID or originatorPublicKey
			CON_SPEC choice = (CON_SPEC)encoded;
			// Forcing implicit tagging with OCTET STRING for [0] and SEQUENCE for [1] makes getValue
			// return the inner content as the object that the nested constructors decode.
			int variant = choice.getAsnType().getTag(); 
			choice.forceImplicitlyTagged(variant == 0 ? ASN.OCTET_STRING : ASN.SEQUENCE);

			// Tag [0] selects SubjectKeyID and [1] selects OriginatorPublicKey; toASN1Object
			// writes the same numbers, so both methods must change together.
			if (variant == 0) {
				// SubjectKeyID
				identifier_ = new SubjectKeyID((ASN1Object)choice.getValue());
			}
			else if (variant == 1) {
				// originatorPublicKey
				identifier_ = new OriginatorPublicKey((ASN1Object)choice.getValue(), provider_);
			}	
			else 
				throw new CodingException("Invalid tag (" + variant + ") in OriginatorIdentifierOrKey engoding!");
			
		}
		else {
			// issuerAndSerialNumber
			identifier_ = new IssuerAndSerialNumber(encoded);
		}
	}
	

	/**
	 * Check if the given key identifier is identical to this one.
	 * 
	 * @return true if this identifier is equal to the given key identifier, false otherwise.
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object ci) {

		if (this == ci) 
			// identical
			return true;
		
		if (!(ci instanceof OriginatorIdentifierOrKey))
			// not even same class
			return false;

		// we are the same class, compare contents
		OriginatorIdentifierOrKey identifierOrKey = (OriginatorIdentifierOrKey)ci;

		// Comparing the type first avoids delegating equals across different identifier classes.
		if (getKeyIdType() != identifierOrKey.getKeyIdType())
			// different key identifier types
			return false;

		// If identifier_ is null, as after the no-argument constructor, this throws
		// NullPointerException.
		return identifier_.equals(identifierOrKey.getIdentifier());
	}
	

	/**
	 * Override KeyIdentifier.
	 * 
	 * @return The key identifier type of the wrapped identifier.
	 * @see iaik.cms.KeyIdentifier#getKeyIdType()
	 */
	public int getKeyIdType() {
		// This delegates without a null check, so calling it on an empty instance throws
		// NullPointerException.
		return identifier_.getKeyIdType();
	}


	/**
	 * Override KeyIdentifier.
	 * 
	 * @return The name of the key identifier type
	 * @see iaik.cms.KeyIdentifier#getKeyIdTypeName()
	 */
	public String getKeyIdTypeName() {
		return identifier_.getKeyIdTypeName();
	}
	
	/**
	 * Get the wrapped KeyIdentifier object.
	 * 
	 * @return The wrapped KeyIdentifier object.
	 */
	public KeyIdentifier getIdentifier() {
		return identifier_;
	}
	
		
	/**
	 * Get the hash value of the wrapped identifier. 
	 * 
	 * @return The hash value of this key identifier.
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashing the wrapped identifier keeps hashCode consistent with equals, which also
		// compares only the wrapped identifier.
		return identifier_.hashCode();
	}


	/**
	 * Override ASN1Type.
	 * 
	 * @return The created ASN1Object.
	 * @throws CodingException If the token is malformed.
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object()  throws CodingException {
		ASN1Object identifier;
		// Any type other than IssuerAndSerialNumber or SubjectKeyID is encoded as
		// OriginatorPublicKey under tag [1].
		if (identifier_.getKeyIdType() == ISSUER_AND_SERIALNUMBER) {
			// issuerAndSerialNumber
			identifier = identifier_.toASN1Object();
		}
		else if (identifier_.getKeyIdType() == SUBJECT_KEY_ID) {
			// SubjectKeyID --> replace [IMPLICIT] choice UNIVERSAL 4 -> [0]
			identifier = new CON_SPEC(0, identifier_.toASN1Object(), true);
		}
		else {
			// OriginatorPublicKey
			identifier = new CON_SPEC(1, identifier_.toASN1Object(), true);
		}

	    return identifier;
	}

	
	/**
	 * Override the Object method.
	 * 
	 * @return A String representation of this key identifier.
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getKeyIdTypeName() + ": " + identifier_.toString();
	}
	
}
