/*
 * Wraps one integer choice carried in ASN.1 as an ENUMERATED, with constants 1 and 2 and no
 * constant for 0. decode reads the value, and toASN1Object writes it back.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRefReq extends ParentStructure {

    public static final int SIGNERONLY = 1;
    public static final int FULLPATH   = 2;

    private int m_certRefReq;

    /**
     * Any int is accepted here. SignerRules uses SIGNERONLY as its default.
     */
    public CertRefReq(int certRefReq){
        m_certRefReq = certRefReq;
    }

    public CertRefReq(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public int getCertRefReq(){
        return m_certRefReq;
    }

    public void decode(ASN1Object obj) throws CodingException {
        ENUMERATED obj1 = (ENUMERATED) obj;
        // Input that is not an ENUMERATED fails the cast above with a ClassCastException.
        m_certRefReq =((Integer) obj1.getValue()).intValue();
    }

    public ASN1Object toASN1Object(){
        return  new ENUMERATED(m_certRefReq);
    }
    
    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\ncertRefReq: ");
        sb.append(m_certRefReq);
        return sb.toString();
    }

}
