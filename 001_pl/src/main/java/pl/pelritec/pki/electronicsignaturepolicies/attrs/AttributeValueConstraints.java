/*
 * Keeps an ordered list of AttributeTypeAndValue pairs and maps it to and from an ASN.1 SEQUENCE.
 * Each element is parsed and encoded by AttributeTypeAndValue.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AttributeValueConstraints}<br><br>
 * 
 * <p>
 * Class definded in following 
 * structures:<br><br>
 * 
 * {@code AttributeConstraints} 
 * </p>
 * 
 *
 */
public class AttributeValueConstraints extends ParentStructure{
	
	private Vector<AttributeTypeAndValue> m_attributeTypeAndValue = new Vector<AttributeTypeAndValue>();
	
	public AttributeValueConstraints() {}
	
	public AttributeValueConstraints(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	/**
	 * Wraps the type and value in a new AttributeTypeAndValue; like the other overload, it appends
	 * at the end of the list.
	 */
	public void addAttributeTypeAndValue(ObjectID type, ASN1Object value) {
		m_attributeTypeAndValue.add(new AttributeTypeAndValue(type, value));
	}
	
	public void addAttributeTypeAndValue(AttributeTypeAndValue attributeTypeAndValue) {
		m_attributeTypeAndValue.add(attributeTypeAndValue);
	}
	
	/**
	 * Returns the live internal Vector, not a copy, so edits made through it change what
	 * toASN1Object writes.
	 */
	public Vector<AttributeTypeAndValue> getAttributeValueConstraints() {
		return m_attributeTypeAndValue;
	}
	
	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		int num = seq.countComponents();
		// Appends without clearing, so calling decode on an instance that already holds pairs adds
		// the new pairs after the old ones. Each element must be one that AttributeTypeAndValue
		// can read, with an ObjectID first.
		for(int i = 0; i < num; i++) {
			m_attributeTypeAndValue.add(new AttributeTypeAndValue((ASN1Object)seq.getComponentAt(i)));
		}
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException{
		SEQUENCE seq = new SEQUENCE();
		// Elements are written in list order; a CodingException from any element stops the
		// encoding.
		for(Iterator<AttributeTypeAndValue> itor = m_attributeTypeAndValue.iterator(); itor.hasNext();) {
			seq.addComponent(((AttributeTypeAndValue)itor.next()).toASN1Object());
		}
		return seq;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nAttributeValueConstraints: ");
		// Pairs are joined in list order, and each pair's own text starts with a newline.
		for(Iterator<AttributeTypeAndValue> itor = m_attributeTypeAndValue.iterator(); itor.hasNext();) {
			sb.append(itor.next().toString());
		}
		return sb.toString();
	}
	
} // End class AttributeValueConstraints
