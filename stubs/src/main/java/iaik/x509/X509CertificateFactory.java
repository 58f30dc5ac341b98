// Stand-in for the crypto library's iaik.x509.X509CertificateFactory: the IAIK provider's X.509 CertificateFactory, giving iaik.x509 certificates and CRLs.
package iaik.x509;

import java.io.InputStream;
import java.security.cert.*;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class X509CertificateFactory extends CertificateFactorySpi {
  private static CertificateFactory sun() throws CertificateException {
    try {
      return CertificateFactory.getInstance("X.509", "SUN");
    } catch (java.security.NoSuchProviderException e) {
      throw new CertificateException(e);
    }
  }

  public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
    try {
      return new X509Certificate(sun().generateCertificate(in).getEncoded());
    } catch (Exception e) {
      throw e instanceof CertificateException ? (CertificateException) e : new CertificateException(e);
    }
  }

  public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
    List<Certificate> l = new ArrayList<>();
    for (Certificate c : sun().generateCertificates(in)) l.add(new X509Certificate(c.getEncoded()));
    return l;
  }

  public CRL engineGenerateCRL(InputStream in) throws CRLException {
    try {
      return new X509CRL(((java.security.cert.X509CRL) sun().generateCRL(in)).getEncoded());
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
  }

  public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
    List<CRL> l = new ArrayList<>();
    try {
      for (CRL c : sun().generateCRLs(in)) l.add(new X509CRL(((java.security.cert.X509CRL) c).getEncoded()));
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
    return l;
  }

  public CertPath engineGenerateCertPath(InputStream in) throws CertificateException { return sun().generateCertPath(in); }
  public CertPath engineGenerateCertPath(InputStream in, String encoding) throws CertificateException { return sun().generateCertPath(in, encoding); }
  public CertPath engineGenerateCertPath(List<? extends Certificate> certs) throws CertificateException { return sun().generateCertPath(certs); }
}
