/*
 * Combines a mandatory EnuRevReq choice with optional SignPolExtensions and maps them to an ASN.1
 * SEQUENCE of one or two elements, with the choice first. The int constructors build the EnuRevReq
 * from a raw code, so callers can pass the EnuRevReq constants directly.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class RevReq extends ParentStructure
{
	private EnuRevReq m_enuRevReq;//mandatory
	private SignPolExtensions m_exRevReq = null;//optional
	
	public RevReq(EnuRevReq enuRevReq) 
	{
		this.m_enuRevReq = enuRevReq;
	}
	
	public RevReq(int enuRevReq) 
	{
		this.m_enuRevReq = new EnuRevReq(enuRevReq);
	}

	public RevReq(EnuRevReq enuRevReq, SignPolExtensions exRevReq)
	{
		this.m_enuRevReq = enuRevReq;
		this.m_exRevReq = exRevReq;
	}
	

	public RevReq(int enuRevReq, SignPolExtensions exRevReq)
	{
		this.m_enuRevReq = new EnuRevReq(enuRevReq);
		this.m_exRevReq = exRevReq;
	}

	public RevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public EnuRevReq getEnuRevReq() 
	{
		return m_enuRevReq;
	}
	
	/**
	 * Unwraps the code from the held EnuRevReq, so a RevReq built from EnuRevReq.OCSPCHECK returns
	 * 1.
	 */
	public int getEnuRevReqValue() 
	{
		return m_enuRevReq.getEnuRevReq();
	}

	public SignPolExtensions getExRevReq() 
	{
		return m_exRevReq;
	}
	
	public void setExRevReq(SignPolExtensions exRevReq) 
	{
		this.m_exRevReq = exRevReq;
	}

	/**
	 * The first component is always read as the choice. The extensions are read only when the
	 * sequence has exactly two components, so a one-element sequence leaves m_exRevReq null on a
	 * newly decoded object.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		
		m_enuRevReq = new EnuRevReq(seq.getComponentAt(0));
		
		if (num == 2)
		{
			m_exRevReq = new SignPolExtensions(seq.getComponentAt(1));
		}
	}

	/**
	 * The extensions are appended only when set, which matches the two-component test in decode.
	 */
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(m_enuRevReq.toASN1Object());
		if (m_exRevReq!=null)
		{
			seq.addComponent(m_exRevReq.toASN1Object());
		}
		
		return seq;
	}
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nenuRevReq: ");sb.append(m_enuRevReq.toString());		
        
        sb.append("\nexRevReq: "); if (m_exRevReq != null) sb.append(m_exRevReq.toString()); else sb.append("null"); 

        return sb.toString();
    }
	
}
