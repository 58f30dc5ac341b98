// Stand-in for the crypto library's iaik.security.dh.ESDHKEKParameterSpec: key-wrap algorithm, KEK length and partyAInfo for the ESDH key derivation (RFC 2631).
package iaik.security.dh;

import iaik.asn1.ObjectID;
import java.security.spec.AlgorithmParameterSpec;

public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {
  private final ObjectID keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  public ObjectID getKeyWrapAlgorithm() { return keyWrapAlgorithm; }
  public int getKeyLength() { return keyLength; }
  public byte[] getPartyAInfo() { return partyAInfo; }
  public void setPartyAInfo(byte[] partyAInfo) { this.partyAInfo = partyAInfo; }
}
