// Stand-in for the crypto library's iaik.asn1.SEQUENCE: ordered components, DER encoded.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {
  public SEQUENCE() { asnType = ASN.SEQUENCE; }
  public SEQUENCE(boolean indefiniteLength) { this(); indefinite_length = indefiniteLength; }
}
