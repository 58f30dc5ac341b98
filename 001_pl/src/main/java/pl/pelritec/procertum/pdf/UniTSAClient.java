/*
 * Supplies timestamp tokens to the PDF signing library through its TSAClient interface, handing
 * each request to a new UniTST instance set to the configured TSA address. The constructor reads
 * an optional client certificate, private key and server address from BaseProperties, and falls
 * back to the default address when the address is missing or blank. getTimeStampToken sends the
 * given data as a hash, with authentication only when both certificate and key are set, and
 * records the token length so that later getTokenSizeEstimate calls return it.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

/**
 * Time Stamp Authority Client class. Implements TSAClient interface.
 * 
 */
public class UniTSAClient implements TSAClient
{
    private static final Logger LOG = LoggerFactory.getLogger(UniTSAClient.class);
    
    private final String DEFAULT_TSA_URL = "http://tsa.example";
    private String tsaServerAddress;
    private X509Certificate signingCertificate;
    private PrivateKey signingKey;
    /**
     * Starts at 4096 bytes; after each successful request it holds the length of the last token
     * received.
     */
    private int tokenSize = 4096;
    
    public UniTSAClient() {
        this(null);
    }

	public UniTSAClient(BaseProperties baseProperties) {
    	// read properties
    	if(baseProperties != null) {
    		signingCertificate = (X509Certificate) baseProperties.get("pl.pelritec.procertum.tst.clide.certificate");
    		signingKey = (PrivateKey) baseProperties.get("pl.pelritec.procertum.tst.clide.privateKey");
    		tsaServerAddress = baseProperties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
    	}
    	
    	// use default
    	if(StringUtils.isBlank(tsaServerAddress) == true) {
    		LOG.debug("Using default TSA address: " + DEFAULT_TSA_URL);
    		tsaServerAddress = DEFAULT_TSA_URL;
    	}
    }
    
	@Override
	public byte[] getTimeStampToken(PdfPKCS7 pkcs, byte[] data) throws TSAClientException {
		byte[] result = null;
		UniTST tst = null;
		try {
			tst = UniTSTFactory.getInstance();

			tst.setTSAURL(tsaServerAddress);
			
			// If only one of certificate and key is set, the request is refused; that
			// IllegalArgumentException is caught below, logged and rethrown as TSAClientException,
			// like any other failure.
			if(signingCertificate == null && signingKey == null) {
				result = tst.getTimeStampFromHash(data);
			}
			else if (signingCertificate != null && signingKey != null) {
				result = tst.getTimeStampTokenFromHashAuth(data, signingCertificate, signingKey);
			}
			else {
				throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			}
			
			tokenSize = result.length; 
		}
		catch (Exception e) {
			LOG.error("Błąd podczas pobierania znacznika czasu", e);
			throw new TSAClientException(e);
		}
		return result;
	}

	@Override
	public int getTokenSizeEstimate() {
		return tokenSize;
	}

}
