package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import pl.pelritec.crmf.AttributeTypeAndValue;
import pl.pelritec.crmf.EEIdentityData;

/**
 * Rozszerzenie AttributeTypeAndValue o toString()
 */
public class InfoTypeAndValue extends AttributeTypeAndValue implements ASN1Type {
        private static final String id_it = "1.3.6.1.5.5.7.4";
        public static final ObjectID OrigPKIMessage = new ObjectID(id_it + ".15", "OrigPKIMessage");
        /**
         * This identifier lies outside the id-it arc used for OrigPKIMessage.
         */
        public static final ObjectID EEIdentityData = new ObjectID("1.2.616.1.113527.2.3.1", "EEIdentityData");
        
	public InfoTypeAndValue() {
            super();
	}

	public InfoTypeAndValue(ASN1Object infoTypeAndValue) throws CodingException {
            super(infoTypeAndValue);
	}

	public InfoTypeAndValue(ObjectID type, ASN1Object value) {
            super(type, value);
	}

	/**
	 * Returns the object identifier
	 * 
	 * @return the object identifier
	 */
	public ObjectID getType() {
		return super.getType();			
	}

	/**
	 * Returns the value this AttributeTypeAndValue holds
	 * 
	 * @return the value
	 */
	public ASN1Object getValue() {
		return super.getValue();
	}

	/**
	 * Returns this InfoTypeAndValue as an ASN.1 object
	 * 
	 * @return this InfoTypeAndValue as an ASN.1 object
	 */
	public ASN1Object toASN1Object() throws CodingException {
		return super.toASN1Object();
	}

	/**
	 * Decodes this InfoTypeAndValue from the given ASN1Object.
	 * 
	 * @param infoTypeAndValue holds all data of a AttributeTypeAndValue
	 */
	public void decode(ASN1Object infoTypeAndValue) throws CodingException {
            super.decode(infoTypeAndValue);
	}

        public String toString(){
            try{
                // Known info types are decoded only for display; any other type, or a value that
                // fails to decode, falls back to the superclass representation.
                if (this.getType().equals(InfoTypeAndValue.OrigPKIMessage)){
                    PKIMessage pKIMessage = new PKIMessage(this.getValue());
                    return "[InfoTypeAndValue:\n" +"infoType=" + this.getType() + ", infoValue=\n"+ pKIMessage +" ]";
                }else if (this.getType().equals(InfoTypeAndValue.EEIdentityData)){
                    EEIdentityData eEIdentityData = new EEIdentityData();
                    eEIdentityData.decode(this.getValue());
                    return "[InfoTypeAndValue:\n" +"infoType=" + this.getType() + ", infoValue=\n"+ eEIdentityData +" ]";
                }
            }catch (CodingException ce){
                // A decoding failure is printed and swallowed, so toString never throws because of
                // a malformed value.
                ce.printStackTrace();
            }
            return super.toString();            
        }
}
