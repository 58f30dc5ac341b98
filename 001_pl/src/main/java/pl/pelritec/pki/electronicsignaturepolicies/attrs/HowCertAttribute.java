/*
 * Holds one integer choice, meant to be one of the three constants below, and converts it to and
 * from an ASN.1 ENUMERATED. decode overwrites the field, and toASN1Object wraps it unchanged.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class HowCertAttribute extends ParentStructure
{
	public final static int CLAIMEDATTRIBUTE = 0;
	public final static int CERTIFIEDATTRIBUTES = 1;
	public final static int EITHER = 2;

	private int m_howCertAttribute;
	
	/**
	 * Stores the value as given, without checking it against the three constants.
	 */
	public HowCertAttribute(int howCertAttribute)
	{
		m_howCertAttribute = howCertAttribute;
	}
	
	public HowCertAttribute(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public int getHowCertAttribute()
	{
		return m_howCertAttribute;
	}
	
	public void decode(ASN1Object obj) throws CodingException
	{
		// Any object other than an ENUMERATED fails here with a ClassCastException, not a
		// CodingException.
		ENUMERATED obj1 = (ENUMERATED)obj;
		
		m_howCertAttribute = ((Integer)obj1.getValue()).intValue();
	}
	
	public ASN1Object toASN1Object()
	{
		return new ENUMERATED(m_howCertAttribute);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nhowCertAttribute: ");
		sb.append(m_howCertAttribute);
		return sb.toString();
	}
}
