/*
 * Pairs two RevReq values and maps them to a two-element ASN.1 SEQUENCE: the first is untagged,
 * and the second is wrapped in explicit context tag 0.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRevReq extends ParentStructure 
{
	private RevReq m_endCertRevReq;	
	private RevReq m_caCerts;
	
	public CertRevReq(RevReq endCertRevReq, RevReq caCerts) 
	{
		this.m_endCertRevReq = endCertRevReq;
		this.m_caCerts = caCerts;
	}

	public CertRevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public RevReq getEndCertRevReq() 
	{
		return m_endCertRevReq;
	}

	public RevReq getCACerts() 
	{
		return m_caCerts;
	}

	/**
	 * The sequence needs at least two components. The first is read untagged, and the second as a
	 * tagged value; a tag other than 0 leaves m_caCerts unset.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		CON_SPEC cs;
		
		m_endCertRevReq = new RevReq(seq.getComponentAt(0));
		
		// caCerts is carried in context-specific tag [0]
		cs = (CON_SPEC)seq.getComponentAt(1);
				
		if (cs.getAsnType().getTag() == 0)
		{
			m_caCerts = new RevReq((ASN1Object)cs.getValue());
		}
	}

	/**
	 * Writes both parts in the order decode expects, wrapping the second in explicit tag [0].
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(m_endCertRevReq.toASN1Object());
		seq.addComponent(new CON_SPEC(0, m_caCerts.toASN1Object(), false));
		
		return seq;
	}
	
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nendCertRevReq: ");sb.append(m_endCertRevReq.toString());		
        sb.append("\ncaCerts: ");sb.append(m_caCerts.toString());		

        return sb.toString();
    }
}
