/*
 * JAX-WS client for the DSS web service, described by a WSDL bundled on the classpath. The
 * no-argument constructor uses that bundled WSDL and the DSSService name. Both getDSSPort methods
 * return a DSSPortType proxy for the DSSPort port, and one of them also takes features.
 */
package oasis.names.tc.dss._1_0.core.schema_wsdl;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DSSService", 
                  wsdlLocation = "/META-INF/wsdl/dss.wsdl",
                  targetNamespace = "urn:oasis:names:tc:dss:1.0:core:schema#wsdl") 
public class DSSService extends Service {

    private final static URL DSSSERVICE_WSDL_LOCATION;

    private final static QName SERVICE = new QName("urn:oasis:names:tc:dss:1.0:core:schema#wsdl", "DSSService");
    /**
     * Both getDSSPort variants pass this port name, so the proxy is bound to that port in the
     * WSDL.
     */
    private final static QName DSSPort = new QName("urn:oasis:names:tc:dss:1.0:core:schema#wsdl", "DSSPort");
    static {
        // The WSDL location is resolved once, when the class loads. Class.getResource returns null
        // if the resource is not on the classpath.
        URL url = DSSService.class.getResource("/META-INF/wsdl/dss.wsdl");
        DSSSERVICE_WSDL_LOCATION = url;
    }

    /**
     * Lets a caller use another WSDL copy or service name in place of the bundled defaults.
     */
    public DSSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DSSService() {
        super(DSSSERVICE_WSDL_LOCATION, SERVICE);
    }
    

    /**
     *
     * @return
     *     returns DSSPortType
     */
    @WebEndpoint(name = "DSSPort")
    public DSSPortType getDSSPort() {
        return super.getPort(DSSPort, DSSPortType.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DSSPortType
     */
    @WebEndpoint(name = "DSSPort")
    public DSSPortType getDSSPort(WebServiceFeature... features) {
        return super.getPort(DSSPort, DSSPortType.class, features);
    }

}
