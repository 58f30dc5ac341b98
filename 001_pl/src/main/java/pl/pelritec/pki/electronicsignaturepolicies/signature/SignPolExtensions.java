/*
 * Holds an ordered list of extension entries, each an object identifier paired with raw value
 * bytes, and converts that list to and from an ASN.1 SEQUENCE. Decoding appends one SignPolExtn
 * per component, and encoding emits them in list order, so a decode followed by an encode keeps
 * the order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolExtensions extends ParentStructure{

    /**
     * Insertion order here is the encoding order. Both addSignPolExtn and decode append, so
     * decoding into an object that already has entries adds to them rather than replacing them.
     */
    private Vector<SignPolExtn> m_signPolExtensions = new Vector<SignPolExtn>();

    public SignPolExtensions(){
    }

    public SignPolExtensions(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    public void addSignPolExtn(ObjectID extnID, byte[] extnValue){
        m_signPolExtensions.add(new SignPolExtn(extnID,extnValue));
    }

    /**
     * Returns the field itself, so changes the caller makes show up in later encodings.
     */
    public Vector<SignPolExtn> getSignPolExtns(){
        return m_signPolExtensions;
    }

    public void decode(ASN1Object obj) throws CodingException{
        ASN1Object obj1;
        int num = obj.countComponents();
        // An empty input sequence yields no entries and leaves the list as it was.
        for (int i=0;i<num;i++){
            obj1 = (ASN1Object) obj.getComponentAt(i);
            m_signPolExtensions.add(new SignPolExtn(obj1));
        }
    }

    public ASN1Object toASN1Object(){
        SEQUENCE seq = new SEQUENCE();
        Iterator<SignPolExtn> itor = m_signPolExtensions.iterator();
        while (itor.hasNext()){
            seq.addComponent(itor.next().toASN1Object());
        }
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nSignPolExtensions: ");
        Iterator<SignPolExtn> itor = m_signPolExtensions.iterator();
        while (itor.hasNext()){
            sb.append("\tSignPolExtn: ");
            SignPolExtn signPolExtn = itor.next();
            sb.append(signPolExtn.toString());
        }
        return sb.toString();
    }

}
