package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * pubMethod is required. pubLocation is optional and is encoded only when set.
 */
public class SinglePubInfo implements ASN1Type {
	
	private INTEGER pubMethod;
	private GeneralName pubLocation;
	public static final int DONT_CARE = 0;
	public static final int X500 = 1;
	public static final int WEB = 2;
	public static final int LDAP = 3;
	
	/**
	 * Creates a SinglePubInfo object.
	 */	
	public SinglePubInfo() {
	}
	
	/**
	 * Creates a SinglePubInfo object.
	 * 
	 * @param pubMethod Can be DONT_CARE, X500, WEB, LDAP.
	 */
	public SinglePubInfo(int pubMethod) {
		// Expected values are 0..3 (DONT_CARE..LDAP). Other values are stored and encoded as
		// given.
		this.pubMethod = new INTEGER(pubMethod);
	}

	/**
	 * Creates a SinglePubInfo object.
	 * 
	 * @param singlePubInfo An SinglePubInfo ASN1Object.
	 * @throws CodingException
	 */
	public SinglePubInfo(ASN1Object singlePubInfo) throws CodingException {
		decode(singlePubInfo);
	}

	/**
	 * Returns pubMethod type of this SinglePubInfo object.
	 * 
	 * @return int Can be DONT_CARE, X500, WEB, LDAP.
	 */
	public int getPubMethod() {
		// pubMethod must be set first, since the no-arg constructor leaves it null.
		// BigInteger.intValue keeps only the low 32 bits of larger values.
		return ((BigInteger)pubMethod.getValue()).intValue();
	}
	
	/**
	 * Sets pubLocation of this SinglePubInfo object.
	 * 
	 * @param pubLocation 
	 * @see iaik.asn1.structures.GeneralName
	 */
	public void setPubLocation(GeneralName pubLocation) {
		this.pubLocation = pubLocation;
	}
	
	/**
	 * Gets pubLocation of this SinglePubInfo object.
	 * 
	 * @return Returns pubLocation of this SinglePubInfo object. {@link #setPubLocation(GeneralName)}
	 */
	public GeneralName getPubLocation() {
		return pubLocation;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE asn1SinglePubInfo = new SEQUENCE();
		// pubMethod INTEGER
		asn1SinglePubInfo.addComponent(pubMethod);
		// pubLocation GeneralName OPTIONAL
		if (pubLocation != null) {
			asn1SinglePubInfo.addComponent(pubLocation.toASN1Object());
		}
		return asn1SinglePubInfo;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object singlePubInfo) throws CodingException {
		pubMethod = (INTEGER)singlePubInfo.getComponentAt(0);
		// A second component, if present, is pubLocation. Anything after it is ignored.
		if (singlePubInfo.countComponents() > 1) {
			pubLocation = new GeneralName(singlePubInfo.getComponentAt(1));
		}
	}
	
    /**
     * Convert the object to human-readable string.
     */
	public String toString() {
		ResourceBundle res = ResourceBundle.getBundle("pl.pelritec.crmf.pubMethod");
		StringBuffer sb = new StringBuffer("\npubMethod: ");
		int pubMethodCode = getPubMethod();
		try {
			// The bundle key is the decimal code, e.g. "2" for WEB. A code without a key prints as
			// "unknown (7)".
			sb.append(res.getString(String.valueOf(pubMethodCode)) + " (" + pubMethodCode + ")");
		} catch (MissingResourceException ex) {
			sb.append("unknown (" + pubMethodCode + ")");
		}
		if (pubLocation != null) {
			sb.append("\npubLocation: " + pubLocation.toString());
		}
		return sb.toString();
	}
}
