package org.w3._2002._03.xkms_wsdl;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * XKMS client service without a bundled WSDL: the port is built from the XKMSPortType annotations
 * (SOAP 1.1 over HTTP) and the caller sets the endpoint address on the port.
 */
@WebServiceClient(name = "XKMSService", targetNamespace = "http://www.w3.org/2002/03/xkms#wsdl")
public class XKMSService extends Service {

    private final static QName SERVICE = new QName("http://www.w3.org/2002/03/xkms#wsdl", "XKMSService");
    private final static QName XKMSPort = new QName("http://www.w3.org/2002/03/xkms#wsdl", "XKMSPort");

    public XKMSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public XKMSService() {
        super(null, SERVICE);
    }

    @WebEndpoint(name = "XKMSPort")
    public XKMSPortType getXKMSPort() {
        return super.getPort(XKMSPort, XKMSPortType.class);
    }

    @WebEndpoint(name = "XKMSPort")
    public XKMSPortType getXKMSPort(WebServiceFeature... features) {
        return super.getPort(XKMSPort, XKMSPortType.class, features);
    }

}
