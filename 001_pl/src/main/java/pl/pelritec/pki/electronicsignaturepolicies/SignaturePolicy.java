/*
 * Represents a complete signature policy: a hash algorithm identifier, the nested SignPolicyInfo
 * and an optional raw hash, mapped to and from an IAIK SEQUENCE. decode reads the components by
 * position and gives the second one to SignPolicyInfo, which decodes the whole nested tree.
 * toASN1Object writes them back in the same order. The hash bytes are held as a plain array, set
 * only through the setter or from a three-component input.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * ASN 1 definition:
 * 
 * <pre>
 *       SignaturePolicy ::= SEQUENCE {
 *           signPolicyHashAlg AlgorithmIdentifier,
 *           signPolicyInfo    SignPolicyInfo,
 *           signPolicyHash    OCTET STRING OPTIONAL
 *       }
 * </pre>
 * 
 */
public class SignaturePolicy extends ParentStructure
{

    private AlgorithmID m_signPolicyHashAlg;

    private SignPolicyInfo m_signPolicyInfo;

    /**
     * Null means the optional signPolicyHash is absent. toASN1Object then omits it, and toString
     * prints null instead of a length.
     */
    private byte[] m_signPolicyHash = null;

    public SignaturePolicy(AlgorithmID signPolicyHashAlg,
            SignPolicyInfo signPolicyInfo)
    {
        m_signPolicyHashAlg = signPolicyHashAlg;
        m_signPolicyInfo = signPolicyInfo;
    }

    public SignaturePolicy(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public AlgorithmID getSignPolicyHashAlg()
    {
        return m_signPolicyHashAlg;
    }

    public SignPolicyInfo getSignPolicyInfo()
    {
        return m_signPolicyInfo;
    }

    /**
     * Returns the stored array reference itself, so changes the caller makes to it affect later
     * encoding.
     */
    public byte[] getSignPolicyHash()
    {
        return m_signPolicyHash;
    }

    public void setSignPolicyHash(byte[] signPolicyHash)
    {
        m_signPolicyHash = signPolicyHash;
    }

    public void decode(ASN1Object seq) throws CodingException
    {
        // A count of three marks the hash as present. With two components, m_signPolicyHash keeps
        // whatever it held before.
        int num = seq.countComponents();

        m_signPolicyHashAlg = new AlgorithmID(seq.getComponentAt(0));
        m_signPolicyInfo = new SignPolicyInfo(seq.getComponentAt(1));

        if (num == 3)
        {
            try
            {
                // getWholeValue gathers the octet contents. An IOException from it is printed and
                // rethrown as a CodingException that carries only its message.
                m_signPolicyHash = ((OCTET_STRING) seq.getComponentAt(2))
                        .getWholeValue();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                throw new CodingException(ioe.getMessage());
            }
        }
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(m_signPolicyHashAlg.toASN1Object(false));
        seq.addComponent(m_signPolicyInfo.toASN1Object());

        if (m_signPolicyHash != null)
        {
            seq.addComponent(new OCTET_STRING(m_signPolicyHash));
        }

        return seq;
    }

    /**
     * Reports only the length of the hash, not its bytes.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nsignPolicyHashAlg: ");
        sb.append(m_signPolicyHashAlg.toString());
        sb.append("\nsignPolicyInfo: ");
        sb.append(m_signPolicyInfo.toString());
        sb.append("\nsignPolicyHash length: ");
        if (m_signPolicyHash != null)
        {
            sb.append(m_signPolicyHash.length);
        }
        else
        {
            sb.append("null");
        }

        return sb.toString();
    }

}
