/*
 * Holds one side of a two-way choice, either a CMPCertificate under context tag 0 or an
 * EncryptedValue under context tag 1. The constructors set at most one field. getTag,
 * getCertOrEncCert and toASN1Object check certificate before encryptedCert, so if both are set the
 * certificate wins, and they throw a CodingException when neither is set. decode fills a field
 * only when it is given a CON_SPEC whose tag is 0 or 1.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

import pl.pelritec.crmf.EncryptedValue;

public class CertOrEncCert implements ASN1Type {

	//CHOICE {
	//certificate [0]     CMPCertificate,
	public final static int CERTIFICATE = 0;
	/**
	 * This field is non-null when the certificate alternative is chosen.
	 */
	private CMPCertificate certificate = null;

	//encryptedCert [1]   EncryptedValue }
	public final static int ENCRYPTED_CERT     = 1;
	private EncryptedValue encryptedCert = null;

	public CertOrEncCert(){
	}

	/**
	 * Constructor
	 *
	 * @param certOrEncCert ASN1Object
	 * @throws CodingException
	 */
	public CertOrEncCert(ASN1Object certOrEncCert) throws CodingException {
		decode(certOrEncCert);
	}

	/**
	 * Constructor
	 *
	 * @param tag int
	 * @param certOrEncCertAttribute ASN1Object
	 * @throws CodingException
	 */
	public CertOrEncCert(int tag, ASN1Object certOrEncCertAttribute) throws CodingException {
		// The tag must be CERTIFICATE (0) or ENCRYPTED_CERT (1), and the attribute is the untagged
		// inner value. Any other tag throws before a field is set.
		switch(tag){
			case CertOrEncCert.CERTIFICATE:
				certificate = new CMPCertificate(certOrEncCertAttribute);
				break;
			case CertOrEncCert.ENCRYPTED_CERT:
				encryptedCert = new EncryptedValue(certOrEncCertAttribute);
				break;
			default:
				throw new CodingException("Unknown tag.");
		}
	}

	/**
	 * Returns certificate tag
	 *
	 * @return tag
	 * @throws CodingException
	 */
	public int getTag() throws CodingException {
		// The -1 value is never returned, because every path either assigns 0 or 1 or throws.
		int tag = -1;
		if(certificate != null){
			tag = CertOrEncCert.CERTIFICATE;
		}else if (encryptedCert != null){
			tag = CertOrEncCert.ENCRYPTED_CERT;
		}else{
			throw new CodingException("None field is set.");
		}
		return tag;
	}

	/**
	 * CHOICE {
	 * certificate [0]     CMPCertificate,
	 * encryptedCert [1]   EncryptedValue }
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object getCertOrEncCert() throws CodingException {
		// The inner encoding is returned without its context tag, unlike toASN1Object. For
		// example, with a certificate set this gives the bare certificate structure, not
		// CON_SPEC(0, ...).
		ASN1Object result = null;
		if(certificate != null){
			result = certificate.toASN1Object();
		}else if (encryptedCert != null){
			result = encryptedCert.toASN1Object();
		}else{
			throw new CodingException("None field is set.");
		}
		return result;
	}

	/**
	 * Returns content as an ASN.1 structure.
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		ASN1Object result = null;
		if(certificate != null){
			result = new CON_SPEC(CertOrEncCert.CERTIFICATE, certificate.toASN1Object());
		}else if (encryptedCert != null){
			result = new CON_SPEC(CertOrEncCert.ENCRYPTED_CERT, encryptedCert.toASN1Object());
		}else{
			throw new CodingException("None field is set.");
		}
		return result;
	}

	/**
	 * Fills the fields from an ASN1Object.
	 *
	 * @param certOrEncCert ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object certOrEncCert) throws CodingException {
		CON_SPEC cs = null;
		if(certOrEncCert instanceof CON_SPEC){
			cs = (CON_SPEC) certOrEncCert;
		}else{
			// Input that is not a CON_SPEC leaves both fields unchanged. A tag other than 0 or 1
			// also leaves them unchanged.
			return;
		}

		if(cs.getAsnType().getTag() == CertOrEncCert.CERTIFICATE){
			certificate = new CMPCertificate((ASN1Object)cs.getValue());
		}else if (cs.getAsnType().getTag() == CertOrEncCert.ENCRYPTED_CERT) {
			encryptedCert = new EncryptedValue((ASN1Object)cs.getValue());
		}
	}

	/**
	 * Transform CertOrEncCert to string
	 *
	 * @return String
	 */
	public String toString() {
		String fieldName = "";
		if(certificate != null){
			fieldName = "\ncertificate: ";
		}else if (encryptedCert != null){
			fieldName = "\nencryptedCert: ";
		}

		StringBuffer sbCertOrEncCert = new StringBuffer(fieldName);
		try{
			// If no field is set, getCertOrEncCert throws, and that error is rethrown below as a
			// RuntimeException.
			sbCertOrEncCert.append(getCertOrEncCert().getValue().toString());
		}catch (CodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		String string = sbCertOrEncCert.toString();
		return string;
	}
}
