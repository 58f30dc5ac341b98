/*
 * Keeps a list of object identifiers, used by SignerRules and VerifierRules, and maps it to and
 * from an ASN.1 SEQUENCE of identifiers. Entries come from addCMSAttr or from decode, both of
 * which append, and toASN1Object writes them in stored order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CMSAttrs extends ParentStructure{

    private Vector<ObjectID> m_objectsIds = new Vector<ObjectID>();

    public CMSAttrs(){
    }

    public void addCMSAttr(ObjectID objectId){
        m_objectsIds.add(objectId);
    }

    public CMSAttrs(ASN1Object object) throws CodingException{
        decode(object);
    }

    /**
     * Returns the vector itself, so callers can add or remove identifiers and later encodings will
     * include those changes.
     */
    public Vector<ObjectID> getObjectsIDs(){
        return m_objectsIds;
    }

    public void decode(ASN1Object obj) throws CodingException{
        int num = obj.countComponents();
        for (int i=0;i<num;i++){
            // Each component must be an ObjectID, or the cast throws a ClassCastException. An
            // empty sequence leaves the list empty.
            m_objectsIds.add((ObjectID) obj.getComponentAt(i));
        }
    }

    public ASN1Object toASN1Object(){
        SEQUENCE seq = new SEQUENCE();
        Iterator<ObjectID> itor = m_objectsIds.iterator();
        while (itor.hasNext()){
            seq.addComponent((ObjectID)itor.next());
        }
        return (ASN1Object) seq;
    }

    public String  toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\nCMSAttrs: ");
        Iterator<ObjectID> itor = m_objectsIds.iterator();
        while (itor.hasNext()){
            sb.append("\tobject identifier: ");
            ObjectID objectId = itor.next();
            sb.append(objectId.toString());
        }
        return sb.toString();
    }


}
