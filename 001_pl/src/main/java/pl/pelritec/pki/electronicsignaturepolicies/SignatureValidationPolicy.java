/*
 * Models the validation rules of a signature policy: the period in which signing is allowed, the
 * common rules, the commitment rules and optional extensions. Each part is decoded and encoded by
 * its own class, so this class only fixes the component order within the enclosing SEQUENCE.
 * Building from values covers the three required parts, and extensions are attached afterwards
 * with the setter. SignPolicyInfo.decode creates one from its fifth component.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * ASN 1 definition:
 * 
 * <pre>
 *       SignatureValidationPolicy ::= SEQUENCE {
 *           signingPeriod     SigningPeriod,
 *           commonRules       CommonRules,
 *           commitmentRules   CommitmentRules,
 *           signPolExtensions SignPolExtensions OPTIONAL
 *       }
 * </pre>
 * 
 */
public class SignatureValidationPolicy extends ParentStructure
{

    private SigningPeriod m_signingPeriod;

    private CommonRules m_commonRules;

    private CommitmentRules m_commitmentRules;

    /**
     * Null when absent; both toASN1Object and toString branch on that.
     */
    private SignPolExtensions m_signPolExtenstions = null;

    public SignatureValidationPolicy(SigningPeriod signingPeriod,
            CommonRules commonRules, CommitmentRules commitmentRules)
    {
        m_signingPeriod = signingPeriod;
        m_commonRules = commonRules;
        m_commitmentRules = commitmentRules;
    }

    /**
     * Parsing constructor used by SignPolicyInfo.decode. It delegates straight to decode.
     */
    public SignatureValidationPolicy(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public SigningPeriod getSigningPeriod()
    {
        return m_signingPeriod;
    }

    public CommonRules getCommonRules()
    {
        return m_commonRules;
    }

    public CommitmentRules getCommitmentRules()
    {
        return m_commitmentRules;
    }

    public SignPolExtensions getSignPolExtensions()
    {
        return m_signPolExtenstions;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions)
    {
        m_signPolExtenstions = signPolExtensions;
    }

    public void decode(ASN1Object seq) throws CodingException
    {
        // A count of four means extensions follow the three required parts. With three components,
        // the field keeps whatever it held.
        int num = seq.countComponents();

        // Positions 0, 1 and 2 must be signingPeriod, commonRules and commitmentRules in that
        // order, because each is handed unchecked to its own parser.
        m_signingPeriod = new SigningPeriod(seq.getComponentAt(0));
        m_commonRules = new CommonRules(seq.getComponentAt(1));
        m_commitmentRules = new CommitmentRules(seq.getComponentAt(2));

        if (num == 4)
        {
            m_signPolExtenstions = new SignPolExtensions(seq.getComponentAt(3));
        }
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        // Writes the parts at the same positions decode reads, so decoding this output gives back
        // the same structure.
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(m_signingPeriod.toASN1Object());
        seq.addComponent(m_commonRules.toASN1Object());
        seq.addComponent(m_commitmentRules.toASN1Object());

        if (m_signPolExtenstions != null)
        {
            seq.addComponent(m_signPolExtenstions.toASN1Object());
        }

        return seq;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // SigningPeriod's own text starts with a newline, so its fields appear on the lines after
        // this label.
        sb.append("\nsigningPeriod: ");
        sb.append(m_signingPeriod.toString());
        sb.append("\ncommonRules: ");
        sb.append(m_commonRules.toString());
        sb.append("\ncommitmentRules: ");
        sb.append(m_commitmentRules.toString());
        sb.append("\nsignPolExtenstions: ");
        if (m_signPolExtenstions != null)
        {
            sb.append(m_signPolExtenstions.toString());
        }
        else
        {
            sb.append("null");
        }

        return sb.toString();
    }

}
