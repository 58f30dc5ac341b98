package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * A choice of four proofs, and only one field is meant to be set. Every accessor checks the fields
 * in tag order 0..3, so the lowest set tag wins.
 */
public class ProofOfPossession implements ASN1Type {
	
	public static final int RA_VERIFIED = 0x00;
	public static final int SIGNATURE = 0x01;
	public static final int KEY_ENCIPHERMENT = 0x02;
	public static final int KEY_AGREEMENT = 0x03;
	
	private NULL raVerified;
	private POPOSigningKey signature;
	private POPOPrivKey keyEncipherment;
	private POPOPrivKey keyAgreement;
	
	public ProofOfPossession() {
	}

	/**
	 * Creates a ProofOfPossession object indicating the type tag.
	 * 
	 * @param tag  0 - raVerified; 1 - signature; 2 - keyEncipherment; 3 - keyAgreement;
	 * @param proofOfPossessionAtrribute  The value for the chosen tag.
	 * @throws CodingException
	 */
	public ProofOfPossession(int tag, ASN1Object proofOfPossessionAtrribute) throws CodingException {
		switch (tag) {
			case RA_VERIFIED :
				// raVerified is stored as given, so the attribute must already be a NULL. The
				// other tags parse the attribute into their own types.
				raVerified = (NULL)proofOfPossessionAtrribute;
				break;
			case SIGNATURE :
				signature = new POPOSigningKey(proofOfPossessionAtrribute);
				break;
			case KEY_ENCIPHERMENT :
				keyEncipherment = new POPOPrivKey(proofOfPossessionAtrribute);
				break;
			case KEY_AGREEMENT :
				keyAgreement = new POPOPrivKey(proofOfPossessionAtrribute);
				break;
			default :
				throw new CodingException("Uknown tag: " + String.valueOf(tag));
		}
	}

	/**
	 * Creates ProofOfPossession object from ASN1Object.
	 * 
	 * @param proofOfPossession
	 * @throws CodingException
	 */
	public ProofOfPossession(ASN1Object proofOfPossession) throws CodingException {
		decode(proofOfPossession);
	}

	/**
	 * Returns specified tag of this object.
	 * 
	 * @return The tag of the field that is set.
	 * @throws CodingException if no field of this object is set.
	 */
	public int getTag() throws CodingException {
		// -1 is never returned, because the else branch throws instead.
		int tag = -1;
		if (raVerified != null) {
			tag = RA_VERIFIED;
		} else if (signature != null) {
			tag = SIGNATURE;
		} else if (keyEncipherment != null) {
			tag = KEY_ENCIPHERMENT;
		} else if (keyAgreement != null) {
			tag = KEY_AGREEMENT;
		} else {
			throw new CodingException("None field is set.");
		}
		return tag;
	}

	/**
	 * Returns proofOfPossession.
	 * 
	 * @return ASN1Object
	 * @throws CodingException 
	 */
	public ASN1Object getProofOfPossession() throws CodingException {
		ASN1Object asn1 = null;
		if (raVerified != null) {
			asn1 = raVerified;
		} else if (signature != null) {
			asn1 = signature.toASN1Object();
		} else if (keyEncipherment != null) {
			asn1 = keyEncipherment.toASN1Object();
		} else if (keyAgreement != null) {
			asn1 = keyAgreement.toASN1Object();
		}
		return asn1;
	}

	/**
	 * toASN1Object
	 * 
	 * @throws CodingException
	 * @return ASN1Object
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		ASN1Object asn1 = null;
		if (raVerified != null) {
			// true makes [0] and [1] implicit, replacing the NULL and SEQUENCE tags. [2] and [3]
			// keep explicit wrapping around the POPOPrivKey encoding, and decode must mirror this
			// split.
			asn1 = new CON_SPEC(RA_VERIFIED, raVerified, true);
		} else if (signature != null) {
			asn1 = new CON_SPEC(SIGNATURE, signature.toASN1Object(), true);
		} else if (keyEncipherment != null) {
			asn1 = new CON_SPEC(KEY_ENCIPHERMENT, keyEncipherment.toASN1Object());
		} else if (keyAgreement != null) {
			asn1 = new CON_SPEC(KEY_AGREEMENT, keyAgreement.toASN1Object());
		}
		return asn1;
	}

	/**
	 * decode. 
	 * 
	 * @param proofOfPossession
	 *  
	 * @throws CodingException 
	 * 
	 * @see iaik.asn1.ASN1Type#decode(ASN1Object)
	 */
	public void decode(ASN1Object proofOfPossession) throws CodingException {
		// Input that is not a context tag, or a tag above 3, sets no field, and getTag() then
		// throws.
		if (proofOfPossession instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC)proofOfPossession;
			if (cs.getAsnType().getTag() == RA_VERIFIED) {
				// With an implicit tag the parser cannot know the inner type, so it is restored
				// before getValue(). Without this the value is not a NULL or SEQUENCE, and the
				// cast or parse fails.
				cs.forceImplicitlyTagged(ASN.NULL); // force to change IMPLICITLY tag
				raVerified = (NULL)cs.getValue();
			} else if (cs.getAsnType().getTag() == SIGNATURE) {
				cs.forceImplicitlyTagged(ASN.SEQUENCE); // force to change IMPLICITLY tag
				signature = new POPOSigningKey((ASN1Object)cs.getValue());
			} else if (cs.getAsnType().getTag() == KEY_ENCIPHERMENT) {
				// The tag is explicit, so getValue() already holds the inner encoding and no
				// forcing is needed.
				keyEncipherment = new POPOPrivKey((ASN1Object)cs.getValue());
			} else if (cs.getAsnType().getTag() == KEY_AGREEMENT) {
				keyAgreement = new POPOPrivKey((ASN1Object)cs.getValue());
			}
		}
	}

    /**
     * Convert the object to human-readable string.
     */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (raVerified != null) {
			sb.append("\nraVerified: ");
		} else if (signature != null) {
			sb.append("\nsignature: ");
		} else if (keyEncipherment != null) {
			sb.append("\nkeyEncipherment: ");
		} else if (keyAgreement != null) {
			sb.append("\nkeyAgreement: ");
		}
		try {
			sb.append(getProofOfPossession().toString());
		} catch (CodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		return sb.toString();
	}
}
