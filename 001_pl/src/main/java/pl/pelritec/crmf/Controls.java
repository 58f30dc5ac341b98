/*
 * Keeps a set of controls in a Hashtable, each an ASN1Object value keyed by its ObjectID, and
 * converts them to and from a SEQUENCE of AttributeTypeAndValue entries. decode fills the table
 * from such a sequence, setControl and getControl work on it directly, and toASN1Object walks the
 * keys from getOids to rebuild the sequence.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Controls implements ASN1Type{
    /**
     * Holds one value per OID, so setting or decoding an OID that is already present replaces its
     * value.
     */
    private Hashtable controls = new Hashtable();
    
    public Controls(){}
    
    public Controls(ASN1Object controls)throws CodingException{
        decode(controls);
    }
    
    public ASN1Object toASN1Object()throws CodingException{
        ASN1Object seq = new SEQUENCE();
        ObjectID[] oids = getOids();
        // Components follow the Hashtable's key order, which need not match the order in which
        // controls were set or decoded.
        for(int i = 0;i<oids.length;i++){
            ASN1Object value = (ASN1Object)controls.get(oids[i]);
            AttributeTypeAndValue control = new AttributeTypeAndValue(oids[i],value);
            seq.addComponent(control.toASN1Object());
        } 
        return seq;
    }
    
    public void decode (ASN1Object controlsSeq)throws CodingException{
        // Entries are added to those already held, because the table is not cleared first.
        for(int i = 0;i<controlsSeq.countComponents();i++){
            AttributeTypeAndValue control = new AttributeTypeAndValue(controlsSeq.getComponentAt(i));
            controls.put(control.getType(),control.getValue());
        }
    }
    
    public void setControl(ObjectID oid,ASN1Object value){
        controls.put(oid,value);
    }
    public ASN1Object getControl(ObjectID oid){
        return (ASN1Object)controls.get(oid);
    }
    public ObjectID[] getOids(){
        Enumeration enumeration = controls.keys();
        Vector keys = new Vector();
        while(enumeration.hasMoreElements()){
            keys.add((ObjectID)enumeration.nextElement());
        }
        // An empty table yields null, not a zero-length array.
        if(keys.size()==0)
            return null;
        ObjectID[] oids = new ObjectID[keys.size()];
        for(int i = 0;i<keys.size();i++){
            oids[i]=(ObjectID)keys.get(i);
        }
        return oids;
    }
    public boolean hasControls(){
        Enumeration enumeration = controls.keys();
        return enumeration.hasMoreElements();
    }
    
    public String toString(){
        StringBuffer sb = new StringBuffer("");
        // Any failure is swallowed, so the result is whatever text was appended before it,
        // possibly an empty string.
        try{
            ASN1Object aSN1Object = toASN1Object();
            for(int i = 0;i<aSN1Object.countComponents();i++)
                sb.append(new AttributeTypeAndValue(aSN1Object.getComponentAt(i)).toString());
        }catch(Exception ex){
            //Do nothing
        }
        return sb.toString();
    }
}
