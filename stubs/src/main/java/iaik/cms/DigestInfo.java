// Stand-in for the crypto library's iaik.cms.DigestInfo: PKCS#1 DigestInfo SEQUENCE { AlgorithmIdentifier, OCTET STRING }.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {
  private AlgorithmID digestAlgorithm;
  private byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) { this.digestAlgorithm = digestAlgorithm; this.digest = digest; }
  public DigestInfo(byte[] encoded) throws CodingException { this(DerCoder.decode(encoded)); }
  public DigestInfo(ASN1Object obj) throws CodingException {
    digestAlgorithm = new AlgorithmID(obj.getComponentAt(0));
    digest = (byte[]) obj.getComponentAt(1).getValue();
  }

  public AlgorithmID getDigestAlgorithm() { return digestAlgorithm; }
  public byte[] getDigest() { return digest; }
  public boolean checkDigestAlgorithm(AlgorithmID alg) { return alg != null && digestAlgorithm.getAlgorithm().equals(alg.getAlgorithm()); }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return seq;
  }
  public byte[] toByteArray() { return DerCoder.encode(toASN1Object()); }
}
