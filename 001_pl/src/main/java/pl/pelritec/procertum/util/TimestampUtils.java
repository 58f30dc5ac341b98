/*
 * Obtains a time-stamp token for an already computed digest from a time-stamping server. It reads
 * the server address and optional client credentials from the given properties, configures a
 * UniTST instance from UniTSTFactory, and sends either an anonymous or an authenticated request.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

public class TimestampUtils {

	public static byte[] getTimestampTokenFromHash(byte[] digest, BaseProperties properties) throws IOException, PKIException {
		byte[] returnValue = null;

		UniTST tst = UniTSTFactory.getInstance();
		
		String tsaURL = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://timestamp.example");
		
		tst.setTSAURL(tsaURL);
		
		X509Certificate clientCert = (X509Certificate) properties.get("pl.pelritec.procertum.tst.clide.certificate");
		PrivateKey clientKey = (PrivateKey) properties.get("pl.pelritec.procertum.tst.clide.privateKey");
		
		// Certificate and key go together: both absent selects the anonymous request, both present
		// the authenticated one, and exactly one set throws IllegalArgumentException.
		if (clientCert == null && clientKey == null) {
			returnValue = tst.getTimeStampFromHash(digest);
		} else if (clientCert != null && clientKey != null) {
			returnValue = tst.getTimeStampTokenFromHashAuth(digest, clientCert, clientKey);
		} else
			throw new IllegalArgumentException("Nie ustawiono parametrów " +
				"pl.pelritec.procertum.tst.clide.certificate lub " +
				"pl.pelritec.procertum.tst.clide.privateKey");
		return returnValue;
	}

	
	public static final String[] TIMESTAMP_FILE_EXTS = { "tsr" };
}
