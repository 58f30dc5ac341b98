/*
 * Holds a number and a sender name and converts them to and from a two-element SEQUENCE, number
 * first and sender second. The full constructor or decode must set both fields before toASN1Object
 * or toString is used.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

/**
 * ASN.1 Definition:
 * Rand ::= SEQUENCE {
 *   INTEGER integer,
 *   sender  GeneralName
 * }
 */
public class Rand implements ASN1Type {
	private INTEGER number;
	private GeneralName sender;


	public Rand()  {
	}


	public Rand(INTEGER iNT, GeneralName sender) {
	   this.number = iNT;
	   this.sender = sender;
	}


	public Rand(ASN1Object rand) throws CodingException {
	  decode(rand);
	}


	public INTEGER getINT() {
		return number;
	}


	public GeneralName getSender() {
		return sender;
	}


	/**
	 * encode asn1 data - rand object.
	 */
	public ASN1Object toASN1Object() throws CodingException {
	   SEQUENCE sequence = new SEQUENCE();
	   // The number goes in as it is, while the sender is converted; both must be non-null.
	   sequence.addComponent(number);
	   sequence.addComponent(sender.toASN1Object());
	   return sequence;

	}


	/**
    * decode asn1 data - rand object.
	 */
	public void decode(ASN1Object rand) throws CodingException {
	    // Reading is by position; a non-INTEGER at index 0 causes ClassCastException.
	    number = (INTEGER)rand.getComponentAt(0);
	    sender = new GeneralName(rand.getComponentAt(1));
	}


	public String toString() {
	   StringBuffer sbNumber = new StringBuffer("\niNT: ");
	   // The number is printed under the label "iNT".
	   sbNumber.append(getINT().getValue().toString());

	   StringBuffer sbSender = new StringBuffer("\nsender: ");
	   sbSender.append(getSender().toString());

	   String string = sbNumber.toString()+sbSender.toString();

	   return string;
	}


}
