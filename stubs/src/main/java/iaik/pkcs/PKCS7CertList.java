// Stand-in for the crypto library's iaik.pkcs.PKCS7CertList: a certificates-only PKCS#7 SignedData (degenerate), read and written with the JDK's certificate paths.
package iaik.pkcs;

import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class PKCS7CertList {
  private X509Certificate[] certificates = new X509Certificate[0];

  public PKCS7CertList() { }
  public PKCS7CertList(InputStream in) throws IOException, PKCSParsingException {
    try {
      CertPath p = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(in, "PKCS7");
      certificates = new X509Certificate[p.getCertificates().size()];
      for (int i = 0; i < certificates.length; i++) certificates[i] = new X509Certificate(p.getCertificates().get(i).getEncoded());
    } catch (Exception e) {
      throw new PKCSParsingException("Cannot read PKCS#7 certificate list: " + e.getMessage(), e);
    }
  }

  public X509Certificate[] getCertificateList() { return certificates; }
  public void setCertificateList(X509Certificate[] certificates) { this.certificates = certificates; }

  public void writeTo(OutputStream os) throws IOException {
    try {
      os.write(CertificateFactory.getInstance("X.509", "SUN").generateCertPath(Arrays.<Certificate>asList(certificates)).getEncoded("PKCS7"));
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException("Cannot write PKCS#7 certificate list: " + e.getMessage(), e);
    }
  }
}
