// Stand-in for the crypto library's enveloped-signature transform (iaik.xml.crypto.alg.transform): Santuario's.
package iaik.xml.crypto.alg.transform;

public class EnvelopedSignatureTransformService extends DelegatingTransformService {
    public EnvelopedSignatureTransformService() {
        super(javax.xml.crypto.dsig.Transform.ENVELOPED);
    }
}
