// Stand-in for the crypto library's iaik.asn1.T61String: the ASN.1 T61String (ISO-8859-1 contents).
package iaik.asn1;

public class T61String extends ASN1String {
  public T61String() { this(""); }
  public T61String(String value) { super(ASN.T61String, "ISO-8859-1", value); }
}
