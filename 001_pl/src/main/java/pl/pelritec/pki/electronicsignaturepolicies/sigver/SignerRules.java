/*
 * Holds the signer-side requirements: an optional flag, two required identifier lists, and three
 * optional tagged parts for certificate reference, certificate information and extensions. decode
 * reads a SEQUENCE whose leading BOOLEAN is optional and whose tail holds context-specific
 * elements tagged 0, 1 and 2; toASN1Object writes the same layout and skips null fields. The
 * getters for the two enumerated requirements fall back to defaults when the field is null, and
 * toString relies on those fallbacks.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerRules  extends ParentStructure{

    /**
     * Null means the flag is absent from the encoding, which is different from false.
     */
    private Boolean m_externalSignedData = null;
    private CMSAttrs m_mandatedSignedAttr;
    private CMSAttrs m_mandatedUnsignedAttr;
    /**
     * Stays null after decoding when tag 0 is missing; getMandatedCertificateRef then supplies
     * SIGNERONLY.
     */
    private CertRefReq m_mandatedCertificateRef;
    private CertInfoReq m_mandatedCertificateInfo;
    private SignPolExtensions m_signPolExtensions = null;

    /**
     * This constructor sets both enumerated requirements explicitly, so toASN1Object writes tags 0
     * and 1 even though they hold the default values.
     */
    public SignerRules(CMSAttrs mandatedSignedAttr, CMSAttrs mandatedUnsignedAttr){
        m_mandatedSignedAttr = mandatedSignedAttr;
        m_mandatedUnsignedAttr = mandatedUnsignedAttr;
        m_mandatedCertificateRef = new CertRefReq(CertRefReq.SIGNERONLY);
        m_mandatedCertificateInfo = new CertInfoReq(CertInfoReq.NONE);
    }

    public SignerRules(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public Boolean getExternalSignedData(){
        return m_externalSignedData;
    }

    public CMSAttrs getMandatedSignedAttr(){
        return m_mandatedSignedAttr;
    }

    public CMSAttrs getMandatedUnsignedAttr(){
        return m_mandatedUnsignedAttr;
    }

    public CertRefReq getMandatedCertificateRef(){
        // The fallback is a fresh object that is not stored, so the field stays null and the
        // element stays out of the encoding.
        if (m_mandatedCertificateRef == null)
            return new CertRefReq(CertRefReq.SIGNERONLY);
        return m_mandatedCertificateRef;
    }

    public CertInfoReq getMandatedCertificateInfo(){
        if (m_mandatedCertificateInfo == null)
            return new CertInfoReq(CertInfoReq.NONE);
        return m_mandatedCertificateInfo;
    }

    public SignPolExtensions getSignPolExtensions(){
        return m_signPolExtensions;
    }

    public void setMandatedCertificateReq(CertRefReq certRefReq){
        m_mandatedCertificateRef = certRefReq;
    }

    /**
     * The int overload wraps the raw value in a new CertRefReq, and the other overload stores a
     * ready object.
     */
    public void setMandatedCertificateReq(int certRefReq){
        m_mandatedCertificateRef = new CertRefReq(certRefReq);
    }

    public void setMandatedCertificateInfo(CertInfoReq certInfoReq){
        m_mandatedCertificateInfo = certInfoReq;
    }

    public void setMandatedCertificateInfo(int certInfoReq){
        m_mandatedCertificateInfo = new CertInfoReq(certInfoReq);
    }

    public void setExternalSignedData(boolean externalSignedData){
        m_externalSignedData = new Boolean(externalSignedData);
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions){
        m_signPolExtensions = signPolExtensions;
    }

    public void decode(ASN1Object obj) throws CodingException{

        int i = 0;

        CON_SPEC cs;

        int num = obj.countComponents();
        // Only the first component is tested for BOOLEAN. The index moves past it only when it is
        // present, so the two lists are read from positions 0 and 1, or 1 and 2.
        if (obj.getComponentAt(i) instanceof BOOLEAN){
            m_externalSignedData = (Boolean) ((BOOLEAN) obj.getComponentAt(i++)).getValue();
        }
        m_mandatedSignedAttr =  new CMSAttrs(obj.getComponentAt(i++));
        m_mandatedUnsignedAttr = new CMSAttrs(obj.getComponentAt(i++));

        // Every remaining component must be a CON_SPEC. Example: [list, list, [1] ENUMERATED 2]
        // sets only the certificate information requirement, to 2, and leaves the reference null.
        // Tags other than 0, 1 and 2 are skipped silently.
        for (;i<num;i++){
            cs = (CON_SPEC) obj.getComponentAt(i);
            int tag = cs.getAsnType().getTag();
            if (tag == 0){
                m_mandatedCertificateRef = new CertRefReq(((ASN1Object) cs.getValue()));
            }
            else if (tag == 1){
                m_mandatedCertificateInfo = new CertInfoReq(((ASN1Object) cs.getValue()));
            }
            else if (tag == 2){
                m_signPolExtensions = new SignPolExtensions(((ASN1Object) cs.getValue()));
            }
        }

    }

    /**
     * Null fields are left out. An object decoded without tags 0 and 1 therefore re-encodes
     * without them, while one built by the two-list constructor includes both.
     */
    public ASN1Object toASN1Object() throws CodingException{
        SEQUENCE seq = new SEQUENCE();
        if (m_externalSignedData != null)
            seq.addComponent(new BOOLEAN(m_externalSignedData.booleanValue()));
        if (m_mandatedSignedAttr != null)
            seq.addComponent(m_mandatedSignedAttr.toASN1Object());
        if (m_mandatedUnsignedAttr != null)
            seq.addComponent(m_mandatedUnsignedAttr.toASN1Object());
        if (m_mandatedCertificateRef != null)
            seq.addComponent(new CON_SPEC(0,m_mandatedCertificateRef.toASN1Object(),false));
        if (m_mandatedCertificateInfo != null)
            seq.addComponent(new CON_SPEC(1,m_mandatedCertificateInfo.toASN1Object(),false));
        if (m_signPolExtensions != null)
            seq.addComponent(new CON_SPEC(2,getSignPolExtensions().toASN1Object(),false));
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nexternalSignedData: ");
        if (m_externalSignedData != null){
            sb.append(m_externalSignedData.toString());
        }
        else
            sb.append("null");
        sb.append("\nmandatedSignedAttr: ");
        // The two lists are dereferenced directly, so toString needs both to be non-null. The
        // enumerated parts print their defaults when unset.
        sb.append(getMandatedSignedAttr().toString());
        sb.append("\nmandatedUnsignedAttr: ");
        sb.append(getMandatedUnsignedAttr().toString());
        sb.append("\nmandatedCertificateRef: ");
        sb.append(getMandatedCertificateRef().toString());
        sb.append("\nmandatedCertificateInfo: ");
        sb.append(getMandatedCertificateInfo().toString());
        sb.append("\nsignPolExtensions: ");
        if (m_signPolExtensions != null)
            sb.append(getSignPolExtensions().toString());
        else
            sb.append("null");

        return sb.toString();
    }


}
