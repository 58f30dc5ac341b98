/*
 * Keeps an ordered list of ObjectIDs and maps it to and from an ASN.1 SEQUENCE of object
 * identifiers.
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
 * Parses {@code AttributeTypeConstraints}<br><br>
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
public class AttributeTypeConstraints extends ParentStructure{

	private Vector<ObjectID> m_attributeType = new Vector<ObjectID>();
	
	public AttributeTypeConstraints() {}
	
	public AttributeTypeConstraints(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	public void addAttributeType(ObjectID attributeType) {
		m_attributeType.add(attributeType);
	}
	
	/**
	 * Returns the internal Vector itself, so edits made through it change what toASN1Object
	 * writes.
	 */
	public Vector<ObjectID> getAttributeTypes() {
		return m_attributeType;
	}
	
	public void decode(ASN1Object seq) throws CodingException {
		// Appends to the current list. Every component must be an ObjectID; otherwise the cast
		// throws ClassCastException partway through, and the identifiers added before it stay in
		// the list.
		int num = seq.countComponents();
		for(int i = 0; i < num; i++) {
			m_attributeType.add((ObjectID)seq.getComponentAt(i));
		}
	}
	
	public ASN1Object toASN1Object(){
		SEQUENCE seq = new SEQUENCE();
		// Elements are written in list order, so decoding the result gives the same sequence.
		for(Iterator<ObjectID> itor = m_attributeType.iterator(); itor.hasNext();) {
			seq.addComponent((ObjectID)itor.next());
		}
		return seq;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nAttributeTypeConstraints: ");
		for(Iterator<ObjectID> itor = m_attributeType.iterator(); itor.hasNext();) {
			sb.append("\tcertPolicyId: ").append((ObjectID)itor.next()).toString();
		}
		return sb.toString();
	}
	
} // End class AttributeTypeConstraints
