/*
 * Wraps a single revocation-check choice held as an int and maps it to and from an ASN.1
 * ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class EnuRevReq extends ParentStructure 
{
	/**
	 * Codes 0 to 5 are written and read unchanged; for example, BOTHCHECK is encoded as ENUMERATED
	 * 2 and decodes back to 2.
	 */
	public static final int CRLCHECK = 0;
	public static final int OCSPCHECK = 1;
	public static final int BOTHCHECK = 2;
	public static final int EITHERCHECK = 3;
	public static final int NOCHECK = 4;
	public static final int OTHER = 5;
	
	private int m_enuRevReq;
	
	/**
	 * Any int is stored as given, with no check against the constants.
	 */
	public EnuRevReq(int enuRevReq) 
	{
		this.m_enuRevReq = enuRevReq;
	}

	public EnuRevReq(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public int getEnuRevReq()
	{
		return m_enuRevReq;
	}

	public void decode(ASN1Object obj) throws CodingException
	{
		// The object must be an ENUMERATED whose value is an Integer.
		ENUMERATED enumerated = (ENUMERATED)obj;
		
		m_enuRevReq = ((Integer)enumerated.getValue()).intValue();
	}

	public ASN1Object toASN1Object()
	{
		return new ENUMERATED(m_enuRevReq);
	}
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nenuRevReq: ");sb.append(m_enuRevReq);		

        return sb.toString();
    }
}
