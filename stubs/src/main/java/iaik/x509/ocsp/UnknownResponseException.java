// Stand-in for the crypto library's iaik.x509.ocsp.UnknownResponseException: an OCSP response of a type with no class here.
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {
  public UnknownResponseException(String msg) { super(msg); }
}
