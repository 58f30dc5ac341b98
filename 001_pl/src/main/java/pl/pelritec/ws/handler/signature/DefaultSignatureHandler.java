/*
 * Verifies the XML signature on inbound SOAP requests as a JAX-WS handler. The first inbound
 * message loads a JKS trust store, looking on the classpath and then on the file system, using the
 * configured path and password. The store is cached, so path and password changes only count if
 * made before that first message. Each inbound message is checked against the store, and the
 * signer certificate is put into the message context. Any failure becomes a SOAP fault; outbound
 * messages pass through untouched.
 */
package pl.pelritec.ws.handler.signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.ws.soap.SOAPUtils;

public class DefaultSignatureHandler implements SOAPHandler<SOAPMessageContext> {
	private static final Logger logger = LoggerFactory.getLogger(DefaultSignatureHandler.class);
	
	private String trustStorePath = "/META-INF/truststore.jks";
	private String trustStorePassword = "12345";
	private X509Certificate trustedCert = null;
	private static boolean signatureAtTheBegining = false;
	private boolean requireIdAttribute = false;
	private KeyStore trustStore = null;

	/**
	 * Fills the trust store field, or turns a load failure into a receiver fault, since a missing
	 * store is a server-side problem and not the client's.
	 */
	private void initializeVerifyCrypto() {
		InputStream in = null;
		try {			
			// classpath resource first, file system path as fallback
			in = DefaultSignatureHandler.class.getResourceAsStream(trustStorePath);
			if(in==null)
				in = new FileInputStream(trustStorePath);
			
			this.trustStore = KeyStore.getInstance("JKS");
			this.trustStore.load(in, this.trustStorePassword.toCharArray());
		} catch (Exception ex) {
			logger.error("Błąd podczas otwierania magazynu zaufanych certyfikatów",ex);
			try {
				SOAPUtils.throwSOAPFaultException("Internal server error", SOAPConstants.SOAP_RECEIVER_FAULT);
			} catch (SOAPException e) {
				// A SOAPException raised while building the fault is wrapped so the handler chain
				// still sees a WebServiceException.
				throw new WebServiceException(e);
			}
		} finally {
			// Runs whether loading succeeded or not; closeQuietly accepts the null stream left
			// when opening failed.
			IOUtils.closeQuietly(in);
		}
	}
	
	public String getTrustStorePath() {
		return trustStorePath;
	}
	
	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}
	
	public String getTrustStorePassword() {
		return trustStorePassword;
	}
	
	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}
	
	public boolean isRequireIdAttribute() {
		return requireIdAttribute;
	}
	
	public void setRequireIdAttribute(boolean requireIdAttribute) {
		this.requireIdAttribute = requireIdAttribute;
	}
	
	public static void setSignatureAtTheBegining(boolean SignatureAtTheBegining) {
		DefaultSignatureHandler.signatureAtTheBegining = SignatureAtTheBegining;
	}

	public static boolean isSignatureAtTheBegining() {
		return signatureAtTheBegining;
	}
	
	public X509Certificate getTrustedCert() {
		return trustedCert;
	}
	
	public void setTrustedCert(X509Certificate trustedCert) {
		this.trustedCert = trustedCert;
	}

	public void close(MessageContext arg0) {
	}

	public boolean handleFault(SOAPMessageContext arg0) {
		return false;
	}

	public boolean handleMessage(SOAPMessageContext messageContext) {
		
		Boolean outbound = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		// Only inbound requests are verified; responses sent by this side are not checked.
		if (!outbound.booleanValue()) {

			messageContext.getMessage();
			
			try {
				X509Certificate requestSignerCertificate = null;


				// lazy, double-checked initialization of the trust store
				if (trustStore == null) {
					synchronized (this) {
						if (trustStore == null) {
							initializeVerifyCrypto();
						}
					}
				}

				// The requireIdAttribute flag is read on every call, so unlike the trust store
				// settings it may change at any time.
				requestSignerCertificate = SoapSignCommons.verifySign(messageContext.getMessage(), trustStore, requireIdAttribute);
				
				// Stored under this key so later handlers can read the verified signer.
				messageContext.put("RequestSignerCertificate", requestSignerCertificate);
			} catch (Exception ex) {
				// A failed verification is reported as a sender fault, blaming the request rather
				// than the server.
				logger.error("Błąd podczas weryfikacji podpisu pod żądaniem",ex);
				try {
					SOAPUtils.throwSOAPFaultException("Request signature validation failed.", SOAPConstants.SOAP_SENDER_FAULT);
				} catch (SOAPException e) {
					throw new WebServiceException(e);
				}
				
			}

		}

		// Returning true lets the chain continue after the message is accepted.
		return true;
	}

	public Set<QName> getHeaders() {
		return null;
	}

}
