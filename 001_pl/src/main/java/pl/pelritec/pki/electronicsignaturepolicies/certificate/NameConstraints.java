/*
 * Holds optional permitted and excluded GeneralSubtrees and maps them to and from an ASN.1
 * SEQUENCE in which tag 0 carries the permitted set and tag 1 the excluded set; a null field means
 * that set is absent. GeneralSubtrees decodes and encodes both sets, so an empty set fails in
 * either direction.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class NameConstraints extends ParentStructure
{
	private GeneralSubtrees m_permittedSubtrees;
	private GeneralSubtrees m_excludedSubtrees;
	
	public NameConstraints()
	{
		m_permittedSubtrees = null;
		m_excludedSubtrees = null;
	}
	
	public NameConstraints(ASN1Object obj) throws CodingException
	{
		m_permittedSubtrees = null;
		m_excludedSubtrees = null;
		decode(obj);
	}
	
	public GeneralSubtrees getPermittedSubtrees()
	{
		return m_permittedSubtrees;
	}
	
	public GeneralSubtrees getExcludedSubtrees()
	{
		return m_excludedSubtrees;
	}
	
	public void setPermittedSubtrees(GeneralSubtrees permittedSubtrees)
	{
		m_permittedSubtrees = permittedSubtrees;
	}
	
	public void setExcludedSubtrees(GeneralSubtrees excludedSubtrees)
	{
		m_excludedSubtrees = excludedSubtrees;
	}
	
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		
		// An empty SEQUENCE leaves both sets null, and a first component that is not CON_SPEC is
		// skipped.
		if (num > 0)
		{
    		if (seq.getComponentAt(0) instanceof CON_SPEC)
    		{
                CON_SPEC cs = (CON_SPEC)seq.getComponentAt(0);
        		if (cs.getAsnType().getTag() == 0)
        			m_permittedSubtrees = new GeneralSubtrees((ASN1Object)cs.getValue());
        		else
                if (cs.getAsnType().getTag() == 1)
                	m_excludedSubtrees = new GeneralSubtrees((ASN1Object)cs.getValue());
    		}
    		
    		// The second component is read only when there are exactly two, and only as tag 1. For
    		// example, tag 0 P then tag 1 E fills both sets, while a lone tag 1 E fills only the
    		// excluded set.
    		if (num == 2)
            {
                if (seq.getComponentAt(1) instanceof CON_SPEC) {
                    CON_SPEC cs = (CON_SPEC)seq.getComponentAt(1);
                    if (cs.getAsnType().getTag() == 1) {
                    	m_excludedSubtrees = new GeneralSubtrees((ASN1Object)cs.getValue());
                    }
                }
            }
		}
		
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		// Permitted is written before excluded, the order decode expects; with both null the
		// result is an empty SEQUENCE.
		if (m_permittedSubtrees != null)
			seq.addComponent(new CON_SPEC(0, m_permittedSubtrees.toASN1Object(), false));
		if (m_excludedSubtrees != null)
			seq.addComponent(new CON_SPEC(1, m_excludedSubtrees.toASN1Object(), false));
		return seq;	
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\npermitted subtrees: ");
		if (m_permittedSubtrees != null)
		{
			sb.append("\n" + m_permittedSubtrees.toString());
		}
		else
			sb.append("null");
		sb.append("\nexcluded subtrees: ");
		if (m_excludedSubtrees != null)
		{
			sb.append("\n" + m_excludedSubtrees.toString());
		}
		else
			sb.append("null");
		return sb.toString();
	}
}
