// Stand-in for the crypto library's iaik.asn1.BMPString: the ASN.1 BMPString (UTF-16BE contents).
package iaik.asn1;

public class BMPString extends ASN1String {
  public BMPString() { this(""); }
  public BMPString(String value) { super(ASN.BMPString, "UTF-16BE", value); }
}
