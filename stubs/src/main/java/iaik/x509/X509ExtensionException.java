// Stand-in for the crypto library's iaik.x509.X509ExtensionException: an X.509 extension could not be coded.
package iaik.x509;

public class X509ExtensionException extends Exception {
  public X509ExtensionException() { }
  public X509ExtensionException(String msg) { super(msg); }
}
