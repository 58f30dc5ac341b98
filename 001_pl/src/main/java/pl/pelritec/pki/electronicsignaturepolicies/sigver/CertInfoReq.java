/*
 * Wraps one integer choice, carried in ASN.1 as an ENUMERATED, with constants 0, 1 and 2 for the
 * named choices. decode reads the value from an ENUMERATED, and toASN1Object writes it back
 * unchanged.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertInfoReq extends ParentStructure {

    public static final int NONE   = 0;
    public static final int SIGNERONLY = 1;
    public static final int FULLPATH = 2;

    private int m_certInfoReq;

    /**
     * The value is stored as given, without a check against the three constants, so any int is
     * encoded as is.
     */
    public CertInfoReq(int certInfoReq){
        m_certInfoReq = certInfoReq;
    }

    public CertInfoReq(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public int getCertInfoReq(){
        return m_certInfoReq;
    }

    public void decode(ASN1Object obj) throws CodingException{
        ENUMERATED obj1 = (ENUMERATED) obj;
        // The ENUMERATED value is read as an Integer and unboxed. Input that is not an ENUMERATED
        // fails the cast above.
        m_certInfoReq = ((Integer) obj1.getValue()).intValue();
    }

    public ASN1Object toASN1Object(){
        return new ENUMERATED(m_certInfoReq);
    }
    
    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\ncertInfoReq: ");
        sb.append(m_certInfoReq);
        return sb.toString();
    }

}
