package oasis.names.tc.dss._1_0.core.schema_wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.w3c.dom.Element;

/**
 * DSS port; the request and response travel as DOM elements, since no DSS core types are bound.
 */
@WebService(name = "DSSPortType", targetNamespace = "urn:oasis:names:tc:dss:1.0:core:schema#wsdl")
@XmlSeeAlso({ oasis.names.tc.dss._1_0.profiles.va.schema_.ObjectFactory.class })
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DSSPortType {

    // BARE style means the DOM element is the whole SOAP body part. It is named VerifyRequest or
    // VerifyResponse in the core schema namespace, not the WSDL one.
    @WebMethod(operationName = "Verify")
    @WebResult(name = "VerifyResponse", targetNamespace = "urn:oasis:names:tc:dss:1.0:core:schema", partName = "body")
    public Element verify(
        @WebParam(partName = "body", name = "VerifyRequest", targetNamespace = "urn:oasis:names:tc:dss:1.0:core:schema")
        Element verifyRequest);

}
