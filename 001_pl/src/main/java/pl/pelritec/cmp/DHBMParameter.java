/*
 * Pairs two algorithm identifiers, a one-way function and a MAC, and converts them to and from a
 * two-element ASN.1 SEQUENCE. The owf is always written first and the mac second, and decode reads
 * them back by position.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class DHBMParameter implements ASN1Type
{

	/** One-Way Function - AlgorithmIdentifier */
	private AlgorithmID owf;
	/** Mac - AlgorithmIdentifier */
	private AlgorithmID mac;


	public DHBMParameter()
	{
	}


	public DHBMParameter(AlgorithmID owf, AlgorithmID mac)
	{
		this.owf = owf;
		this.mac = mac;
	}


	public DHBMParameter(ASN1Object dHBMParameter) throws CodingException
	{
		decode(dHBMParameter);
	}


	public AlgorithmID getOwf()
	{
		return owf;
	}


	public AlgorithmID getMac()
	{
		return mac;
	}


	@Override
	public ASN1Object toASN1Object()
	{
		// Both fields must be set, or this throws NullPointerException, for example after the
		// no-argument constructor.
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(owf.toASN1Object());
		sequence.addComponent(mac.toASN1Object());
		return sequence;
	}


	@Override
	public void decode(ASN1Object dHBMParameter) throws CodingException
	{
		/** component#0 - owf (AlgorithmIdentifier) */
		owf = new AlgorithmID(dHBMParameter.getComponentAt(0));
		/** component#1 - mac (AlgorithmIdentifier) */
		mac = new AlgorithmID(dHBMParameter.getComponentAt(1));
	}


	@Override
	public String toString()
	{
		StringBuffer owf = new StringBuffer("\nowf: ");
		owf.append(getOwf().toString());
		StringBuffer mac = new StringBuffer("\nmac: ");
		mac.append(getMac().toString());
		String string = owf.toString() + mac.toString();
		return string;
	}
}
