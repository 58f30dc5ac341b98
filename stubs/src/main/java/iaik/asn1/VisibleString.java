// Stand-in for the crypto library's iaik.asn1.VisibleString: the ASN.1 VisibleString (US-ASCII contents).
package iaik.asn1;

public class VisibleString extends ASN1String {
  public VisibleString() { this(""); }
  public VisibleString(String value) { super(ASN.VisibleString, "US-ASCII", value); }
}
