// Stand-in for the crypto library's iaik.asn1.UNIString: the ASN.1 UNIString (UTF-32BE contents).
package iaik.asn1;

public class UNIString extends ASN1String {
  public UNIString() { this(""); }
  public UNIString(String value) { super(ASN.UNIString, "UTF-32BE", value); }
}
