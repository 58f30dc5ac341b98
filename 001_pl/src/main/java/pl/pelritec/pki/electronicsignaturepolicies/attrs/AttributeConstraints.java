/*
 * Holds two optional parts, a list of attribute types and a list of attribute type-and-value
 * pairs, carried under context tags 0 and 1 of an ASN.1 SEQUENCE. decode maps the tags to the two
 * fields, and toASN1Object writes back whichever parts are set, the type list first. Parsing of
 * each part is left to AttributeTypeConstraints and AttributeValueConstraints.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AttributeConstraints}<br><br>
 * 
 * <p>
 * Class definded in following 
 * structures:<br><br>
 * 
 * {@code AttributeTrustCondition} 
 * </p>
 * 
 *
 */
public class AttributeConstraints extends ParentStructure{
	
	private AttributeTypeConstraints m_attributeTypeConstraints = null;
	private AttributeValueConstraints m_attributeValueConstraints = null;
	
	public AttributeConstraints() {}
	
	public AttributeConstraints(ASN1Object obj) throws CodingException {
		decode(obj);
	}
		
	public AttributeTypeConstraints getAttributeTypeConstraints() {
		return m_attributeTypeConstraints;
	}
	
	public AttributeValueConstraints getAttributeValueConstraints() {
		return m_attributeValueConstraints;
	}
	
	public void setAttributeTypeConstraints(AttributeTypeConstraints attributeTypeConstraints) {
		m_attributeTypeConstraints = attributeTypeConstraints;
	}
	
	public void setAttributeValueConstraints(AttributeValueConstraints attributeValueConstraints) {
		m_attributeValueConstraints = attributeValueConstraints;
	}
	
	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		int num = seq.countComponents();
		// An empty SEQUENCE leaves both parts null. The first component must be a CON_SPEC,
		// otherwise ClassCastException is thrown; a tag other than 0 or 1 there is ignored.
		if(num > 0) {
			CON_SPEC cs = (CON_SPEC)seq.getComponentAt(0);
			if(cs.getAsnType().getTag() == 0) {
				m_attributeTypeConstraints = new AttributeTypeConstraints((ASN1Object)cs.getValue());
			} else if(cs.getAsnType().getTag() == 1) {
				m_attributeValueConstraints = new AttributeValueConstraints((ASN1Object)cs.getValue());
			}
		
			// With exactly two components, the second is read as the value constraints without
			// looking at its tag. With more than two, nothing after the first component is read.
			if(num==2) {
				CON_SPEC cs1 = (CON_SPEC)seq.getComponentAt(1);
				m_attributeValueConstraints = new AttributeValueConstraints((ASN1Object)cs1.getValue());
			}
		}
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();		
		if(m_attributeTypeConstraints != null) {
			// Explicit tags (false) keep each part's own SEQUENCE header, so decode can unwrap it
			// with cs.getValue().
			seq.addComponent(new CON_SPEC(0, m_attributeTypeConstraints.toASN1Object(), false));
		}
		if(m_attributeValueConstraints != null) {
			seq.addComponent(new CON_SPEC(1, m_attributeValueConstraints.toASN1Object(), false));
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// StringBuffer.append(Object) prints a null part as the text null, so no null check is
		// needed here.
		sb.append("\nAttributeTypeConstraints: ").append(m_attributeTypeConstraints);
		sb.append("\tattributeValueConstraints: ").append(m_attributeValueConstraints);
		return sb.toString();
	}
	
} // End class AttributeConstraints
