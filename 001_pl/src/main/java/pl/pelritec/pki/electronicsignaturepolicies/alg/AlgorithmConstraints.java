/*
 * Keeps an ordered list of AlgAndLength entries and maps it to and from an ASN.1 SEQUENCE of those
 * entries, handing each element to AlgAndLength for parsing and encoding.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AlgorithmConstraints}<br><br>
 * 
 * <p>
 * Class definded in following 
 * structures:<br><br>
 * 
 * {@code AlgorithmConstraintSet}<br>
 * 
 * </p>
 * 
 *
 */
public class AlgorithmConstraints  extends ParentStructure{
	
	/**
	 * Insertion order is kept and becomes the element order when encoding.
	 */
	private Vector<AlgAndLength> m_algAndLength = new Vector<AlgAndLength>();
	
	public AlgorithmConstraints() {}
	
	public AlgorithmConstraints(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	public void addAlgAndLength(AlgAndLength algAndLength) {
		m_algAndLength.add(algAndLength);
	}
	
	/**
	 * Returns the internal Vector itself, not a copy, so changes made through it show up in later
	 * encoding.
	 */
	public Vector<AlgAndLength> getAlgorithmConstraints() {
		return m_algAndLength;
	}
	
	public void decode(ASN1Object seq) throws CodingException {
		// Appends to the existing list without clearing it. If an element is malformed, the
		// exception from AlgAndLength stops the loop, and the elements read before it stay in the
		// list.
		int num = seq.countComponents();
		for(int i = 0; i < num; i++) {
			m_algAndLength.add(new AlgAndLength(seq.getComponentAt(i)));
		}
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 */
	public ASN1Object toASN1Object(){
		SEQUENCE seq = new SEQUENCE();
		for(Iterator<AlgAndLength> itor = m_algAndLength.iterator(); itor.hasNext();) {
			seq.addComponent(itor.next().toASN1Object());
		}
		return seq;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nAlgorithm constraints: ");
		for(Iterator<AlgAndLength> itor = m_algAndLength.iterator(); itor.hasNext();) {
			sb.append("\tAlgAndLength: ").append(itor.next().toString());
		}
		return sb.toString();
	}

} //End AlgorithmConstraints
