/*
 * Holds the time window of a signature policy, made of a required start time and an optional end
 * time. It converts the window to and from a SEQUENCE of one or two GeneralizedTime values. The
 * time objects are stored and emitted as the same instances, with no conversion.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * ASN 1 definition:
 * 
 * <pre>
 *       SigningPeriod ::= SEQUENCE {
 *           notBefore GeneralizedTime,
 *           notAfter  GeneralizedTime OPTIONAL
 *       }
 * </pre>
 * 
 */
public class SigningPeriod extends ParentStructure
{

    private GeneralizedTime m_notBefore;

    /**
     * Null means no end time; encoding then emits a one-component SEQUENCE.
     */
    private GeneralizedTime m_notAfter = null;

    public SigningPeriod(GeneralizedTime notBefore)
    {
        m_notBefore = notBefore;
    }

    public SigningPeriod(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public GeneralizedTime getNotBefore()
    {
        return m_notBefore;
    }

    public GeneralizedTime getNotAfter()
    {
        return m_notAfter;
    }

    public void setNotAfter(GeneralizedTime notAfter)
    {
        m_notAfter = notAfter;
    }

    public void decode(ASN1Object seq) throws CodingException
    {
        // Exactly two components means notAfter is present. Any other count leaves it unchanged,
        // and a component that is not a GeneralizedTime fails the cast.
        int num = seq.countComponents();

        m_notBefore = (GeneralizedTime) seq.getComponentAt(0);

        if (num == 2)
        {
            m_notAfter = (GeneralizedTime) seq.getComponentAt(1);
        }
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(m_notBefore);

        if (m_notAfter != null)
        {
            seq.addComponent(m_notAfter);
        }

        return seq;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nnotBefore: ");
        sb.append(m_notBefore.toString());
        // A tab, not a newline, separates notAfter, so both times share one line.
        sb.append("\tnotAfter: ");
        if (m_notAfter != null)
        {
            sb.append(m_notAfter.toString());
        }
        else
        {
            sb.append("null");
        }
        return sb.toString();
    }

}
