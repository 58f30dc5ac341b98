// Stand-in for the crypto library's iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10 certification request, read and checked with BouncyCastle.
package iaik.pkcs.pkcs10;

import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class CertificateRequest {
  private final PKCS10CertificationRequest req;

  public CertificateRequest(byte[] der) throws PKCSParsingException {
    try {
      req = new PKCS10CertificationRequest(der);
    } catch (RuntimeException e) {
      throw new PKCSParsingException("Bad PKCS#10 request: " + e.getMessage(), e);
    }
  }
  public CertificateRequest(InputStream in) throws IOException, PKCSParsingException { this(read(in)); }

  private static byte[] read(InputStream in) throws IOException, PKCSParsingException {
    try {
      return DerCoder.encode(DerCoder.decode(in));
    } catch (iaik.asn1.CodingException e) {
      throw new PKCSParsingException("Bad PKCS#10 request: " + e.getMessage(), e);
    }
  }

  public byte[] toByteArray() { return req.getDEREncoded(); }
  public void writeTo(OutputStream os) throws IOException { os.write(toByteArray()); }
  public String toString() { return "CertificateRequest for " + req.getCertificationRequestInfo().getSubject(); }
}
