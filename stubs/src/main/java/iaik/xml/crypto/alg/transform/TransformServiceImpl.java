// Stand-in for the crypto library's transform-service base (iaik.xml.crypto.alg.transform): JSR 105 TransformService plumbing around setParameterSpec/getAlgorithmParameters of a subclass (the XSLT transform).
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import org.w3c.dom.Node;

public abstract class TransformServiceImpl extends TransformService {
    protected abstract void setParameterSpec(AlgorithmParameterSpec param) throws InvalidAlgorithmParameterException;

    /** The parameters read from the ds:Transform element: one XSLTTransformParameterImpl per child element. */
    protected abstract void setParameterSpec(List params) throws InvalidAlgorithmParameterException;

    public abstract List getAlgorithmParameters();

    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
        setParameterSpec(params);
    }

    public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        List params = new ArrayList();
        for (Node n = ((DOMStructure) parent).getNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                params.add(new XSLTTransformParameterImpl(n));
            }
        }
        setParameterSpec(params);
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        Node transform = ((DOMStructure) parent).getNode();
        for (Object p : getAlgorithmParameters()) {
            transform.appendChild(transform.getOwnerDocument().importNode(((XSLTTransformParameterImpl) p).getStylesheet(), true));
        }
    }

    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        try {
            ((OctetStreamData) transform(data, context)).getOctetStream().transferTo(os);
        } catch (IOException e) {
            throw new TransformException(e);
        }
        return null;
    }

    public boolean isFeatureSupported(String feature) {
        return false;
    }
}
