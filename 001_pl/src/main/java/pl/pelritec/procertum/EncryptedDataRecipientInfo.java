/*
 * Per-recipient entry: identifier, algorithm, recipient certificate and encrypted key bytes.
 */
package pl.pelritec.procertum;

import java.security.cert.X509Certificate;

public interface EncryptedDataRecipientInfo {
	public String getId();
	public String getAlgorithm();	
	public X509Certificate getX509Certificate();
	public byte[] getEncryptedKey();
}
