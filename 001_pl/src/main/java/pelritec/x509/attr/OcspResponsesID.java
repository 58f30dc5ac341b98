package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;

/**
 * Obiekt semantyczny dla OcspResponsesID:
 * <pre>
 * OcspResponsesID ::= SEQUENCE { ocspIdentifier OcspIdentifier, ocspRepHash OtherHash OPTIONAL }
 * OcspIdentifier ::= SEQUENCE { ocspResponderID ResponderID, producedAt GeneralizedTime }
 * </pre>
 */
public class OcspResponsesID implements ASN1Type
{
	private ASN1Object responderID;
	private GeneralizedTime producedAt;
	private ASN1Object ocspRepHash;

	public OcspResponsesID(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Odnosnik do odpowiedzi OCSP: jej wystawca, czas wystawienia i skrot SHA-1 odpowiedzi.
	 */
	public OcspResponsesID(OCSPResponse response) throws CodingException
	{
		try
		{
			// Only basic responses are accepted. Any other type throws ClassCastException, which
			// becomes a CodingException with its message. The hash covers the whole OCSPResponse
			// encoding, not just the basic response.
			BasicOCSPResponse basic = (BasicOCSPResponse) response.getResponse();
			responderID = basic.getResponderID().toASN1Object();
			producedAt = new GeneralizedTime(basic.getProducedAt());
			ocspRepHash = new OCTET_STRING(OtherCertID.sha1(response.getEncoded()));
		}
		catch (Exception e)
		{
			throw new CodingException("Error coding OcspResponsesID: " + e.getMessage());
		}
	}

	/**
	 * Parses a new ResponderID from the stored ASN.1 on every call.
	 */
	public ResponderID getResponderID() throws CodingException
	{
		return new ResponderID(responderID);
	}

	public GeneralizedTime getProducedAt()
	{
		return producedAt;
	}

	/** @return skrot SHA-1 odpowiedzi albo null gdy skrot nie wystepuje lub jest innym algorytmem */
	public byte[] getSha1HashValue() throws CodingException
	{
		return ocspRepHash == null ? null : OtherCertID.getSha1HashValue(ocspRepHash);
	}

	public ASN1Object toASN1Object()
	{
		// The identifier comes before the optional hash, as the OcspResponsesID layout requires.
		SEQUENCE ocspIdentifier = new SEQUENCE();
		ocspIdentifier.addComponent(responderID);
		ocspIdentifier.addComponent(producedAt);
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(ocspIdentifier);
		if (ocspRepHash != null)
			seq.addComponent(ocspRepHash);
		return seq;
	}

	public void decode(ASN1Object obj) throws CodingException
	{
		ASN1Object ocspIdentifier = obj.getComponentAt(0);
		responderID = ocspIdentifier.getComponentAt(0);
		// producedAt must decode as a GeneralizedTime, or the cast throws ClassCastException.
		producedAt = (GeneralizedTime) ocspIdentifier.getComponentAt(1);
		ocspRepHash = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}
}
