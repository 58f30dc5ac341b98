/*
 * Turns an IAIK CMS EnvelopedData into the EncryptedDataInfo view: the content-encryption
 * algorithm name, whether the ciphertext is embedded in the structure, and one recipient record
 * per RecipientInfo. The constructor does all the work, and the getters only return stored values.
 * Originator certificates are re-encoded once and shared by every recipient record, which keeps
 * the one its identifiers point at.
 */
package pl.pelritec.procertum.cmsenc;

import iaik.cms.CertificateIdentifier;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.KEKRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;

public class UniCMSEncEncryptedDataInfo implements EncryptedDataInfo {
	private String id;
	private String format;
	private String algorithm;
	private boolean inclusive;

	private List <EncryptedDataRecipientInfo> recipientInfos;

	public UniCMSEncEncryptedDataInfo(EnvelopedData ed)
			throws CertificateEncodingException, CertificateException {
		this.id = "";
		this.format = "CMSEnc";
		this.recipientInfos = new ArrayList<EncryptedDataRecipientInfo>();

		EncryptedContentInfoStream eci = ed.getEncryptedContentInfo();
		this.algorithm = eci.getContentEncryptionAlgorithm().getAlgorithm().getName();
		this.inclusive = eci.hasContent();

		Certificate[] edCerts;
		// Without originator info, or with originator info holding no certificates, the array
		// stays empty, so no recipient can be matched and each getX509Certificate returns null.
		if (ed.getOriginatorInfo() != null && ed.getOriginatorInfo().containsCertificates())
			edCerts = ed.getOriginatorInfo().getCertificates();
		else
			edCerts = new Certificate[0];
		
		// Each certificate is rebuilt from its DER encoding because the matching in
		// RecipientInfoImpl works on IAIK X509Certificate; an encoding failure aborts the whole
		// constructor.
		X509Certificate[] allCerts = new X509Certificate[edCerts.length];
		for (int i=0; i<edCerts.length; i++)
			allCerts[i] = new X509Certificate(edCerts[i].getEncoded());
		
		for (RecipientInfo ri : ed.getRecipientInfos())
			recipientInfos.add(new RecipientInfoImpl(ri, allCerts));
	}

	public String getId() {
		return this.id;
	}
	public String getFormat() {
		return this.format;
	}
	public String getAlgorithm() {
		return this.algorithm;
	}
	public boolean isInclusive() {
		return this.inclusive;
	}
	public List <EncryptedDataRecipientInfo> getRecipientInfos() {
		return this.recipientInfos;
	}

	private static class RecipientInfoImpl implements EncryptedDataRecipientInfo {
		private String id;
		private String algorithm;
		private X509Certificate x509Certificate;
		private byte [] encryptedKey;

		/**
		 * Returns the first certificate the identifier accepts, or null when none does or the
		 * array is empty.
		 */
		private X509Certificate findMatchingCertificate(X509Certificate[] allCerts, CertificateIdentifier idCert) {
			for (X509Certificate cert : allCerts) {
				if (idCert.identifiesCert(cert))
					return cert;
			}
			return null;
		}

		public RecipientInfoImpl(RecipientInfo ri, X509Certificate[] allCerts) {
			this.id = "";
			this.x509Certificate = null;
			this.algorithm = ri.getKeyEncryptionAlgorithm().getName();
			
			// Type 0 is read as a key-transport recipient and type 2 as a KEK recipient, per the
			// casts; for any other type encryptedKey stays null.
			if (0 == ri.getRecipientInfoType()) {
				this.encryptedKey = ((KeyTransRecipientInfo)ri).getEncryptedKey();
			} else if (2 == ri.getRecipientInfoType()) {
				this.encryptedKey = ((KEKRecipientInfo)ri).getEncryptedKey();
			}
			
			// TODO: KeyAgreeRecipientInfo obsluga
			
			for (KeyIdentifier key : ri.getRecipientIdentifiers()) {
				if (key instanceof CertificateIdentifier) {
					x509Certificate = findMatchingCertificate(allCerts, (CertificateIdentifier)key);
					if (null != x509Certificate)
						break;
				}
			}
		}

		public String getId() {
			return this.id;
		}
		public String getAlgorithm() {
			return this.algorithm;
		}
		public java.security.cert.X509Certificate getX509Certificate() {
			return this.x509Certificate;
		}
		public byte [] getEncryptedKey() {
			return this.encryptedKey;
		}
	}
}
