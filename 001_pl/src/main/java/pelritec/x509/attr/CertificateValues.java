package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Obiekt semantyczny dla certValues: CertificateValues ::= SEQUENCE OF Certificate
 */
public class CertificateValues implements ASN1Type
{
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");
	private List<ASN1Object> certificates = new ArrayList<ASN1Object>();

	public CertificateValues()
	{}

	public CertificateValues(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Each certificate is kept as its decoded DER tree, in array order. A CertificateException
	 * keeps only its message in the CodingException, and a null array throws NullPointerException.
	 */
	public CertificateValues(X509Certificate[] certs) throws CodingException
	{
		try
		{
			for (X509Certificate cert : certs)
				certificates.add(DerCoder.decode(cert.getEncoded()));
		}
		catch (CertificateException e)
		{
			throw new CodingException("Error coding CertificateValues: " + e.getMessage());
		}
	}

	/**
	 * Re-encodes each stored tree and parses it as an IAIK certificate. A component that is not a
	 * certificate fails only here. No certificates give an empty array.
	 */
	public iaik.x509.X509Certificate[] getCertificates() throws CertificateException
	{
		iaik.x509.X509Certificate[] ret = new iaik.x509.X509Certificate[certificates.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new iaik.x509.X509Certificate(DerCoder.encode(certificates.get(i)));
		return ret;
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		for (ASN1Object cert : certificates)
			seq.addComponent(cert);
		return seq;
	}

	/**
	 * Replaces any earlier content and takes every component as it is, with no tag check.
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		certificates = new ArrayList<ASN1Object>();
		for (int i = 0; i < obj.countComponents(); i++)
			certificates.add(obj.getComponentAt(i));
	}
}
