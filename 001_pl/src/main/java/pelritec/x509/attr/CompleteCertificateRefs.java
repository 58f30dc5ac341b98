package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Obiekt semantyczny dla completeCertificateRefs: CompleteCertificateRefs ::= SEQUENCE OF OtherCertID
 */
public class CompleteCertificateRefs implements ASN1Type
{
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.21", "id-aa-ets-certificateRefs");
	private List<OtherCertID> certificateRefs = new ArrayList<OtherCertID>();

	public CompleteCertificateRefs(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Odnosniki do podanych certyfikatow, w podanej kolejnosci.
	 */
	public CompleteCertificateRefs(X509Certificate[] certs) throws CodingException
	{
		for (X509Certificate cert : certs)
			certificateRefs.add(new OtherCertID(cert));
	}

	/**
	 * Returns the live list, so edits to it appear in toASN1Object.
	 */
	public List<OtherCertID> getCertificateRefs()
	{
		return certificateRefs;
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		for (OtherCertID ref : certificateRefs)
			seq.addComponent(ref.toASN1Object());
		return seq;
	}

	/**
	 * Replaces the list and keeps encoded order, so index i is the i-th reference in the encoding.
	 * Each component must decode as an OtherCertID.
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		certificateRefs = new ArrayList<OtherCertID>();
		for (int i = 0; i < obj.countComponents(); i++)
			certificateRefs.add(new OtherCertID(obj.getComponentAt(i)));
	}
}
