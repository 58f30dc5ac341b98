/*
 * Builds a SOAP 1.2 fault with the given code and a US-English reason and throws it as a
 * SOAPFaultException, so the method never returns normally; SOAPException arises if the fault
 * cannot be created or filled.
 */
package pl.pelritec.ws.soap;

import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

public class SOAPUtils {

	public static void throwSOAPFaultException(String message, QName status) throws SOAPFaultException, SOAPException {
		SOAPFactory soapFactory = SOAPFactory.newInstance("SOAP 1.2 Protocol");

		SOAPFault soapFault = soapFactory.createFault();

		soapFault.setFaultCode(status);
		soapFault.addFaultReasonText(message, Locale.US);
		throw new SOAPFaultException(soapFault);

	}

}
