package pl.pelritec.procertum.provider;

import iaik.xml.crypto.XSecProvider;

/**
 *
 * Class providex XML encoding functionalites
 */
public class UniXSecProvider extends XSecProvider {

	/**
	 * Constructs a provider with default mapping of the MessageDigest
	 * <code>http://www.w3.org/2000/09/xmldsig#sha</code> to <code>iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest</code>
	 *
	 * @see java.security.Provider
	 */
	public UniXSecProvider() {
		super();
		// Registers the SHA-1 identifier "xmldsig#sha" as a MessageDigest alias, so that lookups
		// by that URI resolve to this proxy class.
		put("MessageDigest.http://www.w3.org/2000/09/xmldsig#sha", "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
	}
}
