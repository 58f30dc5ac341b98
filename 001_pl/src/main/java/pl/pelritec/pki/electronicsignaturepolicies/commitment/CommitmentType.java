/*
 * Represents one commitment type: a required object identifier, plus an optional field of
 * application and optional semantics text, each stored as a DirectoryString. decode reads the
 * identifier from component 0 and picks the two text fields by explicit context tag 0 or 1.
 * toASN1Object writes them back under the same tags, leaving out any that are null. The five
 * accepted string types are checked one by one for each tag, so adding a type means extending both
 * branches.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentType extends ParentStructure {
    /**
     * Set by the constructor or by decode. toString dereferences it, so it must not be null when
     * the object is printed.
     */
    private ObjectID m_identifier;
    private DirectoryString m_fieldOfApplication = null;
    private DirectoryString m_semantics = null;

    public CommitmentType(ObjectID identifier) {
        m_identifier = identifier;
    }

    public CommitmentType(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getIdentifier() {
        return m_identifier;
    }

    public DirectoryString getFieldOfApplication() {
        return m_fieldOfApplication;
    }

    public DirectoryString getSemantics() {
        return m_semantics;
    }

    public void setFieldOfApplication(DirectoryString fieldOfApplication) {
        m_fieldOfApplication = fieldOfApplication;
    }

    public void setSemantics(DirectoryString semantics) {
        m_semantics = semantics;
    }


    @Override
    public void decode(ASN1Object seq) throws CodingException {
        int num = seq.countComponents();
        // The first component is cast straight to ObjectID. Any other type in that position fails
        // with ClassCastException.
        m_identifier = (ObjectID)seq.getComponentAt(0);
        for(int i=1; i<num; i++) {
            CON_SPEC cs = (CON_SPEC)seq.getComponentAt(i);
            // Tag 0 is the field of application and tag 1 is the semantics. Other tags are
            // ignored, and if a tag repeats, the last one wins.
            if(cs.getAsnType().getTag() == 0) {
                Object value = cs.getValue();
                // Only T61, Printable, UNI, UTF8 and BMP strings are accepted. A value of any
                // other type leaves the field unchanged, so in a freshly decoded object it stays
                // null and no error is raised.
                if(value instanceof T61String){
                    m_fieldOfApplication = new DirectoryString((T61String)value);
                } else if(value instanceof PrintableString){
                    m_fieldOfApplication = new DirectoryString((PrintableString)value);
                } else if(value instanceof UNIString){
                    m_fieldOfApplication = new DirectoryString((UNIString)value);
                } else if(value instanceof UTF8String){
                    m_fieldOfApplication = new DirectoryString((UTF8String)value);
                } else if(value instanceof BMPString){
                    m_fieldOfApplication = new DirectoryString((BMPString)value);
                }

            } else if(cs.getAsnType().getTag() == 1) {
                Object value = cs.getValue();
                if(value instanceof T61String){
                    m_semantics = new DirectoryString((T61String)value);
                } else if(value instanceof PrintableString){
                    m_semantics = new DirectoryString((PrintableString)value);
                } else if(value instanceof UNIString){
                    m_semantics = new DirectoryString((UNIString)value);
                } else if(value instanceof UTF8String){
                    m_semantics = new DirectoryString((UTF8String)value);
                } else if(value instanceof BMPString){
                    m_semantics = new DirectoryString((BMPString)value);
                }
            }
        }
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(m_identifier);
        if(m_fieldOfApplication != null) {
            // The wrapped string is unwrapped with getDirectoryString and tagged explicitly,
            // mirroring how decode reads cs.getValue() for the same tag.
            seq.addComponent(new CON_SPEC(0, (ASN1Object)m_fieldOfApplication.getDirectoryString(), false));
        }
        if(m_semantics != null) {
            seq.addComponent(new CON_SPEC(1, (ASN1Object)m_semantics.getDirectoryString(), false));            
        }
        return seq;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nidentifier: ");
        sb.append(m_identifier.toString());
        sb.append("\tfieldOfApplication: ");
        if(m_fieldOfApplication != null) sb.append(m_fieldOfApplication.toString());
        else sb.append("null");
        sb.append("\tsemantics: ");
        if(m_semantics != null) sb.append(m_semantics.toString());
        else sb.append("null");
        return sb.toString();
    }
}
