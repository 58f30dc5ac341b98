/*
 * Holds an ordered list of CertificateTrustPoint objects and maps it to and from an ASN.1
 * SEQUENCE. CertificateTrustPoint itself decodes and encodes each component.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertificateTrustTrees extends ParentStructure
{
	private Vector<CertificateTrustPoint> m_certificateTrustPoints;
	
	public CertificateTrustTrees()
	{
		m_certificateTrustPoints = new Vector<CertificateTrustPoint>();
	}
	
	public CertificateTrustTrees(ASN1Object obj) throws CodingException
	{
		m_certificateTrustPoints = new Vector<CertificateTrustPoint>();
		decode(obj);
	}
	
	public void addCertificateTrustPoint(CertificateTrustPoint certificateTrustPoint)
	{
		m_certificateTrustPoints.add(certificateTrustPoint);
	}
	
	/**
	 * Returns the live list; additions made through it are included in later encoding.
	 */
	public Vector<CertificateTrustPoint> getCertificateTrustPoints()
	{
		return m_certificateTrustPoints;
	}
	
	/**
	 * Appends to the current list. If one component fails to decode, the CodingException
	 * propagates and the trust points decoded before it remain in the list.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();

		for (int i = 0; i < num; i++)
			m_certificateTrustPoints.add(new CertificateTrustPoint(seq.getComponentAt(i)));
	}
	
	/**
	 * An empty list gives an empty SEQUENCE, and a CodingException from any trust point stops the
	 * whole encoding.
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (Iterator itor = m_certificateTrustPoints.iterator(); itor.hasNext();)
			seq.addComponent(((CertificateTrustPoint)itor.next()).toASN1Object());
		return seq;
	}
	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nCertificateTrustTrees: ");
		for (Iterator itor = m_certificateTrustPoints.iterator(); itor.hasNext();)
			sb.append("\n" + ((CertificateTrustPoint)itor.next()).toString());
		return sb.toString();
	}
}
