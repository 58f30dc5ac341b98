// Stand-in helper for the crypto library's transform services (iaik.xml.crypto.alg.transform): a JSR 105 TransformService handing on to one of Santuario's.
package iaik.xml.crypto.alg.transform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

public abstract class DelegatingTransformService extends TransformService {
    private static final java.security.Provider RI = new org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI();
    private final TransformService impl;

    /** Santuario's service for the algorithm (got through its provider, so that it knows its algorithm URI). */
    protected DelegatingTransformService(String algorithm) {
        try {
            this.impl = TransformService.getInstance(algorithm, "DOM", RI);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
        impl.init(params);
    }

    public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        impl.init(parent, context);
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        impl.marshalParams(parent, context);
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return impl.getParameterSpec();
    }

    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        return impl.transform(data, context);
    }

    public Data transform(Data data, XMLCryptoContext context, java.io.OutputStream os) throws TransformException {
        return impl.transform(data, context, os);
    }

    public boolean isFeatureSupported(String feature) {
        return impl.isFeatureSupported(feature);
    }

    /** Parses octets into the node set of the document (attributes included, comments left out). */
    protected Iterator parse(OctetStreamData data) throws TransformException {
        try {
            InputStream in = data.getOctetStream();
            org.w3c.dom.Document doc = iaik.xml.crypto.utils.DOMUtils.parse(in == null ? new ByteArrayInputStream(new byte[0]) : in);
            return new iaik.xml.filter.impl.dsig.Traverser(doc, false, true);
        } catch (Exception e) {
            throw new TransformException(e);
        }
    }
}
