// Stand-in for the crypto library's XPath filtering transform (iaik.xml.crypto.alg.transform): Santuario's.
package iaik.xml.crypto.alg.transform;

public class XPathTransformService extends DelegatingTransformService {
    public XPathTransformService() {
        super(javax.xml.crypto.dsig.Transform.XPATH);
    }
}
