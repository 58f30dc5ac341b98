/*
 * Validates one X.509 certificate against a remote XKMS service and turns the answer into a
 * CertPathFromXKMS. The request is built by XKMSBase and sent through a freshly created port. The
 * response is accepted only when its RequestId echoes the request Id and the major result is
 * Success. The chain is parsed from the first key binding, and the qualified flag comes from the
 * eID quality extension. Failed calls, mismatched or unsuccessful responses and certificate
 * parsing errors end in a null return.
 */
package pl.pelritec.webnotarius.xkms;

import eu.brimezo.uri.xkmsext.v2_.EIDQualityType;
import eu.brimezo.uri.xkmsext.v2_.ValidateResultExtEUType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2002._03.xkms_.KeyBindingType;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_.ValidateResultType;

public class XKMS extends XKMSBase {
	public CertPathFromXKMS verifyCertificateXKMS(X509Certificate x509Cert, String codeKeySetServiceAddress) {
		Logger logger = LoggerFactory.getLogger(XKMS.class.getName());
		boolean isQualified = false;
		// Sets the endpoint in the static field that createXKMSPort reads, so this must happen
		// before getRequestSignPort; the value is shared by every XKMSBase instance.
		XKMS_REQUEST_SIGN_ENDPOINT_ADDRESS = codeKeySetServiceAddress;
		ValidateRequestType verifyCertXKMS = null;
		ValidateResultType resultXMKS = null;

		try {
			verifyCertXKMS = createDefaultValidateRequest(x509Cert.getEncoded());
			resultXMKS = getRequestSignPort().validate(verifyCertXKMS);
		} catch (Exception e) {
			logger.error("", e);
		}

		// If building the request or the call failed, resultXMKS is still null, and that
		// short-circuits this check before verifyCertXKMS is used.
		if (resultXMKS != null && resultXMKS.getRequestId().equals(verifyCertXKMS.getId())
				&& "http://www.w3.org/2002/03/xkms#Success".equals(resultXMKS.getResultMajor())) {
			try {
				X509DataType dataType = (X509DataType) ((JAXBElement<?>) ((KeyBindingType) resultXMKS.getKeyBinding().get(0)).getKeyInfo()
						.getContent().get(0)).getValue();
				List<X509Certificate> chain = getCertificates(dataType.getX509IssuerSerialOrX509SKIOrX509SubjectName());
				
				ValidateResultExtEUType validateResultExtEUType = null;
				for(Object resultEl : resultXMKS.getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain()){
					if(resultEl instanceof ValidateResultExtEUType){
						validateResultExtEUType = (ValidateResultExtEUType)resultEl;
						break;
					}
				}
				
				
				// Without the extension or its eIDQuality, the certificate is reported as not
				// qualified.
				EIDQualityType eidQualityType = validateResultExtEUType != null ? validateResultExtEUType.getEIDQuality() : null;
				if (eidQualityType != null && (eidQualityType.getCertificateQuality().value().equals(CertificateQualityType.QCP.value())
						|| eidQualityType.getCertificateQuality().value().equals(CertificateQualityType.QCPPLUS.value())))
					isQualified = true;
				return new CertPathFromXKMS(isQualified, chain);

			} catch (CertificateException e) {
				logger.error("", e);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<X509Certificate> getCertificates(List<Object> x509datachoice) throws CertificateException {

		List<X509Certificate>  arrayList = new ArrayList<X509Certificate>();

		for (Object o : x509datachoice) {
			if (!(o instanceof JAXBElement<?>))
				continue;

			JAXBElement<byte[]> el = (JAXBElement<byte[]>) o;

			if (el.getName().equals(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"))) {
				byte[] derBytes = el.getValue();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derBytes));

				arrayList.add(cert);
			}
		}
		
		if(arrayList.isEmpty())
			return null;
		
		return arrayList;
	}
}
