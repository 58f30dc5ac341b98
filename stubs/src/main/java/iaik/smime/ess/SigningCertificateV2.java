// Stand-in for the crypto library's iaik.smime.ess.SigningCertificateV2: the signing-certificate-v2 attribute (RFC 5035) with ESSCertIDv2 entries.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class SigningCertificateV2 extends SigningCertificate {
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

  public SigningCertificateV2() { }
  public SigningCertificateV2(ASN1Object obj) throws CodingException { super(obj); }
  public SigningCertificateV2(ESSCertIDv2[] certIDs) { super(certIDs); }
  public SigningCertificateV2(Certificate[] certs, boolean useDefaultHash) throws NoSuchAlgorithmException, CertificateException {
    super(certs, null, useDefaultHash, null);
  }
  public SigningCertificateV2(Certificate[] certs, AlgorithmID hashAlgorithm, boolean useDefaultHash, SecurityProvider provider)
      throws NoSuchAlgorithmException, CertificateException {
    super(certs, hashAlgorithm, useDefaultHash, provider);
  }

  public ObjectID getAttributeType() { return oid; }

  void validateIds(ESSCertID[] certIDs) {
    if (certIDs == null) return;
    for (ESSCertID id : certIDs)
      if (id.getVersion() != 2) throw new IllegalArgumentException("Only V2 ESSCertIDs allowed for SigningCertificateV2 attribute");
  }

  ESSCertID createCertID(Certificate cert, AlgorithmID hashAlgorithm, boolean useDefaultHash, SecurityProvider provider)
      throws CertificateException, NoSuchAlgorithmException {
    return hashAlgorithm == null ? new ESSCertIDv2(cert, useDefaultHash, provider) : new ESSCertIDv2(hashAlgorithm, cert, useDefaultHash, provider);
  }

  ESSCertID decodeCertID(ASN1Object obj) throws CodingException { return new ESSCertIDv2(obj); }
}
