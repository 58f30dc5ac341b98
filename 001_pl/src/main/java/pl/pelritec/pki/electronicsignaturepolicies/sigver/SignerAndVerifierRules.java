/*
 * Combines a SignerRules and a VerifierRules into a two-element ASN.1 SEQUENCE, signer rules
 * first. Each part does its own decoding and encoding, and this class only fixes their positions.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerAndVerifierRules extends ParentStructure {

    private SignerRules m_signerRules;
    private VerifierRules m_verifierRules;

    public SignerAndVerifierRules(SignerRules signerRules, VerifierRules verifierRules){
        m_signerRules = signerRules;
        m_verifierRules = verifierRules;
    }

    public SignerAndVerifierRules(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public SignerRules getSignerRules(){
        return m_signerRules;
    }

    public VerifierRules getVerifierRules(){
        return m_verifierRules;
    }

    public void decode(ASN1Object obj) throws CodingException{
        // Components are taken by position with no tag checks, so the input must hold at least two
        // elements in this order.
        m_signerRules = new SignerRules(obj.getComponentAt(0));
        m_verifierRules = new VerifierRules(obj.getComponentAt(1));
    }

    /**
     * Both parts must be non-null. A CodingException from either one propagates unchanged.
     */
    public ASN1Object toASN1Object() throws CodingException{
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(m_signerRules.toASN1Object());
        seq.addComponent(m_verifierRules.toASN1Object());
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nsignerRules: ");
        sb.append(m_signerRules.toString());
        sb.append("\nverifierRules: ");
        sb.append(m_verifierRules.toString());
        return sb.toString();
    }

}
