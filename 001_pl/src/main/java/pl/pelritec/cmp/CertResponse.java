package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.pelritec.crmf.EncryptedValue;
import pl.pelritec.pki.cryptomanager.CryptoManagerException;

/**
 * Response for one certificate request. The required certReqId and status come first, then the
 * optional certifiedKeyPair and rspInfo, and decode tells the optional ones apart by their ASN.1
 * type.
 */
public class CertResponse implements ASN1Type {
	//certReqId               INTEGER,
	private INTEGER certReqId;
	//status                  PKIStatusInfo,
	private PKIStatusInfo status;
	//certifiedKeyPair        CertifiedKeyPair    OPTIONAL,
	private CertifiedKeyPair certifiedKeyPair;
	//rspInfo                 OCTET STRING        OPTIONAL }
	private OCTET_STRING rspInfo;

	/**
	 * Leaves certReqId and status null, so toASN1Object and toString fail until decode fills them.
	 */
	public CertResponse(){
	}

	/**
	 * Constructor
	 *
	 * @param certReqId INTEGER
	 * @param status PKIStatusInfo
	 */
	public CertResponse(INTEGER certReqId, PKIStatusInfo status) {
		this.certReqId = certReqId;
		this.status = status;
	}

	/**
	 * Constructor
	 *
	 * @param certResponse ASN1Object
	 * @throws CodingException
	 */
	public CertResponse(ASN1Object certResponse) throws CodingException {
		decode(certResponse);
	}

	/**
	 * Set certifiedKeyPair
	 *
	 * @param certifiedKeyPair CertifiedKeyPair
	 */
	public void setCertifiedKeyPair(CertifiedKeyPair certifiedKeyPair) {
		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * Sets Enrypted Certified KeyPair
	 *
	 * @param certificate Certificate
	 * @param privateKey PrivateKey
	 * @param symmAlg AlgorithmID - Symmetric Cipher Algorithm
	 * @param dHPublicKey PublicKey of recepient
	 * @param dHPrivateKey PrivateKey of recepient
	 */
	public void setEncryptedCertifiedKeyPair(Certificate certificate, PrivateKey privateKey,
												AlgorithmID symmAlg, Key dHPublicKey, Key dHPrivateKey)
												throws CryptoManagerException, NoSuchAlgorithmException,
												NoSuchPaddingException, InvalidKeyException,
												IllegalBlockSizeException, BadPaddingException,
												CertificateEncodingException {
		//ENC_CERT
		EncryptedValue certificateEV = new EncryptedValue(new BIT_STRING(new byte[0]));
		// The certificate and the private key are encrypted separately with the same symmetric
		// algorithm and key pair, each into its own EncryptedValue.
		certificateEV.setEncryptedValue(new BIT_STRING(certificate.getEncoded()), symmAlg, dHPublicKey, dHPrivateKey);
		//ENC_PRIVATE_KEY
		EncryptedValue privateKeyEV = new EncryptedValue(new BIT_STRING(new byte[0]));
		privateKeyEV.setEncryptedValue(new BIT_STRING(privateKey.getEncoded()), symmAlg, dHPublicKey, dHPrivateKey);
		
		CertOrEncCert certyficateCOEC = null;
		try {
			certyficateCOEC = new CertOrEncCert(CertOrEncCert.ENCRYPTED_CERT,certificateEV.toASN1Object());
		} catch (CodingException ex) {
			ex.printStackTrace();
			// A coding failure prints the trace and returns without throwing, and the earlier
			// certifiedKeyPair stays unchanged.
			return;
		}
		
		CertifiedKeyPair certifiedKeyPair = new CertifiedKeyPair(certyficateCOEC);
		certifiedKeyPair.setPrivateKey(privateKeyEV);
		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * Sets encrypted certificate, encrypted with the certificate's own public key
	 *
	 * @param certificate Certificate
	 */
	public void setEncryptedCertificate(Certificate certificate)
												throws NoSuchAlgorithmException, NoSuchProviderException,
												NoSuchPaddingException, InvalidKeyException,
												IllegalBlockSizeException, BadPaddingException,
												CertificateEncodingException {
		EncryptedValue certificateEV = new EncryptedValue(new BIT_STRING(new byte[0]));
		// Encrypted under the certificate's own public key, so only the holder of the matching
		// private key can read it; no private key is attached.
		certificateEV.setEncryptedValue(new BIT_STRING(certificate.getEncoded()), certificate.getPublicKey());
		CertOrEncCert certyficateCOEC = null;
		try {
			certyficateCOEC = new CertOrEncCert(CertOrEncCert.ENCRYPTED_CERT,certificateEV.toASN1Object());
		} catch (CodingException ex) {
			ex.printStackTrace();
			return;
		}

		CertifiedKeyPair certifiedKeyPair = new CertifiedKeyPair(certyficateCOEC);
		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * Set rspInfo
	 *
	 * @param rspInfo OCTET_STRING
	 */
	public void setRspInfo(OCTET_STRING rspInfo) {
		this.rspInfo = rspInfo;
	}

	/**
	 * Returns decrypted certificate from CertifiedKeyPair
	 *
	 * @param key Key
	 * @return Certificate
	 * @throws CodingException
	 */
	public Certificate getDecryptedCertificate(Key key) throws CodingException, 
									NoSuchAlgorithmException, InvalidKeyException, 
									IllegalBlockSizeException, BadPaddingException, 
									CertificateException, NoSuchProviderException, 
									InvalidAlgorithmParameterException, 
									NoSuchPaddingException {

		// certifiedKeyPair is not null-checked here, unlike in the other overload; when it is
		// absent this line throws a NullPointerException.
		CertOrEncCert certOrEncCert = certifiedKeyPair.getCertOrEncCert();
		if(certOrEncCert == null){
			throw new NullPointerException("There is no certificate");
		}

		switch(certOrEncCert.getTag()){
			case CertOrEncCert.CERTIFICATE:
				// The plain branch re-decodes the bare value returned by getCertOrEncCert, which
				// has no context tag.
				CMPCertificate cMPCertificate = new CMPCertificate(certOrEncCert.getCertOrEncCert());
	        	return cMPCertificate.getX509v3PKCert();
			case CertOrEncCert.ENCRYPTED_CERT:
				EncryptedValue encryptedValue = new EncryptedValue(certOrEncCert.getCertOrEncCert());
				
				// The decrypted value is expected to be a byte array holding DER-encoded
				// certificates.
				byte[] encoded = (byte[]) encryptedValue.getDecryptedValue(key).getValue();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
		              
				Certificate cert = null;
				// Reads every certificate in the stream and returns only the last one; an empty
				// stream returns null.
				while (bais.available() > 0) {
					cert = cf.generateCertificate(bais);
				}
				return cert;
			default:
				throw new CodingException("Wrong tag");
		}
	}

	/**
	 * Returns decrypted certificate from CertifiedKeyPair
	 *
	 * @param dHPublicKey Key
	 * @param dHPrivateKey Key
	 * @return Certificate
	 * @throws CodingException
	 */
	public Certificate getDecryptedCertificate(Key dHPublicKey, Key dHPrivateKey) 
																throws CodingException, CryptoManagerException, 
																NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
																IllegalBlockSizeException, BadPaddingException,
																CertificateException {
		if(certifiedKeyPair == null){
			throw new NullPointerException("There is no certificate");
		}

		CertOrEncCert certOrEncCert = certifiedKeyPair.getCertOrEncCert();
		
		switch(certOrEncCert.getTag()){
			case CertOrEncCert.CERTIFICATE:
				CMPCertificate cMPCertificate = new CMPCertificate(certOrEncCert.getCertOrEncCert());
	        	
	        	return cMPCertificate.getX509v3PKCert();
			case CertOrEncCert.ENCRYPTED_CERT:
				EncryptedValue encryptedValue = new EncryptedValue(certOrEncCert.getCertOrEncCert());
				
				byte[] cetificate = (byte[]) encryptedValue.getDecryptedValue(dHPublicKey, dHPrivateKey).getValue();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream bais = new ByteArrayInputStream(cetificate);
		              
				Certificate cert = null;
				while (bais.available() > 0) {
					cert = cf.generateCertificate(bais);
				}
				return cert;
			default:
				throw new CodingException("Wrong tag");
		}
	}

	/**
	 * Returns decrypted certified private key from CertifiedKeyPair
	 *
	 * @param dHPublicKey Key
	 * @param dHPrivateKey Key
	 * @return PrivateKey
	 * @throws CodingException
	 * @throws CryptoManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public PrivateKey getDecryptedCertifiedPrivateKey(Key dHPublicKey, 
																Key dHPrivateKey) 
																throws CodingException, CryptoManagerException, 
																NoSuchAlgorithmException, NoSuchPaddingException, 
																InvalidKeyException, IllegalBlockSizeException, 
																BadPaddingException, CertificateException {

		if(certifiedKeyPair == null){
			throw new NullPointerException("There is no private key");
		}

		EncryptedValue privateKeyEV = certifiedKeyPair.getPrivateKey();
		
		if(privateKeyEV == null){
			throw new NullPointerException("There is no private key");
		}
		
		byte[] key = (byte[]) privateKeyEV.getDecryptedValue(dHPublicKey, dHPrivateKey).getValue();
		// The decrypted bytes are the private key's PKCS#8 encoding, as setEncryptedCertifiedKeyPair
		// stores it.
		return PrivateKeyInfo.getPrivateKey(key);
	}
	
	/**
	 * Returns decrypted certified key pair from CertifiedKeyPair
	 *
	 * @param dHPublicKey Key
	 * @param dHPrivateKey Key
	 * @return KeyPair
	 * @throws CodingException
	 * @throws CryptoManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public KeyPair getDecryptedCertifiedKeyPair(Key dHPublicKey, Key dHPrivateKey) 
																throws CodingException, CryptoManagerException, 
																		NoSuchAlgorithmException, NoSuchPaddingException,
																		InvalidKeyException, IllegalBlockSizeException, 
																		BadPaddingException, CertificateException {
		// The private key is decrypted first, so a missing key fails before any certificate work.
		// Both parts must decrypt under the same key pair.
		PrivateKey privateKey = getDecryptedCertifiedPrivateKey(dHPublicKey, dHPrivateKey);

		Certificate certificate = getDecryptedCertificate(dHPublicKey, dHPrivateKey);
		
		// A null certificate from an empty stream throws here.
		return new KeyPair(certificate.getPublicKey(), privateKey);
	}


	/**
	 * Returns certReqId
	 *
	 * @return INTEGER certReqId
	 */
	public INTEGER getCertReqId() {
		return certReqId;
	}

	/**
	 * Returns status
	 *
	 * @return PKIStatusInfo status
	 */
	public PKIStatusInfo getStatus() {
		return status;
	}

	/**
	 * Returns certifiedKeyPair
	 *
	 * @return CertifiedKeyPair certifiedKeyPair
	 */
	public CertifiedKeyPair getCertifiedKeyPair() {
		return certifiedKeyPair;
	}

	/**
	 * Returns rspInfo
	 *
	 * @return OCTET_STRING rspInfo
	 */
	public OCTET_STRING getRspInfo() {
		return rspInfo;
	}

	/**
	 * Returns rspInfo parsed into a map. Entries are separated by '%',
	 * key and value by '?'; a value made of ','-separated name=value pairs
	 * becomes a nested map.
	 *
	 * @return rspInfo as a map, or null if rspInfo is not set
	 */
	public Map getRspInfoAsMap() throws CodingException {
		if (rspInfo == null) return null;
		byte[] bytes = null;
		try {
			// The octet string bytes are read as UTF-8 text.
			bytes = rspInfo.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
		String wholeValue = UTF8String.getStringFromUTF8Encoding(bytes);
		Hashtable components = new Hashtable();
		// Example: "a?x=1,y=2%b?z" gives a to a map {x=1, y=2} and b to the string "z". A value
		// with no '=' pair stays a string.
		StringTokenizer one = new StringTokenizer(wholeValue, "%");
		while (one.hasMoreTokens()) {
			String oneToken = ((String)one.nextToken()).trim();
			StringTokenizer two = new StringTokenizer(oneToken, "?");
			if (two.hasMoreTokens()) {
				String key = ((String)two.nextToken()).trim();
				Object val = null;
				// A key without '?' has a null value and is dropped; a repeated key keeps the last
				// value.
				if (two.hasMoreTokens()) {
					val = ((String)two.nextToken()).trim();
					StringTokenizer three = new StringTokenizer((String)val, ",");
					Hashtable subComponents = new Hashtable();
					while (three.hasMoreTokens()) {
						String threeToken = ((String)three.nextToken()).trim();
						StringTokenizer four = new StringTokenizer(threeToken, "=");
						if (four.hasMoreTokens()) {
							// Subkeys are not trimmed, unlike top-level keys and values. A part
							// such as "x" with no '=' is skipped.
							String subKey = (String)four.nextToken();
							String subVal = null;
							if (four.hasMoreTokens()) subVal = (String)four.nextToken();
							if ((subKey != null) && (subVal != null))
								subComponents.put(subKey, subVal);
						}
					}
					if (!subComponents.isEmpty())
						val = subComponents;
				}
				if ((key != null) && (val != null))
					components.put(key, val);
			}
		}
		return components;
	}

	/**
	 * Returns content as an ASN.1 structure
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();

		// A null certReqId or status breaks encoding, since both are required.
		sequence.addComponent(certReqId);
		sequence.addComponent(status.toASN1Object());

		if(certifiedKeyPair != null){
			sequence.addComponent(certifiedKeyPair.toASN1Object());
		}

		if(rspInfo != null){
			sequence.addComponent(rspInfo);
		}

		return sequence;
	}

	/**
	 * Fills the fields from an ASN1Object.
	 *
	 * @param certResponse ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object certResponse) throws CodingException {
		// Optional fields start at index 2, after certReqId and status.
		int i=2, size;

		size = certResponse.countComponents();

		//certReqId          INTEGER,
		certReqId = (INTEGER) certResponse.getComponentAt(0);
		//status             PKIStatusInfo,
		status = new PKIStatusInfo(certResponse.getComponentAt(1));

		//certifiedKeyPair   CertifiedKeyPair    OPTIONAL,
		if ((i<size)&&(certResponse.getComponentAt(i) instanceof SEQUENCE)) {
			certifiedKeyPair = new CertifiedKeyPair(certResponse.getComponentAt(i));
			i++;
		}
		//rspInfo            OCTET STRING        OPTIONAL }
		if ((i<size)&&(certResponse.getComponentAt(i) instanceof OCTET_STRING)) {
			rspInfo = (OCTET_STRING)certResponse.getComponentAt(i);
			i++;
		}
	}

	/**
	 * Transform CertResponse to string
	 *
	 * @return String
	 */
	public String toString() {
		StringBuffer sbCertReqId = new StringBuffer("\ncertReqId: ");
		// A null certReqId throws here.
		sbCertReqId.append(getCertReqId().getValue().toString());

		StringBuffer sbStatus = new StringBuffer("\nstatus: ");
		sbStatus.append(getStatus().toString());

		StringBuffer sbCertifiedKeyPair = new StringBuffer("\ncertifiedKeyPair: ");
		if(certifiedKeyPair != null){
			sbCertifiedKeyPair.append(getCertifiedKeyPair().toString());
		}

		StringBuffer sbRspInfo = new StringBuffer("\nrspInfo: ");
		if(rspInfo != null){
			sbRspInfo.append(getRspInfo().getValue().toString());
		}

		String string = sbCertReqId.toString() +
							sbStatus.toString() +
								sbCertifiedKeyPair.toString() +
								sbRspInfo.toString();

		return string;
	}
}
