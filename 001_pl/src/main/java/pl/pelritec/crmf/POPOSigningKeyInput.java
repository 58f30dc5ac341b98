package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

/**
 * Holds authInfo, which is either sender or publicKeyMAC, plus the key being proven. At most one
 * authInfo field is set, and sender is always checked first.
 */
public class POPOSigningKeyInput implements ASN1Type {
	private GeneralName sender;
	private PKMACValue publicKeyMAC;
	private PublicKeyInfo publicKey;
	
	/**
	 * Constructor POPOSigningKeyInput
	 */
	public POPOSigningKeyInput() {
	}

	/**
	 * Constructor POPOSigningKeyInput
	 * 
	 * @param authInfo
	 * @param publicKey
	 * @throws CodingException
	 */
	public POPOSigningKeyInput(ASN1Object authInfo, PublicKeyInfo publicKey) throws CodingException {
		// A context tag other than [0] leaves both authInfo fields null. Any other object is
		// decoded as a PKMACValue.
		if (authInfo instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC)authInfo; 
			if (cs.getAsnType().getTag() == 0) {
				sender = new GeneralName((ASN1Object)cs.getValue());
			}
		} else {
			publicKeyMAC = new PKMACValue(authInfo);
		}
		this.publicKey = publicKey;
	}

	/**
	 * Constructor POPOSigningKeyInput
	 * 
	 * @param input
	 * @throws CodingException
	 */
	public POPOSigningKeyInput(ASN1Object input) throws CodingException {
		decode(input);
	}

	/**
	 * Get publicKey
	 * 
	 * @return PublicKeyInfo
	 */
	public PublicKeyInfo getPublicKey() {
		return publicKey;
	}
	
	/**
	 * Get authInfo
	 * 
	 * @return ASN1Object
	 */
	public ASN1Object getAuthInfo() {
		// Unlike toASN1Object, sender comes back without its [0] wrapper. Returns null when
		// neither choice is set or encoding fails.
		ASN1Object asn1 = null;
		try {
			if (sender != null) {
				asn1 = sender.toASN1Object();
			} else if (publicKeyMAC != null) {
				asn1 = publicKeyMAC.toASN1Object();
			}
		} catch (CodingException e) {
			e.printStackTrace();
		}
		return asn1;
	}

	/**
     * Convert the object to human-readable string.
     */
	public String toString() {
		StringBuffer authInfo = new StringBuffer("\nauthInfo: ");
		authInfo.append(getAuthInfo().toString());
		StringBuffer publicKey = new StringBuffer("\npublicKey: ");
		publicKey.append(getPublicKey().toString());
		String s = authInfo.toString() + publicKey.toString();
		return s;
	}

	/**
	 * toASN1Object
	 * 
	 * @throws CodingException
	 * @return ASN1Object
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
			// authInfo: sender [0] GeneralName or publicKeyMAC
		ASN1Object asn1 = null;
		if (sender != null) {
			// false keeps [0] explicit, so decode can read the GeneralName straight from
			// getValue() without forcing an implicit type.
			asn1 = new CON_SPEC(0, sender.toASN1Object(), false);
		} else if (publicKeyMAC != null) {
			asn1 = publicKeyMAC.toASN1Object();
		}
		seq.addComponent(asn1);
			// publicKey SubjectPublicKeyInfo
		seq.addComponent(publicKey.toASN1Object());
		return seq;
	}

	/**
	 * decode.
	 * 
	 * @param input
	 * 
	 * @throws CodingException
	 * 
	 * @see iaik.asn1.ASN1Type#decode(ASN1Object)
	 */
	public void decode(ASN1Object input) throws CodingException {
		// Component order is fixed: 0 is authInfo, 1 is publicKey.
		ASN1Object authInfo = input.getComponentAt(0);
		if (authInfo instanceof CON_SPEC) {
			try {
				CON_SPEC cs = (CON_SPEC)authInfo; 
				if (cs.getAsnType().getTag() == 0) {
					sender = new GeneralName((ASN1Object)cs.getValue());
				} else {
					throw new CodingException("B??dny CON_SPEC. Wymagany [0].");
				}
			} catch (CodingException e) {
				e.printStackTrace();
			}
		} else {
			publicKeyMAC = new PKMACValue(authInfo);
		}
		try {
			// Mapping InvalidKeyException to CodingException leaves decode with the single
			// exception type ASN1Type declares.
			publicKey = (PublicKeyInfo)PublicKeyInfo.getPublicKey(input.getComponentAt(1));
		} catch (InvalidKeyException ex) {
			throw new CodingException(ex.getMessage());
		}
	}
}
