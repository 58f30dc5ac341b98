/*
 * Wraps an issued certificate (or its encrypted form) with an optional encrypted private key and
 * optional publication info, and converts them to and from an ASN.1 SEQUENCE. The required first
 * element is always at position 0, and the optional ones are written as context-specific CON_SPEC
 * elements with tags 0 and 1. decode walks the remaining components with one cursor, so an absent
 * private key lets publication info sit directly at position 1.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.crmf.EncryptedValue;
import pl.pelritec.crmf.PKIPublicationInfo;

/**
 * CMP v2 - CertifiedKeyPair ::= SEQUENCE {
 * 				certOrEncCert	CertOrEncCert,
 * 				privateKey	[0] EncryptedValue OPTIONAL,
 * 				-- see [CRMF] for comment on encoding
 * 				publicationInfo [1] PKIPublicationInfo OPTIONAL }
 * 
 */
public class CertifiedKeyPair implements ASN1Type
{

	private CertOrEncCert certOrEncCert;
	private EncryptedValue privateKey;
	private PKIPublicationInfo publicationInfo;


	public CertifiedKeyPair()
	{
	}


	public CertifiedKeyPair(CertOrEncCert certOrEncCert)
	{
		this.certOrEncCert = certOrEncCert;
	}


	public CertifiedKeyPair(ASN1Object certifiedKeyPair) throws CodingException
	{
		decode(certifiedKeyPair);
	}


	public CertOrEncCert getCertOrEncCert()
	{
		return certOrEncCert;
	}


	public void setPrivateKey(EncryptedValue privateKey)
	{
		this.privateKey = privateKey;
	}


	public EncryptedValue getPrivateKey()
	{
		return privateKey;
	}


	public void setPublicationInfo(PKIPublicationInfo publicationInfo)
	{
		this.publicationInfo = publicationInfo;
	}


	public PKIPublicationInfo getPublicationInfo()
	{
		return publicationInfo;
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE sequence = new SEQUENCE();
		// required
		sequence.addComponent(certOrEncCert.toASN1Object());
		// optional
		if (privateKey != null)
		{
			// Tags 0 and 1 here must match the tag values decode tests for; if they were swapped,
			// decode would not fill the optional fields.
			sequence.addComponent(new CON_SPEC(0, privateKey.toASN1Object()));
		}
		// optional
		if (publicationInfo != null)
		{
			sequence.addComponent(new CON_SPEC(1, publicationInfo.toASN1Object()));
		}
		return sequence;
	}


	@Override
	public void decode(ASN1Object certifiedKeyPair) throws CodingException
	{
		// Cursor over the optional components: it moves past position 1 only when a private key
		// was consumed there.
		int index = 1;
		int size = certifiedKeyPair.countComponents();
		/**
		 * index#0 - certOrEncCert
		 */
		certOrEncCert = new CertOrEncCert(certifiedKeyPair.getComponentAt(0));
		/**
		 * index#1 - privateKey
		 */
		if (index < size)
		{
			if (certifiedKeyPair.getComponentAt(index) instanceof CON_SPEC)
			{
				CON_SPEC cs = (CON_SPEC) certifiedKeyPair.getComponentAt(index);
				// Example: for [cert, [1] publicationInfo] the size is 2, the tag at position 1 is
				// 1, not 0, so the index stays 1 and the next block reads publication info from
				// that same position.
				if (cs.getAsnType().getTag() == 0)
				{
					privateKey = new EncryptedValue((ASN1Object) cs.getValue());
					index++;
				}
			}

		}
		/**
		 * index#2 - publicationInfo
		 */
		if (index < size)
		{
			// A component here that is not a CON_SPEC, or carries another tag, is skipped without
			// an error.
			if (certifiedKeyPair.getComponentAt(index) instanceof CON_SPEC)
			{
				CON_SPEC cs = (CON_SPEC) certifiedKeyPair.getComponentAt(index);
				if (cs.getAsnType().getTag() == 1)
				{
					publicationInfo = new PKIPublicationInfo((ASN1Object) cs.getValue());
				}
			}

		}
	}


	@Override
	public String toString()
	{
		StringBuffer sbCertOrEncCert = new StringBuffer("\ncertOrEncCert: ");
		// certOrEncCert has no null check here, so an instance made with the no-argument
		// constructor throws NullPointerException.
		sbCertOrEncCert.append(getCertOrEncCert().toString());
		StringBuffer sbPrivateKey = new StringBuffer("\nprivateKey: ");
		if (privateKey != null)
		{
			sbPrivateKey.append(getPrivateKey().toString());
		}
		StringBuffer sbPublicationInfo = new StringBuffer("\npublicationInfo: ");
		if (publicationInfo != null)
		{
			sbPublicationInfo.append(getPublicationInfo().toString());
		}
		String string = sbCertOrEncCert.toString() + sbPrivateKey.toString() + sbPublicationInfo.toString();
		return string;
	}
}
