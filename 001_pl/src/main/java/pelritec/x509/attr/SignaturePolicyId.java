/*
 * Represents a signature policy identifier as a SEQUENCE of the policy OID, a hash SEQUENCE of
 * algorithm and octet-string value, and an optional SEQUENCE of qualifiers. The qualifiers are
 * kept in encoded form. The two setSigPolicyQualifiers overloads append encoded
 * SigPolicyQualifierInfo entries, and getSigQualifiers decodes them again but returns only the
 * URIs. decode fills all four fields from an encoded value, and toASN1Object writes them back,
 * leaving the qualifiers out when none were set.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.util.ArrayList;

public class SignaturePolicyId implements ASN1Type
{
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.15", "sigPolicyId");

	private ObjectID sigPolicyId;
	private AlgorithmID hashAlgorithm;
	private OCTET_STRING hashValue;
	private SEQUENCE sigPolicyQualifiers;

	public SignaturePolicyId()
	{}


	/**
	 * The qualifiers stay unset here; the setters add them afterwards.
	 */
	public SignaturePolicyId(ObjectID sigPolicyId, AlgorithmID hashAlgorithm, OCTET_STRING hashValue)
	{
		this.sigPolicyId = sigPolicyId;
		this.hashAlgorithm = hashAlgorithm;
		this.hashValue = hashValue;
	}


	public SignaturePolicyId(ASN1Object signaturePolicyId) throws CodingException
	{
		decode(signaturePolicyId);
	}


	/**
	 * Dodaje noticy
	 * @param SPUserNoticeExplicitText
	 * @throws CodingException
	 */
	public void setSigPolicyQualifiers(ASN1String[] SPUserNoticeExplicitText) throws CodingException
	{
		// Both setters create the sequence lazily and then append, so calls add up. For example,
		// two texts followed by one URI give three entries, with notices and URIs mixed in one
		// sequence.
		if (this.sigPolicyQualifiers == null)
		{
			this.sigPolicyQualifiers = new SEQUENCE();
		}

		for (int i = 0; i < SPUserNoticeExplicitText.length; i ++)
		{
			// Each string goes through the SigPolicyQualifierInfo type check. A string that is not
			// a VisibleString, BMPString or UTF8String throws IllegalArgumentException, and
			// entries earlier in the same array stay added.
			this.sigPolicyQualifiers.addComponent(new SigPolicyQualifierInfo(SPUserNoticeExplicitText[i]).toASN1Object());
		}
	}


	public void setSigPolicyQualifiers(IA5String[] spuri) throws CodingException
	{
		if (this.sigPolicyQualifiers == null)
		{
			this.sigPolicyQualifiers = new SEQUENCE();
		}

		for (int i = 0; i < spuri.length; i ++)
		{
			// The two-argument constructor with the uri identifier gives the same qualifier as the
			// one-argument IA5String constructor.
			this.sigPolicyQualifiers.addComponent(new SigPolicyQualifierInfo(SigPolicyQualifierInfo.uri, spuri[i]).toASN1Object());
		}
	}


	public SEQUENCE getSigPolicyQualifiers()
	{
		return sigPolicyQualifiers;
	}


	/**
	 * Wartość skrótu polityki podpisu
	 * @return bajty skrótu
	 * @throws IOException
	 */
	public byte[] getHashValue() throws IOException
	{
		return hashValue.getWholeValue();
	}


	public AlgorithmID getHashAlgorithm()
	{
		return hashAlgorithm;
	}


	public ObjectID getSigPolicyID()
	{
		return sigPolicyId;
	}


	public ArrayList<IA5String> getSigQualifiers() throws CodingException
	{
		// The entries are decoded again on every call. Notice entries have a null URI and are
		// dropped, so the list can be empty even when qualifiers exist. A notice that holds a
		// notice reference makes this method throw a CodingException.
		SEQUENCE sigQualifierInfo = this.getSigPolicyQualifiers();
		ArrayList<IA5String> spuris = new ArrayList<IA5String>();

		if (sigQualifierInfo != null)
		{
			for (int i = 0; i < sigQualifierInfo.countComponents(); i++)
			{
			  SigPolicyQualifierInfo spqi = new SigPolicyQualifierInfo(sigQualifierInfo.getComponentAt(i));
			  if ((spqi.getSPuri() != null))
			  {
				  spuris.add(spqi.getSPuri());
			  }
			}
		}
		return spuris;
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE secuence = new SEQUENCE();

		secuence.addComponent(this.sigPolicyId); // sigPolicyId

		SEQUENCE sigPolicyHash = new SEQUENCE();

		// The hash algorithm and hash value must be set before encoding; a null algorithm throws a
		// NullPointerException here.
		sigPolicyHash.addComponent(this.hashAlgorithm.toASN1Object());
		sigPolicyHash.addComponent(this.hashValue);

		secuence.addComponent(sigPolicyHash);

		// An empty qualifier sequence, as left by a setter called with an empty array, is still
		// written.
		if(this.sigPolicyQualifiers != null)
		{
			secuence.addComponent(this.sigPolicyQualifiers);
		}

		return secuence;
	}


	@Override
	public void decode(ASN1Object signaturePolicyId) throws CodingException
	{
		SEQUENCE secuence = (SEQUENCE)signaturePolicyId;
		// The component count decides whether the optional third element is read; elements after
		// the third are ignored.
		int  secuenceLength = secuence.countComponents();
		
		this.sigPolicyId = (ObjectID)secuence.getComponentAt(0);
		SEQUENCE sigPolicyHash = (SEQUENCE)secuence.getComponentAt(1);
		hashAlgorithm = new AlgorithmID(sigPolicyHash.getComponentAt(0));
		hashValue = (OCTET_STRING)sigPolicyHash.getComponentAt(1);
		
		if (secuenceLength > 2)
		{
			// The qualifiers are stored without checking their entries, which are parsed only in
			// getSigQualifiers.
			this.sigPolicyQualifiers = (SEQUENCE)secuence.getComponentAt(2);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("\nsigPolicyId: " + sigPolicyId);
		sb.append("\nhashAlgorithm: " + hashAlgorithm);
		sb.append("\nhashValue: " + hashValue.toString(true));
		
		if (sigPolicyQualifiers != null)
		{
			// Prints each stored entry as a raw ASN.1 object, not through
			// SigPolicyQualifierInfo.toString.
			for (int i = 0; i < sigPolicyQualifiers.countComponents(); i++)
			{
				sb.append("sigPolicyQulifier "+ i+": "+ sigPolicyQualifiers.getComponentAt(i).toString());
			}
		}
				
		return sb.toString();
	}

}
