// Stand-in for the crypto library's iaik.x509.ocsp.Response: base of the typed responses an OCSPResponse carries.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

public abstract class Response {
  public abstract ObjectID getResponseType();
  public abstract byte[] getEncoded();
  /** The name of the response type. */
  public String getName() { return getResponseType().getName(); }
}
