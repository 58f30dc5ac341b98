/*
 * Pairs a trusted X.509 certificate with four optional constraints: a path length, an acceptable
 * policy set, name constraints and policy constraints. decode reads a SEQUENCE whose first
 * component is the certificate and whose later components are context-specific tagged values 0 to
 * 3, and it builds each constraint through its own class. toASN1Object writes them back in the
 * same layout and leaves out any that are null. Constraints that are absent from the input or
 * never set stay null.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.PolicyConstraints;

import java.math.BigInteger;
import java.security.cert.CertificateException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertificateTrustPoint extends ParentStructure
{
    private X509Certificate m_trustpoint;
    /**
     * Null means absent: each of these four fields is written only when it is non-null.
     */
    private BigInteger m_pathLenConstraint;
    private AcceptablePolicySet m_acceptablePolicySet;
    private NameConstraints m_nameConstraints;
    private PolicyConstraints m_policyConstraints;
    
	public CertificateTrustPoint(X509Certificate trustpoint)
	{
		m_pathLenConstraint = null;
		m_acceptablePolicySet = null;
		m_nameConstraints = null;
		m_policyConstraints = null;
		m_trustpoint = trustpoint;
	}
	
	public CertificateTrustPoint(ASN1Object obj) throws CodingException
	{
		m_pathLenConstraint = null;
		m_acceptablePolicySet = null;
		m_nameConstraints = null;
		m_policyConstraints = null;
		decode(obj);
	}
	
	public X509Certificate getTrustPoint()
	{
		return m_trustpoint;
	}
	
	public BigInteger getPathLenConstraint()
	{
		return m_pathLenConstraint;
	}
	
	public AcceptablePolicySet getAcceptablePolicySet()
	{
		return m_acceptablePolicySet;
	}
	
	public NameConstraints getNameConstraints()
	{
		return m_nameConstraints;
	}
	
	public PolicyConstraints getPolicyConstraints()
	{
		return m_policyConstraints;
	}
	
	public void setPathLenConstraint(BigInteger pathLenConstraint)
	{
		m_pathLenConstraint = pathLenConstraint;
	}
	
	public void setAcceptablePolicySet(AcceptablePolicySet acceptablePolicySet)
	{
		m_acceptablePolicySet = acceptablePolicySet;
	}
	
	public void setNameConstraints(NameConstraints nameConstraints)
	{
		m_nameConstraints = nameConstraints;
	}
	
	public void setPolicyConstraints(PolicyConstraints policyConstraints)
	{
		m_policyConstraints = policyConstraints;
	}
	
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		try
		{
			// The first component is re-encoded to DER and parsed by X509Certificate, so any
			// CertificateException surfaces as a CodingException carrying the same message.
			m_trustpoint = new X509Certificate(DerCoder.encode(seq.getComponentAt(0)));
		}
		catch (CertificateException ce)
		{
			ce.printStackTrace();
			throw new CodingException(ce.getMessage());
		}
		// If the sequence holds only the certificate, all four constraints stay null, as the
		// constructor set them.
		if (num > 1)
		{
			for (int i = 1; i < num; i++)
			{
				// Components that are not CON_SPEC, or that carry a tag other than 0 to 3, are
				// skipped; a repeated tag overwrites the earlier value.
				if (seq.getComponentAt(i) instanceof CON_SPEC)
				{
					CON_SPEC cs = (CON_SPEC)seq.getComponentAt(i);
					if (cs.getAsnType().getTag() == 0)
						m_pathLenConstraint = (BigInteger)((INTEGER)cs.getValue()).getValue();
					else
					if (cs.getAsnType().getTag() == 1)
						m_acceptablePolicySet = new AcceptablePolicySet((ASN1Object)cs.getValue());
					else
					if (cs.getAsnType().getTag() == 2)
						m_nameConstraints = new NameConstraints((ASN1Object)cs.getValue());
					else
					if (cs.getAsnType().getTag() == 3)
					{
						// PolicyConstraints is built empty and then filled by init, whose
						// X509ExtensionException is turned into a CodingException.
						m_policyConstraints = new PolicyConstraints();
						try
						{
							m_policyConstraints.init((ASN1Object)cs.getValue());
						}
						catch (X509ExtensionException e)
						{
							throw new CodingException(e.getMessage());
						}
					}
				}
			}
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		// The certificate always comes first, then tags 0, 1, 2 and 3 in ascending order, matching
		// what decode reads. For example, a trust point with only a path length of 2 encodes as a
		// two-component SEQUENCE.
		seq.addComponent(m_trustpoint.toASN1Object());
		if (m_pathLenConstraint != null)
			seq.addComponent(new CON_SPEC(0, new INTEGER(m_pathLenConstraint), false));
		if (m_acceptablePolicySet != null)
			seq.addComponent(new CON_SPEC(1, m_acceptablePolicySet.toASN1Object(), false));
		if (m_nameConstraints != null)
			seq.addComponent(new CON_SPEC(2, m_nameConstraints.toASN1Object(), false));
		if (m_policyConstraints != null)
			seq.addComponent(new CON_SPEC(3, m_policyConstraints.toASN1Object(), false));
		return seq;
	}
	
	public String toString()
	{
		// Absent constraints print as the word null.
		StringBuffer sb = new StringBuffer();
		sb.append("\ntrustpoint: ");
		sb.append("\n" + m_trustpoint.toString());
		sb.append("\npathLenConstraint: ");
		if (m_pathLenConstraint != null)
		    sb.append(m_pathLenConstraint.toString());
		else
		    sb.append("null");
		sb.append("\nacceptablePolicySet: ");
		if (m_acceptablePolicySet != null)
		{
			sb.append(m_acceptablePolicySet.toString());
		}
		else
			sb.append("null");
		sb.append("\nnameConstraints: ");
		if (m_nameConstraints != null)
			sb.append(m_nameConstraints.toString());
		else
			sb.append("null");
		sb.append("\npolicyConstraints: ");
		if (m_policyConstraints != null)
			sb.append(m_policyConstraints.toString());
		else
			sb.append("null");
		return sb.toString();
	}
}
