/*
 * Models a three-element SEQUENCE of two BOOLEAN flags and an OCTET STRING hash, converting it to
 * and from IAIK ASN.1 objects. The constructors set the fields directly, decode checks the exact
 * component layout before assigning them, and toASN1Object emits them back in the same order;
 * CLIDEInfo uses it for its logHash element.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/** 
 * <pre>
 * CliDELogHash ::= SEQUENCE {
 *  logRotation BOOLEAN,
 *  logCourruption BOOLEAN,
 *  hash OCTET STRING}
 * </pre>
 */
public class CLIDELogHash implements ASN1Type
{
	private BOOLEAN logRotation;
	private BOOLEAN logCorruption;
	private OCTET_STRING hash;
	
	/**
	 * Convenience form that wraps plain Java values into their ASN.1 counterparts.
	 */
	public CLIDELogHash(boolean logRotation,
			boolean logCorruption,
			byte[] hash)
	{
		this(new BOOLEAN(logRotation), new BOOLEAN(logCorruption), new OCTET_STRING(hash));
	}
	
	public CLIDELogHash(BOOLEAN logRotation,
			BOOLEAN logCorruption,
			OCTET_STRING hash)
	{
		this.logRotation = logRotation;
		this.logCorruption = logCorruption;
		this.hash = hash;
	}
	
	public CLIDELogHash(ASN1Object ans1Object) throws CodingException {
		decode(ans1Object);
	}
	
	public void decode(ASN1Object ans1Object) throws CodingException {
		if(!(ans1Object instanceof SEQUENCE)) {
			throw new CodingException("Object is not CLIDELogHash");
		} else {
			SEQUENCE s = (SEQUENCE) ans1Object;
			// Exactly three components are accepted; any other count or element type raises
			// CodingException.
			if(3 != s.countComponents())
				throw new CodingException("Object is not CLIDELogHash");
			
			ASN1Object[] dane = new ASN1Object[3];
			
			ASN1Object ao = s.getComponentAt(0);
			if(!(ao instanceof BOOLEAN)) {
				throw new CodingException("Object is not CLIDELogHash");
			} else {
				dane[0] = ao;
			}
			ao = s.getComponentAt(1);
			if(!(ao instanceof BOOLEAN)) {
				throw new CodingException("Object is not CLIDELogHash");
			} else {
				dane[1] = ao;
			}
			ao = s.getComponentAt(2);
			if(!(ao instanceof OCTET_STRING)) {
				throw new CodingException("Object is not CLIDELogHash");
			} else {
				dane[2] = ao;
			}
			
			// Fields are assigned only after all three checks pass, so a failed decode leaves the
			// previous values untouched.
			this.logRotation = (BOOLEAN) dane[0];
			this.logCorruption = (BOOLEAN) dane[1];
			this.hash = (OCTET_STRING) dane[2];
			
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		// The order here must match the order decode expects: logRotation, logCorruption, hash.
		seq.addComponent(this.logRotation);
		seq.addComponent(this.logCorruption);
		seq.addComponent(this.hash);
				
		return seq;
	}
	
	public BOOLEAN getLogRotation() {
		return this.logRotation;
	}
	public BOOLEAN getLogCorruption() {
		return this.logCorruption;
	}
	public OCTET_STRING getHash() {
		return this.hash;
	}

}
