// Stand-in for the crypto library's iaik.x509.ocsp.OCSPResponse: an OCSP response (status and typed response), parsed with BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.OutputStream;

public class OCSPResponse {
  public static final int successful = 0, malformedRequest = 1, internalError = 2, tryLater = 3, sigRequired = 5,
      unauthorized = 6;
  private final int status;
  private ResponseBytes responseBytes;
  private final byte[] encoded;

  public OCSPResponse(byte[] der) throws CodingException, UnknownResponseException {
    encoded = der;
    org.bouncycastle.asn1.ocsp.OCSPResponse r;
    try {
      r = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(Der.bc(der));
    } catch (IllegalArgumentException e) {
      throw new CodingException("Not an OCSPResponse: " + e.getMessage(), e);
    }
    status = r.getResponseStatus().getValue().intValue();
    if (r.getResponseBytes() != null) {
      String type = r.getResponseBytes().getResponseType().getId();
      if (!BasicOCSPResponse.responseType.getID().equals(type)) throw new UnknownResponseException("Unknown response type " + type);
      responseBytes = new ResponseBytes(new BasicOCSPResponse(r.getResponseBytes().getResponse().getOctets()));
    }
  }
  public OCSPResponse(ASN1Object obj) throws CodingException, UnknownResponseException { this(iaik.asn1.DerCoder.encode(obj)); }

  public int getResponseStatus() { return status; }
  public ResponseBytes getResponseBytes() { return responseBytes; }
  public Response getResponse() { return responseBytes == null ? null : responseBytes.getResponse(); }
  public ObjectID getResponseType() { return responseBytes == null ? null : responseBytes.getResponseType(); }
  public byte[] getEncoded() { return encoded.clone(); }
  public void writeTo(OutputStream os) throws IOException { os.write(encoded); }
  public ASN1Object toASN1Object() throws CodingException { return iaik.asn1.DerCoder.decode(encoded); }
  public String toString() { return "OCSPResponse status " + status + (responseBytes == null ? "" : ": " + getResponse()); }
}
