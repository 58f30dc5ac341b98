/*
 * Pairs the trust-tree requirements for a signer's certificate with its revocation requirements,
 * and maps the pair to and from a two-element ASN.1 SEQUENCE. Decoding and encoding both delegate
 * element by element to CertificateTrustTrees and CertRevReq, with trust trees first and
 * revocation requirements second.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SigningCertTrustCondition extends ParentStructure {

    private CertificateTrustTrees m_signerTrustTrees;
    private CertRevReq m_signerRevReq;
    
    public SigningCertTrustCondition(CertificateTrustTrees signerTrustTrees, CertRevReq signerRevReq){
        m_signerTrustTrees = signerTrustTrees;
        m_signerRevReq = signerRevReq;    
    }

    public SigningCertTrustCondition(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public CertificateTrustTrees getSignerTrustTrees(){
        return m_signerTrustTrees;
    }

    public CertRevReq getSignerRevReq(){
        return m_signerRevReq;
    }

    public void decode(ASN1Object obj) throws CodingException{

        // Position decides the type. Component 0 is always read as trust trees and component 1 as
        // revocation requirements, with no tag checks, so a sequence in the other order is handed
        // to the wrong decoder.
        m_signerTrustTrees = new CertificateTrustTrees(obj.getComponentAt(0));
        m_signerRevReq = new CertRevReq(obj.getComponentAt(1));

    }

    /**
     * Both fields must be non-null, since each is dereferenced without a check. A CodingException
     * from either part propagates unchanged.
     */
    public ASN1Object toASN1Object() throws CodingException{
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(m_signerTrustTrees.toASN1Object());
        seq.addComponent(m_signerRevReq.toASN1Object());
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nsignerTrustTrees: ");
        sb.append(m_signerTrustTrees.toString());
        sb.append("\nsignerRevReq: ");
        sb.append(m_signerRevReq.toString());
        return sb.toString();
    }

}
