package pl.fenteto.procertum.xkms.path;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The Manager doing operations to retrieve certificates from XKMS. It determines whether certificates
*  exist in local certificate store, or can be retrieved from XKMS.
 *
 *
 */
public interface XkmsManager {
	
	/**
	 * Returns {@link KeyStoreTransferObject} object which consists of certificates and their qualification flag if they complete
	 * the certification path of given certificate.
	 * The method uses the default XKMS server.
	 * 
	 * @param certificate certificate to be verified
	 * @return certificates and their qualification flag or null if the certification path can't be completely fulfilled.
	 */
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate);
	
	/**
	 * Returns {@link KeyStoreTransferObject} object which consists of certificates and their qualification flag if they complete
	 * the certification path of given certificate. 
	 * 
	 * @param certificate certificate to be verified
	 * @param xkmsUrl URL of XKMS server
	 * 
	 * @return certificates and their qualification flag or null if the certification path can't be completely fulfilled.
	 */
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String xkmsUrl);

	/**
	 * Returns {@link KeyStoreTransferObject} object which consists of certificates and their qualification flag if they complete
	 * the certification path of given certificate. 
	 * The method uses the default XKMS server.
	 * 
	 * @param certificate certificate to be verified 
	 * @param additionalPaths certification paths with which you want to extend local certification path store
	 * 
	 * @return certificates and their qualification flag or null if the certification path can't be completely fulfilled.
	 */
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, List<KeyStoreTransferObject> additionalPaths);
	
	/**
	 * Returns {@link KeyStoreTransferObject} object which consists of certificates and their qualification flag if they complete
	 * the certification path of given certificate. 
	 * 
	 * @param certificate certificate to be verified 
	 * @param xkmsUrl URL of XKMS server
	 * @param additionalPaths certification paths with which you want to extend local certification path store
	 * 
	 * @return certificates and their qualification flag or null if the certification path can't be completely fulfilled.
	 */
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String xkmsUrl, List<KeyStoreTransferObject> additionalPaths);

}
