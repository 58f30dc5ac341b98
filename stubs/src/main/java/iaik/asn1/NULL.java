// Stand-in for the crypto library's iaik.asn1.NULL: the ASN.1 NULL.
package iaik.asn1;

public class NULL extends ASN1Object {
  public NULL() { asnType = ASN.NULL; }

  public Object getValue() { return null; }
  public void setValue(Object v) { }
  byte[] contents() { return new byte[0]; }
  public String toString() { return "NULL"; }
}
