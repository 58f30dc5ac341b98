/*
 * Holds a list of GeneralSubtree entries and maps it to and from an ASN.1 SEQUENCE, passing each
 * entry to GeneralSubtree. Both directions require at least one entry and otherwise throw a
 * CodingException. A list built with the no-argument constructor therefore needs an entry added
 * before it is encoded.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class GeneralSubtrees extends ParentStructure
{
	private Vector<GeneralSubtree> m_generalSubtrees;
	
	public GeneralSubtrees()
	{
		m_generalSubtrees = new Vector<GeneralSubtree>();
	}
	
	public GeneralSubtrees(ASN1Object obj) throws CodingException
	{
		m_generalSubtrees = new Vector<GeneralSubtree>();
		decode(obj);
	}
	
	public void addGeneralSubtree(GeneralSubtree generalSubtree)
	{
		m_generalSubtrees.add(generalSubtree);
	}
	
	/**
	 * Returns the live list; emptying it through this reference makes toASN1Object throw.
	 */
	public Vector<GeneralSubtree> getGeneralSubtrees()
	{
		return m_generalSubtrees;
	}
	
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		if (num == 0)
			throw new CodingException("No GeneralSubtree object in SEQUENCE.");
		// Entries are appended to the list, and a failing entry leaves the earlier ones in place.
		for (int i = 0; i < num; i++)
			m_generalSubtrees.add(new GeneralSubtree(seq.getComponentAt(i)));
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		if (m_generalSubtrees.size() == 0)
			throw new CodingException("No GeneralSubtree object in collection.");
		SEQUENCE seq = new SEQUENCE();
		for (Iterator itor = m_generalSubtrees.iterator(); itor.hasNext();)
			seq.addComponent(((GeneralSubtree)itor.next()).toASN1Object());
		return seq;	
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nGeneralSubtrees: ");
		for (Iterator itor = m_generalSubtrees.iterator(); itor.hasNext();)
			sb.append(((GeneralSubtree)itor.next()).toString());
		return sb.toString();
	}
}
