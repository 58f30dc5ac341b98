/*
 * Holds one algorithm identifier with an optional minimum key length and optional extensions, and
 * converts it to and from an ASN.1 SEQUENCE using the IAIK classes. decode reads the identifier
 * first and then tells the optional parts apart by their ASN.1 type. toASN1Object writes the parts
 * back in the same order, so a decoded value re-encodes with the same components. Extensions can
 * also be added one entry at a time.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AlgAndLength}<br><br>
 * 
 * <p>
 * Class definded in following 
 * structures:<br><br>
 * 
 * {@code AlgorithmConstraints} 
 * </p>
 * 
 *
 */
public class AlgAndLength extends ParentStructure{
	
	private ObjectID m_algID;
	private BigInteger m_minKeyLength = null;
	private SignPolExtensions m_other = null;
	
	public AlgAndLength(ObjectID algID) {
		m_algID = algID;
	}
	
	/**
	 * 
	 * @param obj - SEQUENCE
	 * @throws CodingException
	 */
	public AlgAndLength(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	public ObjectID getAlgID() {
		return m_algID;
	}
	
	public BigInteger getMinKeyLength() {
		return m_minKeyLength;
	}
	
	public SignPolExtensions getSignPolExtensions() {
		return m_other;
	}
	
	public void setMinKeyLength(BigInteger minKeyLength) {
		m_minKeyLength = minKeyLength;
	}
	
	public void setSignPolExtensions(SignPolExtensions other) {
		m_other = other;
	}
	
	/**
	 * Creates the extensions container on first use, so entries can be added without calling
	 * setSignPolExtensions first.
	 */
	public void addSignPolExtensions(ObjectID extnID, byte[] extnValue) {
		if(m_other == null) {
			m_other = new SignPolExtensions();
		}
		m_other.addSignPolExtn(extnID, extnValue);
	}
	
	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		// Component 0 must be an ObjectID, otherwise the cast throws ClassCastException. Fields
		// absent from the input keep their previous values, which are null only on a freshly
		// constructed object.
		int num = seq.countComponents();
		m_algID = (ObjectID)seq.getComponentAt(0);
		if (num>1) {
			ASN1Object obj2 = (ASN1Object)seq.getComponentAt(1);	
			// The second component is told apart by type: an INTEGER is the key length, anything
			// else is the extensions. Example: (OID, INTEGER 2048) sets minKeyLength to 2048 and
			// leaves m_other null, while (OID, SEQUENCE) sets only m_other.
			if (obj2 instanceof INTEGER) {
				m_minKeyLength = (BigInteger)((INTEGER)obj2).getValue();
			} else { 
				m_other = new SignPolExtensions(obj2);
			}
		}
		// A third component is always read as the extensions and replaces any taken from component
		// 1.
		if (num>2) { 
			m_other = new SignPolExtensions((ASN1Object)seq.getComponentAt(2));
		}
		
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 */
	public ASN1Object toASN1Object(){
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_algID);
		// Null optional parts are left out, which keeps the output in the shape that decode reads.
		if(m_minKeyLength != null){
			seq.addComponent(new INTEGER(m_minKeyLength));
		}
		if(m_other != null) {
			seq.addComponent(m_other.toASN1Object());
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nalgID: ").append(m_algID.toString());
		sb.append("\tminKeyLength: ");
			if(m_minKeyLength != null) {
				sb.append(m_minKeyLength.toString());
			} else sb.append("null");
		sb.append("\tother: ");
		if(m_other != null) {
			sb.append(m_other.toString());
		} else sb.append("null");
		return sb.toString();
	}
} //End of class AlgAndLength
