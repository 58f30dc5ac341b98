// Stand-in for the crypto library's iaik.asn1.ASN1Type: a structure convertible to and from an ASN1Object.
package iaik.asn1;

public interface ASN1Type {
  ASN1Object toASN1Object() throws CodingException;
  void decode(ASN1Object obj) throws CodingException;
}
