package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * Encodes/decodes ASN1 field: CertRepMessage.caPub elements.<br>
 * <br>
 * ASN.1<br>
 * CMPCertificate ::= CHOICE {<br>
 * 		x509v3PKCert			Certificate}<br>
 * 		note: [tag: 0] is not needed because this is the only choice possible<br>
 */
public class CMPCertificate implements ASN1Type{

	//x509v3PKCert 			Certificate
	private X509Certificate x509v3PKCert;

	/**
	 * Leaves the certificate null, so toASN1Object and toString fail until decode is called.
	 */
	public CMPCertificate(){
	}

	/**
	 * Constructor
	 *
	 * @param x509v3PKCert X509Certificate
	 */
	public CMPCertificate(X509Certificate x509v3PKCert) {
		this.x509v3PKCert = x509v3PKCert;
	}

	/**
	 * Constructor
	 *
	 * @param cMPCertificate ASN1Object
	 * @throws CodingException
	 */
	public CMPCertificate(ASN1Object cMPCertificate) throws CodingException {
		decode(cMPCertificate);
	}

	/**
	 * Returns x509v3PKCert.
	 *
	 * @return X509Certificate x509v3PKCert
	 */
	public X509Certificate getX509v3PKCert() {
		return x509v3PKCert;
	}

	/**
	 * Returns content as an ASN.1 structure
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// The certificate's own encoding is returned with no wrapping tag, because Certificate is
		// the only choice.
		return x509v3PKCert.toASN1Object();
	}

	/**
	 * Fills the certificate from an ASN1Object.
	 *
	 * @param cMPCertificate ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object cMPCertificate) throws CodingException {
		// A fresh certificate object is made on every decode, so a later decode replaces the
		// earlier one rather than merging into it.
		x509v3PKCert = new X509Certificate();
		x509v3PKCert.decode(cMPCertificate);
	}

	/**
	 * Transform CMPCertificate to string
	 *
	 * @return String
	 */
	public String toString() {
		// A null certificate throws here.
		return x509v3PKCert.toString(true);
	}
}
