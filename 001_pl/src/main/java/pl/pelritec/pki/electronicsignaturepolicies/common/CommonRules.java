/*
 * Holds six optional policy rule parts and converts them to and from an ASN.1 SEQUENCE in which
 * each present part sits in its own context-specific tag, 0 through 5, following the field order.
 * decode fills whichever fields have tagged components in the sequence, and toASN1Object writes
 * back only the non-null fields in ascending tag order. Each part is decoded by passing its tagged
 * content to that part's ASN1Object constructor and is encoded by its own toASN1Object. The
 * no-argument constructor and the setters let the structure be filled by hand before encoding.
 */
package pl.pelritec.pki.electronicsignaturepolicies.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommonRules extends ParentStructure 
{
	/**
	 * Each field stays null until it is set or decoded; the trailing number is the context tag
	 * used for it in decode and toASN1Object.
	 */
	private SignerAndVerifierRules m_signerAndVerifierRules = null;//0
	private SigningCertTrustCondition m_signingCertTrustCondition = null;//1
	private TimestampTrustCondition m_timeStampTrustCondition = null;//2
	private AttributeTrustCondition m_attributeTrustCondition = null;//3
	private AlgorithmConstraintSet m_algorithmConstraintSet = null;//4
	private SignPolExtensions m_signPolExtenstions = null;//5

	public CommonRules()
	{
		
	}
	
	/**
	 * Builds the object directly from an encoded sequence; every field whose tag is absent stays
	 * null.
	 */
	public CommonRules(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	
	public SignerAndVerifierRules getSignerAndVerifierRules() 
	{
		return m_signerAndVerifierRules;
	}
	
	public SigningCertTrustCondition getSigningCertTrustCondition()
	{
		return m_signingCertTrustCondition;
	}

	public TimestampTrustCondition getTimestampTrustCondition() 
	{
		return m_timeStampTrustCondition;
	}

	public AttributeTrustCondition getAttributeTrustCondition() 
	{
		return m_attributeTrustCondition;
	}

	public AlgorithmConstraintSet getAlgorithmConstraintSet() 
	{
		return m_algorithmConstraintSet;
	}

	public SignPolExtensions getSignPolExtensions() 
	{
		return m_signPolExtenstions;
	}

	public void setSignerAndCerifierRules(SignerAndVerifierRules signerAndVerifierRules) 
	{
		m_signerAndVerifierRules = signerAndVerifierRules;
	}
	
	public void setSigningCertTrustCondition(SigningCertTrustCondition signingCertTrustCondition) 
	{
		m_signingCertTrustCondition = signingCertTrustCondition;
	}

	public void setTimestampTrustCondition(TimestampTrustCondition timestampTrustCondition) {
		m_timeStampTrustCondition = timestampTrustCondition;
	}

	public void setAttributeTrustCondition(AttributeTrustCondition attributeTurstCondition) {
		m_attributeTrustCondition = attributeTurstCondition;
	}

	public void setAlgorithmConstraintSet(AlgorithmConstraintSet algorithmConstraintSet) {
		m_algorithmConstraintSet = algorithmConstraintSet;
	}

	public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
		m_signPolExtenstions = signPolExtensions;
	}

	/**
	 * Every component must be a context-specific tagged value, and its tag picks the field that is
	 * built from the tagged content. Tags outside 0 to 5 are skipped, and a tag that appears twice
	 * keeps the later component. Fields are never reset here, so decoding into an object that
	 * already holds values keeps any field whose tag is absent.
	 */
	public void decode(ASN1Object seq) throws CodingException
	{
		int num = seq.countComponents();
		
		CON_SPEC cs;
		
		// An empty sequence leaves all fields as they were.
		if (num > 0)
		{
			for (int i=0; i<num; i++)
			{
				cs = (CON_SPEC)seq.getComponentAt(i);
				
				if (cs.getAsnType().getTag() == 0)
				{
					m_signerAndVerifierRules = new SignerAndVerifierRules((ASN1Object) cs.getValue());
				}
				else
				if (cs.getAsnType().getTag() == 1)
				{
					m_signingCertTrustCondition = new SigningCertTrustCondition((ASN1Object) cs.getValue());
				}
				else
				if (cs.getAsnType().getTag() == 2)
				{
					m_timeStampTrustCondition = new TimestampTrustCondition((ASN1Object) cs.getValue());
				}
				else
				if (cs.getAsnType().getTag() == 3)
				{
					m_attributeTrustCondition = new AttributeTrustCondition((ASN1Object) cs.getValue());
				}
				else
				if (cs.getAsnType().getTag() == 4)
				{
					m_algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object) cs.getValue());
				}
				else
				if (cs.getAsnType().getTag() == 5)
				{
					m_signPolExtenstions = new SignPolExtensions((ASN1Object) cs.getValue());
				}
			}
		}
		
	}

	/**
	 * Null fields are left out, so an object with only the timestamp and algorithm parts set
	 * yields a two-element SEQUENCE holding [2] then [4].
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		if (m_signerAndVerifierRules!=null)
		{
			// The false flag makes the tag explicit, so the part's full encoding stays inside the
			// [0] wrapper, which decode reads back through getValue.
			seq.addComponent(new CON_SPEC(0, m_signerAndVerifierRules.toASN1Object(), false));
		}
		
		if (m_signingCertTrustCondition!=null)
		{
			seq.addComponent(new CON_SPEC(1, m_signingCertTrustCondition.toASN1Object(), false));
		}
		
		if (m_timeStampTrustCondition!=null)
		{
			seq.addComponent(new CON_SPEC(2, m_timeStampTrustCondition.toASN1Object(), false));
		}
		
		if (m_attributeTrustCondition!=null)
		{
			seq.addComponent(new CON_SPEC(3, m_attributeTrustCondition.toASN1Object(), false));
		}
		
		if (m_algorithmConstraintSet!=null)
		{
			seq.addComponent(new CON_SPEC(4, m_algorithmConstraintSet.toASN1Object(), false));
		}
		
		if (m_signPolExtenstions!=null)
		{
			seq.addComponent(new CON_SPEC(5, m_signPolExtenstions.toASN1Object(), false));
		}
		
		return seq;
	}

    /**
     * Writes one line per part, with null for any part that is not set.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nsignerAndVerifierRules: "); if (m_signerAndVerifierRules != null) sb.append(m_signerAndVerifierRules.toString()); else sb.append("null"); 
        sb.append("\nsigningCertTrustCondition: ");if (m_signingCertTrustCondition != null) sb.append(m_signingCertTrustCondition.toString()); else sb.append("null");		
        sb.append("\ntimeStampTrustCondition: ");if (m_timeStampTrustCondition != null) sb.append(m_timeStampTrustCondition.toString()); else sb.append("null");		
        sb.append("\nattributeTrustCondition: ");if (m_attributeTrustCondition != null) sb.append(m_attributeTrustCondition.toString()); else sb.append("null");		
        sb.append("\nalgorithmConstraintSet: ");if (m_algorithmConstraintSet != null) sb.append(m_algorithmConstraintSet.toString()); else sb.append("null");		
        sb.append("\nsignPolExtenstions: ");if (m_signPolExtenstions != null) sb.append(m_signPolExtenstions.toString()); else sb.append("null");		

        return sb.toString();
    }
}
