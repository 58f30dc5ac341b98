/*
 * Provides the plumbing for XKMS validation calls: a JAX-WS port pointed at the address held in a
 * static field and wrapped with a signing handler, and a default ValidateRequest carrying a single
 * certificate. XKMS sets the address, builds the request here and sends it through a new port.
 */
package pl.pelritec.webnotarius.xkms;

import eu.brimezo.uri.xkmsext.v2_.RequestingNodeChainType;
import eu.brimezo.uri.xkmsext.v2_.ValidateRequestExtEUType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.ObjectFactory;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2002._03.xkms_.QueryKeyBindingType;
import org.w3._2002._03.xkms_.RespondWithEnum;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_wsdl.XKMSPortType;
import org.w3._2002._03.xkms_wsdl.XKMSService;

import pl.pelritec.ws.handler.signature.DefaultSignatureHandler;

public class XKMSBase {
	static String XKMS_REQUEST_SIGN_ENDPOINT_ADDRESS;

	public XKMSPortType getRequestSignPort() throws Exception {
		return createXKMSPort();
	}

	/**
	 * Creates a new port on every call; the handler chain holds only the signature handler, so
	 * each outgoing request passes through it.
	 */
	private XKMSPortType createXKMSPort() throws Exception {
		XKMSPortType xkmsPortType = new XKMSService().getXKMSPort();

		@SuppressWarnings("rawtypes")
		List<Handler> handlerChain = new ArrayList<Handler>();
		DefaultSignatureHandler signatureHandler = new DefaultSignatureHandler();
		// Called on the class rather than on the instance, so this setting is not tied to the
		// handler object created above.
		DefaultSignatureHandler.setSignatureAtTheBegining(true);
		handlerChain.add(signatureHandler);

		BindingProvider bp = (BindingProvider) xkmsPortType;
		Map<String, Object> requestContext = bp.getRequestContext();
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, XKMS_REQUEST_SIGN_ENDPOINT_ADDRESS);
		bp.getBinding().setHandlerChain(handlerChain);
		return xkmsPortType;
	}

	protected ValidateRequestType createDefaultValidateRequest(byte[] certBytes) {
		ValidateRequestType validateRequest = new ValidateRequestType();

		validateRequest.setService("SignerApplet");
		// The leading underscore keeps the Id a valid XML ID even when the UUID starts with a
		// digit; XKMS checks that the response RequestId equals this value.
		validateRequest.setId("_" + UUID.randomUUID().toString());

		validateRequest.getRespondWith().add(RespondWithEnum.X509_CERT.value());
		validateRequest.getRespondWith().add(RespondWithEnum.X509_CHAIN.value());

		QueryKeyBindingType queryKeyBinding = new QueryKeyBindingType();
		KeyInfoType keyInfo = new KeyInfoType();
		X509DataType x509Data = new X509DataType();

		// The certificate goes in as a dsig X509Certificate element, the same form that
		// getCertificates in XKMS reads back from the response.
		x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(
				(new ObjectFactory()).createX509DataTypeX509Certificate(certBytes));
	
		keyInfo.getContent().add(x509Data);
		queryKeyBinding.setKeyInfo(keyInfo);
		validateRequest.setQueryKeyBinding(queryKeyBinding);
		
		ValidateRequestExtEUType validateRequestExtEUType =  new ValidateRequestExtEUType();
		// The extension object is new, so this check ensures it carries an empty
		// RequestingNodeChain before it is added to the request.
		if(validateRequestExtEUType.getRequestingNodeChain() == null)
			validateRequestExtEUType.setRequestingNodeChain(new RequestingNodeChainType());
		validateRequest.getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain().add(validateRequestExtEUType);

		return validateRequest;
	}
}
