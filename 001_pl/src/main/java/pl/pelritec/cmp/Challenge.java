/*
 * Holds an optional one-way-function algorithm, a witness and a challenge value, and converts them
 * to and from an ASN.1 SEQUENCE. The optional algorithm goes first when set, followed by the two
 * octet strings. On decoding it is recognised by its type, because it is the only SEQUENCE
 * element.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class Challenge implements ASN1Type
{

	/**
	 * Presence of owf can be detected during decoding process
	 */
	private AlgorithmID owf;
	private OCTET_STRING witness;
	private OCTET_STRING challenge;


	public Challenge()
	{
	}


	public Challenge(OCTET_STRING witness, OCTET_STRING challenge)
	{
		this.witness = witness;
		this.challenge = challenge;
	}


	public Challenge(ASN1Object challenge) throws CodingException
	{
		decode(challenge);
	}


	public void setOwf(AlgorithmID owf)
	{
		this.owf = owf;
	}


	public AlgorithmID getOwf()
	{
		return owf;
	}


	public OCTET_STRING getWitness()
	{
		return witness;
	}


	public OCTET_STRING getChallenge()
	{
		return challenge;
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE sequence = new SEQUENCE();
		if (owf != null)
		{
			sequence.addComponent(owf.toASN1Object());
		}
		sequence.addComponent(witness);
		sequence.addComponent(challenge);
		return sequence;
	}


	@Override
	public void decode(ASN1Object challenge) throws CodingException
	{
		int index = 0;
		// First component could be owf OPTIONAL (AlgorithmIdentifier)
		if (challenge.getComponentAt(index) instanceof SEQUENCE)
		{
			owf = new AlgorithmID(challenge.getComponentAt(index));
			index++;
		}
		witness = (OCTET_STRING) challenge.getComponentAt(index);
		// The parameter shadows the field, hence this.challenge; no count check is made, so a
		// short or mistyped sequence fails with the library's or a cast exception.
		this.challenge = (OCTET_STRING) challenge.getComponentAt(index + 1);
	}


	@Override
	public String toString()
	{
		// These locals shadow the fields, so the null test must use this.owf; witness and
		// challenge must be non-null.
		StringBuffer owf = new StringBuffer("\nowf: ");
		if (this.owf != null)
		{
			owf.append(getOwf().toString());
		}
		StringBuffer witness = new StringBuffer("\nwitness: ");
		witness.append(getWitness().toString());
		StringBuffer challenge = new StringBuffer("\nchallenge: ");
		challenge.append(getChallenge().toString());
		String string = owf.toString() + witness.toString() + challenge.toString();
		return string;
	}
}
