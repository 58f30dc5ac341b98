/*
 * Keeps an ordered list of object identifiers and maps it to and from an ASN.1 SEQUENCE of those
 * identifiers, one component per entry in the same order. Entries come from addCertPolicyID or
 * from decode, and an empty list encodes as an empty SEQUENCE.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AcceptablePolicySet extends ParentStructure
{
	private Vector<ObjectID> m_certPolicyIds;
	
	public AcceptablePolicySet()
	{
		m_certPolicyIds = new Vector<ObjectID>();
	}
	
	public void addCertPolicyID(ObjectID certPolicyId)
	{
		m_certPolicyIds.add(certPolicyId);
	}
	
	public AcceptablePolicySet(ASN1Object obj) throws CodingException
	{
		m_certPolicyIds = new Vector<ObjectID>();
		decode(obj);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in the next toASN1Object call.
	 */
	public Vector<ObjectID> getCertPolicyIds()
	{
		return m_certPolicyIds;
	}
	
	/**
	 * Appends to the list rather than replacing it; a component that is not an ObjectID causes a
	 * ClassCastException.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		for (int i = 0; i < num; i++)
			m_certPolicyIds.add(((ObjectID)seq.getComponentAt(i)));
	}
	
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		
		for (Iterator itor = m_certPolicyIds.iterator(); itor.hasNext();)
			seq.addComponent((ObjectID)itor.next());
		return seq;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nAcceptablePolicySet: ");
		for (Iterator itor = m_certPolicyIds.iterator(); itor.hasNext();)
		{
			sb.append("\tcertPolicyId: ");
			sb.append(((ObjectID)itor.next()).toString());
		}
		return sb.toString();
	}
}
