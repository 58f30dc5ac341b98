/*
 * Pairs an ObjectID with an arbitrary ASN.1 value and maps the pair to and from a two-element
 * ASN.1 SEQUENCE. The value is stored as an ASN1Object and never interpreted.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AttributeTypeAndValue}<br><br>
 * 
 * <p>
 * Class definded in following 
 * structures:<br><br>
 * 
 * {@code AttributeValueConstraints} 
 * </p>
 * 
 *
 */
public class AttributeTypeAndValue  extends ParentStructure{
	
	private ObjectID m_type;
	/**
	 * Kept undecoded so that any ASN.1 type can be carried; reading it by m_type is left to the
	 * caller.
	 */
	private ASN1Object	m_any;

	public AttributeTypeAndValue(ObjectID type, ASN1Object any) {
		m_type = type;
		m_any = any;
	}
	
	/**
	 * 
	 * @param obj - SEQUENCE
	 * @throws CodingException
	 */
	public AttributeTypeAndValue(ASN1Object obj) throws CodingException  {
		decode(obj);
	}

	public ObjectID getType(){
	return m_type;
	}

	public ASN1Object getAny(){
	return m_any;
	}

	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		// Component 0 must be an ObjectID, otherwise the cast throws ClassCastException.
		// Components after index 1 are not read.
		m_type  = (ObjectID)  seq.getComponentAt(0);
		m_any  = (ASN1Object)  seq.getComponentAt(1);
	}

	/**
	 * 
	 * @return SEQUENCE
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException  {
		SEQUENCE seq = new SEQUENCE();
		// Same order as decode, type first and value second, so the encoded pair decodes back to
		// the same fields.
		seq.addComponent(m_type);
		seq.addComponent(m_any);
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\ntype: ").append(m_type.toString());
		sb.append("\nany: ").append(m_any.toString());
		return sb.toString();
	}
	
}
