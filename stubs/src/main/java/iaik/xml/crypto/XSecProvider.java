// Stand-in for the crypto library's XML-security JCA provider (iaik.xml.crypto.XSecProvider): JSR 105 "DOM" factories and transforms, handed on to Santuario.
package iaik.xml.crypto;

import java.security.Provider;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;

public class XSecProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public XSecProvider() {
        super("XSecProvider", "1.0", "XML Signature (JSR 105 DOM) and XAdES provider");
        for (Service s : new XMLDSigRI().getServices()) {
            if (s.getType().equals("TransformService")) {
                put("TransformService." + s.getAlgorithm(), s.getClassName());
                put("TransformService." + s.getAlgorithm() + " MechanismType", "DOM");
            }
        }
        put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactoryImpl");
        put("KeyInfoFactory.DOM", "org.apache.jcp.xml.dsig.internal.dom.DOMKeyInfoFactory");
        put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature", "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
        put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116", "iaik.xml.crypto.alg.transform.XPathTransformService");
    }

    /** Whether JAXP resolves to the JDK's own XSLT processor rather than a Xalan on the class path. */
    public static boolean useJDKsXercesXalan() {
        return javax.xml.transform.TransformerFactory.newInstance().getClass().getName().startsWith("com.sun");
    }

    /** An installed provider other than this one offering the service ("Type.Algorithm"), or null. */
    public static Provider getDelegationProvider(String service, Provider exclude) throws java.security.NoSuchAlgorithmException {
        for (Provider p : java.security.Security.getProviders()) {
            if (!(p instanceof XSecProvider) && p != exclude && p.getService(service.substring(0, service.indexOf('.')), service.substring(service.indexOf('.') + 1)) != null) {
                return p;
            }
        }
        return null;
    }

    public static String getSysProperty(String name) {
        return System.getProperty(name);
    }
}
