/*
 * Stores registration info as one encoded string per ObjectID and converts it to and from a
 * SEQUENCE of AttributeTypeAndValue pairs with UTF8String values. addComponent appends entries to
 * an OID's string, and getComponents parses that string back into nested Hashtables. toASN1Object
 * and decode move the whole string unchanged, so decode restores exactly the text built here.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RegInfo implements ASN1Type {
	
	/**
	 * Maps each ObjectID to its encoded entries, each written as name?value and ended by %.
	 */
	private Hashtable regInfo;
	
	public RegInfo() {
		regInfo = new Hashtable();
	}

	public RegInfo(ASN1Object regInfo) throws CodingException {
		// The table must exist before decode, which only puts into it.
		this.regInfo = new Hashtable();
		decode(regInfo);
	}
	
	public void addComponent(ObjectID oid, String name, String value) {
		String oldValue = (String)regInfo.get(oid);
		if (oldValue == null) {
			oldValue = new String();
		}
		// Repeated calls for one OID append: adding a with x=1,y=2 then b with z gives
		// a?x=1,y=2%b?z%.
		oldValue = oldValue + name + "?" + value + "%";
		regInfo.put(oid, oldValue);
	}
	
	public Hashtable getComponents(ObjectID oid) {
		Hashtable components = new Hashtable();
		String wholeValue = (String)regInfo.get(oid);
		if (wholeValue == null) {
			return components;
		}
		// Splits on %, ?, comma and =, so a name or value that holds one of those characters is
		// cut at it.
		StringTokenizer one = new StringTokenizer(wholeValue, "%"); // name?key1=value1,key2=value2%
		while (one.hasMoreTokens()) { // name?key1=value1,key2=value2
			String oneToken = one.nextToken().trim();	
			StringTokenizer two = new StringTokenizer(oneToken, "?");
			if (two.hasMoreTokens()) {		
				String key = two.nextToken().trim();
				Object val = null;
				if (two.hasMoreTokens()) {
					val = two.nextToken().trim();
					StringTokenizer three = new StringTokenizer((String)val, ","); // key1=value1,key2=value2
					Hashtable subComponents = new Hashtable();
					while (three.hasMoreTokens()) { // key1=value1 	key2=value2
						String threeToken = three.nextToken().trim();
						StringTokenizer four = new StringTokenizer(threeToken, "="); 
						if (four.hasMoreTokens()) {
							String subKey = four.nextToken();
							String subVal = four.hasMoreTokens()? four.nextToken() : null;
							if (subKey != null && subVal != null) {
								subComponents.put(subKey, subVal);
							}
						}
					}
					// A value with no key=value pair stays a String. For a?x=1,y=2%b?z%, a maps to
					// a Hashtable with x=1 and y=2, and b maps to z. Pairs that lack = are
					// dropped.
					if (!subComponents.isEmpty()) {
						val = subComponents;
					}
				}
				if (key != null && val != null) {
					components.put(key, val);
				}
			}
		}
		return components;
	}	
	
	public ObjectID[] getOids() {
		// The order follows the Hashtable enumeration, which is not guaranteed to match insertion
		// order.
		ObjectID[] oids = new ObjectID[regInfo.size()];
		Enumeration e = regInfo.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			oids[i] = (ObjectID)e.nextElement();
			i++;
		}
		return oids;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		ObjectID[] oids = getOids();
		if (oids == null) {
			return seq;
		}
		for (int i=0; i<oids.length; i++) {
			UTF8String value = new UTF8String((String)regInfo.get(oids[i]));
            AttributeTypeAndValue atv = new AttributeTypeAndValue(oids[i], value);
			seq.addComponent(atv.toASN1Object());
		}
		return seq;
	}
	
	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object regInfo) throws CodingException {
		for (int i=0; i<regInfo.countComponents(); i++) {
			AttributeTypeAndValue atv = new AttributeTypeAndValue(regInfo.getComponentAt(i));
			UTF8String value = (UTF8String)atv.getValue();
			// A later attribute of the same type replaces an earlier one, and a value that is not
			// a UTF8String fails the cast.
			this.regInfo.put(atv.getType(), (String)value.getValue());
		}
	}
	
    /**
     * Convert the object to human-readable string.
     */
	public String toString() {
		ObjectID[] oids = getOids();
		if (oids == null) {
			return "Reg info contain nothing.";
		}

		StringBuffer sbRegInfo = new StringBuffer();				
		for (int i=0; i<oids.length; i++) {
			sbRegInfo.append("\ntype: ");
			sbRegInfo.append(oids[i].getName() + " " + oids[i].getID()); 
			sbRegInfo.append(" - value: " + regInfo.get(oids[i]));
		}
		return sbRegInfo.toString();
	}
}
