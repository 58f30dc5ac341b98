// Stand-in for the crypto library's iaik.x509.ocsp.ResponseBytes: the typed response inside an OCSPResponse.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

public class ResponseBytes {
  private final Response response;

  public ResponseBytes(Response response) { this.response = response; }
  public ObjectID getResponseType() { return response.getResponseType(); }
  public Response getResponse() { return response; }
}
