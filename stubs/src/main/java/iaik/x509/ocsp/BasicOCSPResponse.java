// Stand-in for the crypto library's iaik.x509.ocsp.BasicOCSPResponse: a basic OCSP response, read and verified with BouncyCastle's ASN.1 classes and the JCA.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.CertificateException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;

public class BasicOCSPResponse extends Response {
  public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
  static final String NONCE = "1.3.6.1.5.5.7.48.1.2";
  private org.bouncycastle.asn1.ocsp.BasicOCSPResponse r;

  public BasicOCSPResponse() { }
  public BasicOCSPResponse(byte[] der) throws CodingException { decode(Der.bc(der)); }

  public void decode(ASN1Object obj) throws CodingException { decode(Der.bc(obj)); }
  private void decode(org.bouncycastle.asn1.ASN1Object o) throws CodingException {
    try {
      r = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(o);
    } catch (IllegalArgumentException e) {
      throw new CodingException("Not a BasicOCSPResponse: " + e.getMessage(), e);
    }
  }

  public ObjectID getResponseType() { return responseType; }
  public byte[] getEncoded() { return Der.encode(r); }
  public ASN1Object toASN1Object() { return Der.iaik(r); }

  public ResponderID getResponderID() { return new ResponderID(r.getTbsResponseData().getResponderID()); }
  public Date getProducedAt() { return SingleResponse.date(r.getTbsResponseData().getProducedAt()); }
  public byte[] getSignature() { return r.getSignature().getBytes(); }
  public AlgorithmID getSignatureAlgorithm() throws CodingException { return new AlgorithmID(Der.iaik(r.getSignatureAlgorithm())); }

  /** The nonce of the response (contents of the nonce extension's OCTET STRING), null if none. */
  public byte[] getNonce() {
    org.bouncycastle.asn1.x509.X509Extensions ext = r.getTbsResponseData().getResponseExtensions();
    X509Extension e = ext == null ? null : ext.getExtension(new DERObjectIdentifier(NONCE));
    if (e == null) return null;
    byte[] v = e.getValue().getOctets();
    try {
      return ASN1OctetString.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(v)).getOctets();
    } catch (Exception notWrapped) {
      return v;
    }
  }

  public SingleResponse[] getSingleResponses() {
    ASN1Sequence s = r.getTbsResponseData().getResponses();
    SingleResponse[] a = new SingleResponse[s.size()];
    for (int i = 0; i < a.length; i++) a[i] = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(s.getObjectAt(i)));
    return a;
  }

  /** The single response for the certificate the request named by CertID. */
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    if (reqCert.getType() != ReqCert.CERT_ID) throw new OCSPException("Only CertID requests are supported");
    for (SingleResponse s : getSingleResponses()) if (s.getCertID().equals(reqCert.getReqCert())) return s;
    return null;
  }

  /** The single response for cert issued by issuer; each response's CertID is rebuilt with its own hash algorithm. */
  public SingleResponse getSingleResponse(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate issuer, AlgorithmID hashAlgorithm) throws OCSPException {
    try {
      for (SingleResponse s : getSingleResponses()) {
        BigInteger serial = s.getCertID().getSerialNumber();
        if (!serial.equals(cert.getSerialNumber())) continue;
        String hash = hashAlgorithm != null ? hashAlgorithm.getAlgorithm().getID() : s.getCertID().id.getHashAlgorithm().getObjectId().getId();
        if (new CertID(hash, issuer.getSubjectX500Principal().getEncoded(), issuer.getPublicKey(), serial).equals(s.getCertID())) return s;
      }
      return null;
    } catch (NoSuchAlgorithmException e) {
      throw new OCSPException(e.toString());
    }
  }

  public boolean containsCertificates() { return r.getCerts() != null && r.getCerts().size() > 0; }

  public X509Certificate[] getCertificates() throws CertificateException {
    ASN1Sequence s = r.getCerts();
    X509Certificate[] a = new X509Certificate[s == null ? 0 : s.size()];
    for (int i = 0; i < a.length; i++) a[i] = new X509Certificate(Der.encode(s.getObjectAt(i)));
    return a;
  }

  /** Verifies the signature with the included certificates and gives the one that signed. */
  public X509Certificate verify() throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, OCSPException {
    X509Certificate[] certs;
    try {
      certs = getCertificates();
    } catch (CertificateException e) {
      throw new OCSPException("Bad certificate in response: " + e.getMessage());
    }
    if (certs.length == 0) throw new OCSPException("Response contains no certificates");
    for (X509Certificate c : certs) if (verify(c.getPublicKey())) return c;
    throw new SignatureException("Response not signed by any of its certificates");
  }

  public boolean verify(PublicKey key) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    Signature sig = Signature.getInstance(r.getSignatureAlgorithm().getObjectId().getId());
    sig.initVerify(key);
    sig.update(Der.encode(r.getTbsResponseData()));
    try {
      return sig.verify(getSignature());
    } catch (SignatureException wrongKey) {
      return false;
    }
  }

  public String toString() { return "BasicOCSPResponse from " + getResponderID() + ", producedAt " + getProducedAt(); }
}
