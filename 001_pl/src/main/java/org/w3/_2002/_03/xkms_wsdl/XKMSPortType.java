/*
 * JAX-WS endpoint interface for an XKMS SOAP port with two operations, whose request and result
 * bodies are JAXB types from the xkms_ package. With the bare parameter style, each operation
 * sends its request element as the whole SOAP body and gets its result element back as the body.
 */
package org.w3._2002._03.xkms_wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.solsavan.uri._02231.v2_.ObjectFactory;
import org.w3._2002._03.xkms_.CompoundRequestType;
import org.w3._2002._03.xkms_.CompoundResultType;
import org.w3._2002._03.xkms_.ValidateRequestType;
import org.w3._2002._03.xkms_.ValidateResultType;

@WebService(name = "XKMSPortType", targetNamespace = "http://www.w3.org/2002/03/xkms#wsdl")
@XmlSeeAlso({ ObjectFactory.class, eu.brimezo.uri.xkmsext.v2_.ObjectFactory.class, org.w3._2002._03.xkms_.ObjectFactory.class, org.w3._2000._09.xmldsig_.ObjectFactory.class, org.elbera.xmlschema.common.ObjectFactory.class, org.w3._2001._04.xmlenc_.ObjectFactory.class })
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface XKMSPortType {


    // Sends a CompoundRequest body and returns the CompoundResult reply.
    @WebMethod(operationName = "Compound")
    @WebResult(name = "CompoundResult", targetNamespace = "http://www.w3.org/2002/03/xkms#", partName = "body")
    public CompoundResultType compound(
        @WebParam(partName = "body", name = "CompoundRequest", targetNamespace = "http://www.w3.org/2002/03/xkms#")
        CompoundRequestType compoundRequest);

    // Sends a ValidateRequest body; the ValidateResult reply holds its key bindings in
    // ValidateResultType.
    @WebMethod(operationName = "Validate")
    @WebResult(name = "ValidateResult", targetNamespace = "http://www.w3.org/2002/03/xkms#", partName = "body")
    public ValidateResultType validate(
        @WebParam(partName = "body", name = "ValidateRequest", targetNamespace = "http://www.w3.org/2002/03/xkms#")
        ValidateRequestType validateRequestType);

}
