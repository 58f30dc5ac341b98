// Stand-in for the crypto library's iaik.asn1.IA5String: the ASN.1 IA5String (US-ASCII contents).
package iaik.asn1;

public class IA5String extends ASN1String {
  public IA5String() { this(""); }
  public IA5String(String value) { super(ASN.IA5String, "US-ASCII", value); }
}
