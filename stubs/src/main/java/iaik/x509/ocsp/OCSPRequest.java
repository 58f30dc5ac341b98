// Stand-in for the crypto library's iaik.x509.ocsp.OCSPRequest: an unsigned OCSP request, encoded with BouncyCastle's ASN.1 classes.
package iaik.x509.ocsp;

import iaik.asn1.DerCoder;
import iaik.x509.V3Extension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

public class OCSPRequest {
  private Request[] requests = new Request[0];
  private byte[] nonce;
  private final List<V3Extension> extensions = new ArrayList<>();

  public void setRequestList(Request[] requests) { this.requests = requests; }
  public Request[] getRequestList() { return requests; }
  public void setNonce(byte[] nonce) { this.nonce = nonce; }
  public byte[] getNonce() { return nonce; }
  public void addExtension(V3Extension e) { extensions.add(e); }

  public byte[] getEncoded() {
    ASN1EncodableVector list = new ASN1EncodableVector();
    for (Request r : requests) {
      if (!(r.getReqCert().getReqCert() instanceof CertID)) throw new IllegalArgumentException("Only CertID requests are supported");
      list.add(new org.bouncycastle.asn1.ocsp.Request(((CertID) r.getReqCert().getReqCert()).id, null));
    }
    Vector<DERObjectIdentifier> oids = new Vector<>();
    Vector<X509Extension> values = new Vector<>();
    if (nonce != null) {
      oids.add(new DERObjectIdentifier(BasicOCSPResponse.NONCE));
      values.add(new X509Extension(false, new DEROctetString(new DEROctetString(nonce).getDEREncoded())));
    }
    for (V3Extension e : extensions) {
      oids.add(new DERObjectIdentifier(e.getObjectID().getID()));
      try {
        values.add(new X509Extension(e.isCritical(), new DEROctetString(DerCoder.encode(e.toASN1Object()))));
      } catch (iaik.x509.X509ExtensionException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    TBSRequest tbs = new TBSRequest(null, new DERSequence(list), oids.isEmpty() ? null : new X509Extensions(oids, values));
    return new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null).getDEREncoded();
  }
}
