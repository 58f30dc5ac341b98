/*
 * Holds the verifier-side requirements: a required identifier list and optional extensions, mapped
 * to and from an ASN.1 SEQUENCE of one or two elements with the list first.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class VerifierRules extends ParentStructure{

    private CMSAttrs m_mandatedUnsignedAttr;
    /**
     * Null means the extensions element is absent, and toASN1Object then writes a one-element
     * sequence.
     */
    private SignPolExtensions m_signPolExtensions = null;

    public VerifierRules(CMSAttrs mandatedUnsignedAttr){
        m_mandatedUnsignedAttr = mandatedUnsignedAttr;
    }

    public VerifierRules(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public CMSAttrs getMandatedUnsignedAttr(){
        return m_mandatedUnsignedAttr;
    }

    public SignPolExtensions getSignPolExtensions(){
        return m_signPolExtensions;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions){
        m_signPolExtensions = signPolExtensions;
    }

    public void decode(ASN1Object obj) throws CodingException{
        m_mandatedUnsignedAttr = new CMSAttrs(obj.getComponentAt(0));
        int num = obj.countComponents();
        // Extensions are read only when the sequence has exactly two components; with three or
        // more, everything after the list is ignored. Unlike SignerRules, the second element is
        // untagged and read directly.
        if (num == 2){
            m_signPolExtensions = new SignPolExtensions(obj.getComponentAt(1));
        }
    }

    public ASN1Object toASN1Object() throws CodingException{
        SEQUENCE seq = new SEQUENCE();
        // The list must be non-null. The extensions follow it untagged, so decode finds them again
        // at position 1.
        seq.addComponent(m_mandatedUnsignedAttr.toASN1Object());
        if (m_signPolExtensions != null)
            seq.addComponent(m_signPolExtensions.toASN1Object());
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nmandatedUnsignedAttr: ");
        sb.append(m_mandatedUnsignedAttr.toString());
        sb.append("\nsignPolExtensions: ");
        if (m_signPolExtensions != null)
            sb.append(m_signPolExtensions.toString());
        else
            sb.append("null");
        return sb.toString();
    }

}
