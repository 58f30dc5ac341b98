// Stand-in for the crypto library's iaik.asn1.EncodeListener: called just before an object is encoded.
package iaik.asn1;

public interface EncodeListener {
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
