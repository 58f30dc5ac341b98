package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.cert.X509CRL;

/**
 * Obiekt semantyczny dla CrlValidatedID:
 * CrlValidatedID ::= SEQUENCE { crlHash OtherHash, crlIdentifier CrlIdentifier OPTIONAL }
 */
public class CrlValidatedID implements ASN1Type
{
	/**
	 * crlHash is the OtherHash CHOICE: OCTET_STRING for sha1Hash, SEQUENCE for otherHash. The
	 * X509CRL constructor always writes sha1Hash and leaves crlIdentifier null.
	 */
	private ASN1Object crlHash;
	private ASN1Object crlIdentifier;

	public CrlValidatedID(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Odnosnik do listy CRL przez jej skrot SHA-1.
	 */
	public CrlValidatedID(X509CRL crl) throws CodingException
	{
		try
		{
			crlHash = new OCTET_STRING(OtherCertID.sha1(crl.getEncoded()));
		}
		catch (Exception e)
		{
			throw new CodingException("Error coding CrlValidatedID: " + e.getMessage());
		}
	}

	public byte[] getSha1HashValue() throws CodingException
	{
		return OtherCertID.getSha1HashValue(crlHash);
	}

	public byte[] getOtherHashValue() throws CodingException
	{
		return OtherCertID.getOtherHashValue(crlHash);
	}

	public AlgorithmID getOtherHashAlgorithm()
	{
		return OtherCertID.getOtherHashAlgorithm(crlHash);
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(crlHash);
		if (crlIdentifier != null)
			seq.addComponent(crlIdentifier);
		return seq;
	}

	/**
	 * crlIdentifier is kept raw when present. Components after it are dropped.
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		crlHash = obj.getComponentAt(0);
		crlIdentifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}
}
