// Stand-in for the crypto library's iaik.asn1.PrintableString: the ASN.1 PrintableString (US-ASCII contents).
package iaik.asn1;

public class PrintableString extends ASN1String {
  public PrintableString() { this(""); }
  public PrintableString(String value) { super(ASN.PrintableString, "US-ASCII", value); }
}
