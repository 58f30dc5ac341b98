/*
 * Copies the descriptive fields of a parsed EncryptedData into plain getters at construction. The
 * constructor records its id, algorithm and whether the cipher value is inline, and turns each
 * EncryptedKey in its KeyInfo into a recipient entry. Each recipient in turn keeps the key's id,
 * algorithm, inline encrypted key bytes and the first X509Data of its own KeyInfo.
 */
package pl.pelritec.procertum.xmlenc;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.CipherValue;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;


public class UniXMLEncEncryptedDataInfo implements EncryptedDataInfo {

	private String dataId;
	/**
	 * Fixed for every instance; nothing changes it.
	 */
	private String format = "XMLEnc";
	private String algorithm;
	private boolean inclusive;
	private List<EncryptedDataRecipientInfo> recipientInfos = new ArrayList<EncryptedDataRecipientInfo>();

	public UniXMLEncEncryptedDataInfo (EncryptedData data) {
		dataId = data.getId();
		algorithm = data.getEncryptionMethod().getAlgorithm();
		// True only when the cipher data is an inline CipherValue; any other CipherData subtype
		// gives false.
		inclusive = data.getCipherData() instanceof CipherValue;
		KeyInfo kif = data.getKeyInfo();

		// With no KeyInfo the recipient list stays empty rather than null.
		if (null != kif) {
			List<XMLStructure> keyInfoContent = kif.getContent();
			for (XMLStructure ks : keyInfoContent) {
				// Only EncryptedKey entries become recipients; other KeyInfo content is skipped.
				if(ks instanceof EncryptedKey) {
					recipientInfos.add(new RecipientInfo2((EncryptedKey) ks));
				}
			}
		}

	}


	@Override
	public String getId() {
		return this.dataId;
	}

	@Override
	public String getFormat() {
		return this.format;
	}

	@Override
	public String getAlgorithm() {
		return this.algorithm;
	}

	@Override
	public boolean isInclusive() {
		return this.inclusive;
	}

	@Override
	public List<EncryptedDataRecipientInfo> getRecipientInfos() {
		// The internal list itself is returned, so changes made by callers show up in later calls.
		return this.recipientInfos;
	}


	private static class RecipientInfo2 implements EncryptedDataRecipientInfo {

		private String keyId;
		private String keyAlgorithm;
		private X509Data x509Data = null;
		private byte[] encryptedKeyValue;

		RecipientInfo2(EncryptedKey ek) {
			this.keyId = ek.getId();
			this.keyAlgorithm = ek.getEncryptionMethod().getAlgorithm();
			CipherData cd = ek.getCipherData();
			// When the key's cipher data is not inline, encryptedKeyValue stays null.
			if ( cd instanceof CipherValue ) {
				this.encryptedKeyValue = ((CipherValue)cd).getValue();
			}
			KeyInfo kif = ek.getKeyInfo();
			if (null != kif ) {
				List keyInfoContent = kif.getContent();
				Iterator itContent = keyInfoContent.iterator();
				while(itContent.hasNext()) {
					XMLStructure kis = (XMLStructure) itContent.next();
					// Only the first X509Data is kept; later ones are ignored.
					if ( kis instanceof X509Data ) {
						this.x509Data = (X509Data)kis;
						break;
					}
				}
			}
		}


		@Override
		public String getId() {
			return this.keyId;
		}

		@Override
		public String getAlgorithm() {
			return this.keyAlgorithm;
		}

		@Override
		public X509Certificate getX509Certificate() {
			// Returns the first X509Certificate in the kept X509Data, or null when there is no
			// X509Data or it holds no certificate.
			X509Certificate retCert = null;
			if ( null != this.x509Data) {
				List certeList = this.x509Data.getContent();
				Iterator certeIT = certeList.iterator();
				while(certeIT.hasNext()) {
					Object crtCe = certeIT.next();
					if ( crtCe instanceof X509Certificate) {
						retCert = (X509Certificate) crtCe;
						break;
					}
				}
			}
			return retCert;
		}

		@Override
		public byte[] getEncryptedKey() {
			return this.encryptedKeyValue;
		}

	}

}
