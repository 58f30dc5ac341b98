/*
 * Represents one extension as an object identifier plus value bytes, and maps it to and from a
 * two-element ASN.1 SEQUENCE whose second element is an OCTET STRING. Both constructors fill the
 * two fields: one from caller values, the other through decode.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolExtn extends ParentStructure{

    private ObjectID m_extnID;
    /**
     * The array is stored as given, not copied, so later changes by the caller alter what
     * toASN1Object encodes.
     */
    private byte[] m_extnValue;

    public SignPolExtn(ObjectID extnID, byte[] extnValue){
        m_extnID = extnID;
        m_extnValue = extnValue;
    }

    public SignPolExtn(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public ObjectID getExtnID(){
        return m_extnID;
    }

    public byte[] getExtnValue(){
        return m_extnValue;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Component 0 must be the identifier and component 1 the octet string. Other types fail
        // the casts with a ClassCastException rather than a CodingException.
        m_extnID = (ObjectID) obj.getComponentAt(0);
        try{
            OCTET_STRING os = (OCTET_STRING) obj.getComponentAt(1);
            m_extnValue = (byte[]) os.getWholeValue();
        }catch (IOException ioe){
            ioe.printStackTrace();
            throw new CodingException(ioe.getMessage());
        }
    }

    public ASN1Object toASN1Object(){
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(m_extnID);
        seq.addComponent(new OCTET_STRING(m_extnValue));
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nextnID: ");
        sb.append(m_extnID.toString());
        sb.append("\textnValue length: ");
        // Only the length of the value is printed, not its bytes.
        sb.append(m_extnValue.length);
        return sb.toString();

    }

}
