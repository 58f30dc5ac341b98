package org.w3._2002._03.xkms_wsdl;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * XKMS client service bound to the bundled WSDL (SOAP 1.1 over HTTP); the caller sets the endpoint
 * address on the port.
 */
@WebServiceClient(name = "XKMSService", wsdlLocation = "/META-INF/wsdl/xkms.wsdl", targetNamespace = "http://www.w3.org/2002/03/xkms#wsdl")
public class XKMSService extends Service {

    /**
     * Both names must match the service and port names in the WSDL, or the constructor or getPort
     * fails.
     */
    private final static QName SERVICE = new QName("http://www.w3.org/2002/03/xkms#wsdl", "XKMSService");
    private final static QName XKMSPort = new QName("http://www.w3.org/2002/03/xkms#wsdl", "XKMSPort");

    public XKMSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Loads the WSDL from the classpath root. getResource returns null when the file is not on the
     * classpath.
     */
    public XKMSService() {
        super(XKMSService.class.getResource("/META-INF/wsdl/xkms.wsdl"), SERVICE);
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
