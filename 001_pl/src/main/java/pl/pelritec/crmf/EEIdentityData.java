package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.pelritec.pki.util.Dates;
import pl.pelritec.pki.util.OIDs;

//TODO zainteresowac sie czy mozliwe jest ze sa potrzebne atrybuty z grupy personalData
/**
 * Klasa reprezentująca strukturę:
 * <blockquote><pre>
 * EEIdentityData ::= SEQUENCE {
 * personalData         	    SEQUENCE SIZE (1..MAX) OF AttributeTypeAndValue,
 * nationalIdentifiers	        SEQUENCE SIZE (1..MAX) OF SEQUENCE {
 *             				region		    UTF8String,
 *             				value   		UTF8String
 * 				            		}
 *            }
 * </pre></blockquote>
 *
 *
 */
public class EEIdentityData implements ASN1Type{
    
    /**
     * Mapowanie: OID -> ASN1Object
     */
    private Map personalData = new HashMap();
    /**
     * Mapowanie: region -> identyfikator
     */
    private Map nationalIdentifiers = new HashMap();
    
    /**
     * Klucz dla zasobóW personalData
     */
    public static final ObjectID NAME = new ObjectID(OIDs.getOID("givenName"),"givenName");
    /**
     * Only these four OIDs are accepted by addPersonalData; values under other OIDs can only come
     * in through decode.
     */
    public static final ObjectID SURNAME = new ObjectID(OIDs.getOID("surname"),"surname");
    public static final ObjectID DATE_OF_BIRTH = new ObjectID(OIDs.getOID("dateOfBirth"),"dateOfBirth");
    public static final ObjectID PLACE_OF_BIRTH = new ObjectID(OIDs.getOID("placeOfBirth"),"placeOfBirth");
    
    public EEIdentityData(){    
    }
    
    public EEIdentityData(ASN1Object aSN1Object) throws CodingException{
        decode(aSN1Object);
    }
    
    /**
     * Tworzy strukture EEIdentityData na podstawie podanych parametrów
     *
     * @param aPersonalData map mapująca OID na ASN1Object:
     * Klucze (OID) - {NAME,SURNAME,DATE_OF_BIRTH,PLACE_OF_BIRTH}
     * DATE_OF_BIRTH - GeneralizedTime
     * NAME,SURNAME,PLACE_OF_BIRTH - UTF8String
     *
     * @param aNationalIdentifiers map mapusjący region - identyfikator
     */
    public EEIdentityData(Map aPersonalData,Map aNationalIdentifiers){
        // Runs first so that null or empty maps are rejected before anything is stored, matching
        // SIZE (1..MAX) in both fields. Keys must be ObjectID and String and the personal values
        // ASN1Object, or the casts below throw ClassCastException.
        checkMaps(aPersonalData,aNationalIdentifiers);
        Iterator iter = aPersonalData.keySet().iterator();
        while(iter.hasNext()){
            ObjectID objectID = (ObjectID)iter.next();
            // The cast to ASN1Object selects the checking overload, so every entry goes through
            // the OID and type checks.
            addPersonalData(objectID,(ASN1Object)aPersonalData.get(objectID));
        }
        iter = aNationalIdentifiers.keySet().iterator();
        while(iter.hasNext()){
            String id = (String) iter.next();
            addNI(id,(String)aNationalIdentifiers.get(id));
        }
    }
    
    /**
     * Dodaje do personalData
     *
     * @param objectID OID obiektu - {NAME,SURNAME,DATE_OF_BIRTH,PLACE_OF_BIRTH}
     * @param value
     * DATE_OF_BIRTH - GeneralizedTime
     * NAME,SURNAME,PLACE_OF_BIRTH - UTF8String
     */
    public void addPersonalData(ObjectID objectID,ASN1Object value){   
        // Checks the OID first, then that the value type matches it: GeneralizedTime for
        // DATE_OF_BIRTH, UTF8String for the other three.
        if(!objectID.equals(NAME) &&
        !objectID.equals(SURNAME) &&
        !objectID.equals(DATE_OF_BIRTH) &&
        !objectID.equals(PLACE_OF_BIRTH))
            throw new IllegalArgumentException("Wrong value of objectID="+objectID);
        if(objectID.equals(DATE_OF_BIRTH) && !(value instanceof GeneralizedTime))
            throw new IllegalArgumentException("Wrong type of value");
        
        if( (objectID.equals(NAME) ||
        objectID.equals(SURNAME) ||
        objectID.equals(PLACE_OF_BIRTH)) && !(value instanceof UTF8String))
            throw new IllegalArgumentException("Wrong type of value");
        
        personalData.put(objectID, value);
    }
    
    /**
     * Dodaje do personalData
     *
     * @param objectID ObjectID obiektu
     * @param value
     * DATE_OF_BIRTH - java.util.Date,
     * NAME,SURNAME,PLACE_OF_BIRTH - String
     */
    public void addPersonalData(ObjectID objectID,Object value){
        ASN1Object encodedValue = null;
        if(objectID.equals(DATE_OF_BIRTH) && value instanceof Date)
            encodedValue = Dates.getGeneralizedTime(((Date)value).getTime());
        if((objectID.equals(NAME) ||
        objectID.equals(SURNAME) ||
        objectID.equals(PLACE_OF_BIRTH)) && value instanceof String)
            encodedValue = new UTF8String((String)value);
        if(encodedValue == null)
            throw new IllegalArgumentException("Wrong parameters");
        
        personalData.put(objectID, encodedValue);
    }
    
    /**
     * @param id - region (np. PESEL)
     * @param value - identyfikator dla regionu
     */
    public void addNI(String id,String value){
        // A region already present is overwritten; no check is made on id or value.
        nationalIdentifiers.put(id,value);
    }
    
    /**
     * Zwraca strukturę EEIdentityData:
     * <blockquote><pre>
     * EEIdentityData ::= SEQUENCE {
     * personalData         	    SEQUENCE SIZE (1..MAX) OF AttributeTypeAndValue,
     * nationalIdentifiers	        SEQUENCE SIZE (1..MAX) OF SEQUENCE {
     *             				region		    UTF8String,
     *             				value   		UTF8String
     * 				            		}
     *            }
     * </pre></blockquote>
     */
    public ASN1Object toASN1Object() throws CodingException{
        // The same non-empty check as in the constructor, since addPersonalData and addNI alone
        // can leave a map empty, which SIZE (1..MAX) does not allow.
        checkMaps(personalData,nationalIdentifiers);
        
        SEQUENCE eEIdentityData = new SEQUENCE();
        SEQUENCE pesonalDataSeq = new SEQUENCE();
        
        // Entry order follows HashMap iteration and is not defined, so two encodings of equal data
        // may differ in order.
        Iterator iter = personalData.keySet().iterator();
        while(iter.hasNext()){
            ObjectID objectID = (ObjectID) iter.next();
            ASN1Object value = (ASN1Object) personalData.get(objectID);
            AttributeTypeAndValue atav = new AttributeTypeAndValue(objectID,value);
            pesonalDataSeq.addComponent(atav.toASN1Object());
        }
        SEQUENCE nationalIdentifierSeq = new SEQUENCE();
        iter = nationalIdentifiers.keySet().iterator();
        while(iter.hasNext()){
            String id = (String) iter.next();
            String value = (String) nationalIdentifiers.get(id);
            SEQUENCE niSeq = new SEQUENCE();
            niSeq.addComponent(new UTF8String(id));
            niSeq.addComponent(new UTF8String(value));
            nationalIdentifierSeq.addComponent(niSeq);
        }
        eEIdentityData.addComponent(pesonalDataSeq);
        eEIdentityData.addComponent(nationalIdentifierSeq);
        
        return eEIdentityData;
    }
    
    /**
     * Dekoduje strukturę EEIdentityData zakodowaną w ASN1Object:
     * <blockquote><pre>
     * EEIdentityData ::= SEQUENCE {
     * personalData         	    SEQUENCE SIZE (1..MAX) OF AttributeTypeAndValue,
     * nationalIdentifiers	        SEQUENCE SIZE (1..MAX) OF SEQUENCE {
     *             				region		    UTF8String,
     *             				value   		UTF8String
     * 				            		}
     *            }
     * </pre></blockquote>
     */
    public void decode(ASN1Object encoded) throws CodingException {
        // Previous content is discarded before parsing starts, also when decoding later throws.
        personalData = new HashMap();
        nationalIdentifiers = new HashMap();
        
        int count = encoded.countComponents();
        if(count != 2)
            throw new IllegalArgumentException("ASN1Object should contain 2 components");
        ASN1Object seq = encoded.getComponentAt(0);
        if(!seq.isA(ASN.SEQUENCE))
            throw new CodingException("personalData should be SEQUENCE!");
        count = seq.countComponents();
        if(count==0)
            throw new IllegalArgumentException("personal Data is empty");
        // Entries are stored as decoded, without the OID and type checks of addPersonalData; a
        // repeated type keeps the last value.
        for(int i = 0;i<count;i++){
            AttributeTypeAndValue atav = new AttributeTypeAndValue(seq.getComponentAt(i));
            personalData.put(atav.getType(),atav.getValue());
        }
        seq = encoded.getComponentAt(1);
        if(!seq.isA(ASN.SEQUENCE))
            throw new CodingException("nationalIdentifiers should be SEQUENCE!");
        count = seq.countComponents();
        if(count==0)
            throw new IllegalArgumentException("nationalIdentifiers is empty");
        for(int i = 0;i<count;i++){
            ASN1Object ob = seq.getComponentAt(i);
            if(ob.countComponents()!=2)
                throw new IllegalArgumentException("nationalIdentifiers should contain two fields");
            // Both fields must be UTF8String, otherwise the cast throws ClassCastException; a
            // repeated region keeps the last value.
            UTF8String id = (UTF8String)ob.getComponentAt(0);
            UTF8String value = (UTF8String)ob.getComponentAt(1);
            nationalIdentifiers.put((String)id.getValue(),(String)value.getValue());
        }
    }
    
    public Object getPersonalDataDer(ObjectID objectID){
        return personalData.get(objectID);
    }
    
    /**
     * Zwraca niezakodowane ASN.1 P-ca danych podmiotu
     *
     * @param objectID obiektID jednego z atrybutów P-crów danych podmiotu (np. NAME, SURNAME)
     * @return Object zawierający wartość atrybutu P-ca: String lub java.util.Date
     */
    public Object getPersonalData(ObjectID objectID){
        // Returns a String for UTF8String and a Date for GeneralizedTime; null for a missing OID
        // or any other stored type.
        Object stored = personalData.get(objectID);
        if(stored==null) return null;
        if(stored instanceof UTF8String)
            return ((UTF8String)stored).getValue();
        if(stored instanceof GeneralizedTime){
            try{
                return Dates.getDate((GeneralizedTime)stored);
            }catch (Exception e) {
                // A date that cannot be converted surfaces as an unchecked exception, so callers
                // need not declare it.
                throw new RuntimeException(e.toString());
            }
        }
        return null;
    }
    public Set getPersonalDataOIDs(){
        // The returned key set is backed by the internal map, so removals through it change what
        // gets encoded.
        return personalData.keySet();
    }
    
    public Map getNationalIdentifiers(){
        // Returns the internal map itself; changes to it affect later encoding.
        return nationalIdentifiers;
    }
    
    
    /**
     * Zwraca postać tekstową
     */
    public String toString(){
        
        
        return "["+personalData+", "+nationalIdentifiers+"]";
        
    }
    
    private void checkMaps(Map aPersonalData,Map aNationalIdentifiers){
        if(aPersonalData==null || aNationalIdentifiers==null)
            throw new NullPointerException();
        if(aPersonalData.isEmpty() || aNationalIdentifiers.isEmpty())
            throw new IllegalArgumentException("map is empty");
    }
}
