/*
 * Models a signature policy qualifier as a SEQUENCE of an object identifier followed by either an
 * IA5String URI or, for the unotice identifier, an inner SEQUENCE whose first element is an
 * explicit-text string. The identifier decides which field toASN1Object, decode and toString use.
 * The public constructors that take a value set the identifier together with the matching value.
 * Encoding rejects any other identifier, while decoding leaves the value fields untouched for it.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.VisibleString;

/**
 * Obiekt semantyczny dla sigPolicyQualifier
 *
 */
public class SigPolicyQualifierInfo implements ASN1Type
{
	public static final ObjectID uri = new ObjectID("1.2.840.113549.1.9.16.5.1", "uri");
	public static final ObjectID unotice = new ObjectID("1.2.840.113549.1.9.16.5.2", "unotice");
	private ObjectID sigPolicyQualifierId;
	private IA5String SPuri;
	private Object SPUserNoticeNoticeRef;
	private ASN1String SPUserNoticeExplicitText;


	public SigPolicyQualifierInfo()
	{}


	@Deprecated
	public SigPolicyQualifierInfo(ObjectID sigPolicyQualifierId, IA5String spuri)
	{
		this.sigPolicyQualifierId = sigPolicyQualifierId;
		SPuri = spuri;
	}

	
	/**
	 * Sets the identifier to uri, so the instance encodes as a URI qualifier.
	 */
	public SigPolicyQualifierInfo(IA5String spuri)
	{
		this.sigPolicyQualifierId = uri;
		SPuri = spuri;
	}
	
	/**
	 * Konstruktor
	 * @param spUserNoticeExplicitText
	 */
	public SigPolicyQualifierInfo(ASN1String spUserNoticeExplicitText)
	{
		// Only these three string types are accepted; any other ASN1String, and also null, ends in
		// IllegalArgumentException.
		if (spUserNoticeExplicitText instanceof VisibleString
				|| spUserNoticeExplicitText instanceof BMPString
				|| spUserNoticeExplicitText instanceof UTF8String)
		{
			this.sigPolicyQualifierId = unotice;
			this.SPUserNoticeExplicitText = spUserNoticeExplicitText;			
		}
		else
		{
		  throw new IllegalArgumentException("spUserNoticeExplicitText must be VisibleString or BMPString or UTF8String");
		}
		
	}

	
	public SigPolicyQualifierInfo(ASN1Object sigPolicyQualifierInfo) throws CodingException
	{
		decode(sigPolicyQualifierInfo);
	}


	public ObjectID getSigPolicyQualifierId()
	{
		return sigPolicyQualifierId;
	}


	public IA5String getSPuri()
	{
		return SPuri;
	}


	/**
	 *
	 * @return Tekst prezentowany użytkownikowi
	 */
	public ASN1String getSPUserNoticeExplicitText()
	{
		return SPUserNoticeExplicitText;
	}


	/**
	 * Changes only the text; the identifier stays as it was, so the text is encoded only when the
	 * identifier is unotice.
	 */
	public void setSPUserNoticeExplicitText(ASN1String SPUserNoticeExplicitText)
	{
		this.SPUserNoticeExplicitText = SPUserNoticeExplicitText;
	}


	public ASN1Object toASN1Object() throws CodingException
	{
		// The identifier must already be set, which the no-argument constructor does not do,
		// because equals is called on it below.
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.sigPolicyQualifierId);
		if (this.sigPolicyQualifierId.equals(uri))
		{
			seq.addComponent(this.SPuri);
		}
		else if (this.sigPolicyQualifierId.equals(unotice))
		{
			// The explicit text is the only element written into the inner sequence; no notice
			// reference is written.
			SEQUENCE noticeSeq = new SEQUENCE();
			noticeSeq.addComponent(SPUserNoticeExplicitText);
			seq.addComponent(noticeSeq);			
		}
		else
		{
			throw new CodingException("Niezdefiniowany sigPolicyQualifierId!");
		}

		return seq;
	}


	public void decode(ASN1Object secuence) throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)secuence;

		// The first component must be an ObjectID; anything else fails with a ClassCastException
		// rather than a CodingException.
		this.sigPolicyQualifierId = (ObjectID)seq.getComponentAt(0);
		if (this.sigPolicyQualifierId.equals(uri))
		{
			this.SPuri = (IA5String)seq.getComponentAt(1);
		}
		else if (this.sigPolicyQualifierId.equals(unotice))
		{
			SEQUENCE unoticeSeq = (SEQUENCE)seq.getComponentAt(1);
			ASN1Object nrOrExplicitText = unoticeSeq.getComponentAt(0); 
			// A notice whose first element is not a string, such as a notice reference, is refused
			// with a CodingException.
			if (nrOrExplicitText instanceof ASN1String)
			{
			  SPUserNoticeExplicitText = (ASN1String) nrOrExplicitText;
			}
			else
			{
			  throw new CodingException("Not supported SigPolicyQualifierInfo structure.");
			}
		}
	

	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("\nsigPolicyQualifierId: " + sigPolicyQualifierId);
		
		// As in toASN1Object, the identifier must be non-null here.
		if (this.sigPolicyQualifierId.equals(uri))
		{
	       sb.append("" + SPuri.toString());
		}
		else if (this.sigPolicyQualifierId.equals(unotice))
		{
			sb.append("" + SPUserNoticeExplicitText);
		}

		return sb.toString();
	}

}
