/*
 * Wraps a single INTEGER keySource in a one-element SEQUENCE and converts it to and from IAIK
 * ASN.1 objects; CLIDEInfo decodes its privKeyInfo element through it.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/** 
 * <pre>
 *  CliDEPrivKeyInfo ::= SEQUENCE {
 *   keySource INTEGER}
 * </pre>
 */
public class CLIDEPrivKeyInfo implements ASN1Type
{
	private INTEGER keySource;
	
	/**
	 * The BigInteger and int forms only wrap the value in an INTEGER before delegating.
	 */
	public CLIDEPrivKeyInfo(BigInteger keySource)
	{
		this(new INTEGER(keySource));
	}
	
	public CLIDEPrivKeyInfo(int keySource)
	{
		this(new INTEGER(keySource));
	}
	
	public CLIDEPrivKeyInfo(INTEGER keySource)
	{
		this.keySource = keySource;
	}
	
	public CLIDEPrivKeyInfo(ASN1Object ans1Object) throws CodingException {
		decode(ans1Object);
	}
	
	public void decode(ASN1Object ans1Object) throws CodingException {
		if(!(ans1Object instanceof SEQUENCE)) {
			throw new CodingException("Object is not CLIDEPrivKeyInfo");
		} else {
			SEQUENCE s = (SEQUENCE) ans1Object;
			// Decoding accepts only a SEQUENCE with exactly one INTEGER component; anything else
			// raises CodingException and keySource keeps its previous value.
			if(1 != s.countComponents())
				throw new CodingException("Object is not CLIDEPrivKeyInfo");
			
			ASN1Object ao = s.getComponentAt(0);
			if(!(ao instanceof INTEGER)) {
				throw new CodingException("Object is not CLIDEPrivKeyInfo");
			} else {
				this.keySource = (INTEGER) ao;
			}
		
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.keySource);
		return seq;
	}
	
	public INTEGER getKeySource() {
		return this.keySource;
	}
}
