// Stand-in for the crypto library's iaik.tsp.MessageImprint: SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING } (RFC 3161).
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class MessageImprint {
  private AlgorithmID hashAlgorithm;
  private byte[] hashedMessage;

  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    if (hashAlgorithm == null || hashedMessage == null) throw new NullPointerException("Hash algorithm and hash must not be null");
    this.hashAlgorithm = hashAlgorithm;
    this.hashedMessage = hashedMessage;
  }

  public MessageImprint(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE) || obj.countComponents() != 2) throw new CodingException("MessageImprint must be a SEQUENCE of two");
    hashAlgorithm = new AlgorithmID(obj.getComponentAt(0));
    ASN1Object hash = obj.getComponentAt(1);
    if (!(hash instanceof OCTET_STRING)) throw new CodingException("hashedMessage is no OCTET STRING");
    hashedMessage = (byte[]) hash.getValue();
  }

  /** The digest of data with the given algorithm, through the JCA. */
  public static byte[] calculateHash(byte[] data, AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return algorithm.getMessageDigestInstance().digest(data);
  }

  public AlgorithmID getHashAlgorithm() { return hashAlgorithm; }
  public byte[] getHashedMessage() { return hashedMessage; }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(hashAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(hashedMessage));
    return seq;
  }

  public boolean equals(Object o) {
    if (!(o instanceof MessageImprint)) return false;
    MessageImprint m = (MessageImprint) o;
    return hashAlgorithm.getAlgorithm().equals(m.hashAlgorithm.getAlgorithm()) && Arrays.equals(hashedMessage, m.hashedMessage);
  }
  public int hashCode() { return Arrays.hashCode(hashedMessage); }

  public String toString() {
    return "hashAlgorithm: " + hashAlgorithm.getName() + ", hashedMessage: " + new java.math.BigInteger(1, hashedMessage).toString(16);
  }
}
