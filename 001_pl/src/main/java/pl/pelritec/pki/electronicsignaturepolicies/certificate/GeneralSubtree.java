/*
 * Holds a general name as the base of a subtree, together with a minimum that is 0 unless given
 * and an optional maximum that is null when absent. decode and toASN1Object map these to a
 * SEQUENCE of the base followed by context-specific tags 0 and 1 carrying INTEGER values.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class GeneralSubtree extends ParentStructure
{
	private GeneralName m_base;
	private BigInteger m_minimum;
	private BigInteger m_maximum;
	
	public GeneralSubtree(GeneralName base)
	{
		m_maximum = null;
		m_base = base;
		m_minimum = new BigInteger("0");
	}
	
	public GeneralSubtree(GeneralName base, BigInteger minimum)
	{
		m_maximum = null;
		m_base = base;
		m_minimum = minimum;
	}
	
	public GeneralSubtree(GeneralName base, BigInteger minimum, BigInteger maximum)
	{
		m_maximum = null;
		m_base = base;
		m_minimum = minimum;
		m_maximum = maximum;
	}
	
	public GeneralSubtree(ASN1Object obj) throws CodingException
	{
		m_maximum = null;
		decode(obj);
	}
	
	public GeneralName getBase()
	{
		return m_base;
	}
	
	public BigInteger getMinimum()
	{
		return m_minimum;
	}
	
	public BigInteger getMaximum()
	{
		return m_maximum;
	}
	
	public void setMaximum(BigInteger maximum)
	{
		m_maximum = maximum;
	}
	
	/**
	 * Expects the base, then an optional tag-0 minimum (0 when absent), then optionally a tag-1
	 * maximum. If the second component is present but not CON_SPEC, this throws.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		
		m_base = new GeneralName(seq.getComponentAt(0));
		// Reset to 0 before reading, so a sequence without a tag-0 part gets minimum 0. For
		// example, base then tag 1 holding 5 gives minimum 0 and maximum 5.
		m_minimum = new BigInteger("0");
		if (num > 1)
		{
			CON_SPEC cs = (CON_SPEC)seq.getComponentAt(1);
			if (cs.getAsnType().getTag() == 0)
				m_minimum = (BigInteger)((INTEGER)cs.getValue()).getValue();
			else if (cs.getAsnType().getTag() == 1)
				m_maximum = (BigInteger)((INTEGER)cs.getValue()).getValue();
		}
		// The third component is read only as a maximum. For example, base, tag 0 holding 2, then
		// tag 1 holding 7 gives minimum 2 and maximum 7; components past the third are ignored.
		if (num == 3)
		{
			CON_SPEC cs1 = (CON_SPEC)seq.getComponentAt(2);
			if (cs1.getAsnType().getTag() == 1)
				m_maximum = (BigInteger)((INTEGER)cs1.getValue()).getValue();
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(m_base.toASN1Object());
		// The minimum is always written, even when it is 0, while the maximum is written only when
		// it is non-null.
		seq.addComponent(new CON_SPEC(0, new INTEGER(m_minimum), false));
		if (m_maximum != null)
			seq.addComponent(new CON_SPEC(1, new INTEGER(m_maximum), false));
		return seq;		
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nbase: ");
		sb.append(m_base.toString());
		sb.append("\tminimum: ");
		sb.append(m_minimum.toString());
		sb.append("\tmaximum: ");
		if (m_maximum != null)
			sb.append(m_maximum.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
