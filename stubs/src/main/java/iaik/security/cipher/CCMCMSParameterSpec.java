// Stand-in for the crypto library's iaik.security.cipher.CCMCMSParameterSpec: AES-CCM parameters for CMS (data length, additional data, nonce, tag length or expected tag).
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class CCMCMSParameterSpec implements AlgorithmParameterSpec {
  private final long dataLength;
  private final byte[] aad, nonce, mac;
  private final int tagLength;

  public CCMCMSParameterSpec(long dataLength, byte[] aad, byte[] nonce, int tagLength) {
    this.dataLength = dataLength; this.aad = aad; this.nonce = nonce; this.tagLength = tagLength; mac = null;
  }
  public CCMCMSParameterSpec(long dataLength, byte[] aad, byte[] nonce, byte[] mac) {
    this.dataLength = dataLength; this.aad = aad; this.nonce = nonce; this.mac = mac; tagLength = mac == null ? 12 : mac.length;
  }

  public long getDataLength() { return dataLength; }
  public byte[] getAdditionalAuthenticatedData() { return aad; }
  public byte[] getNonce() { return nonce; }
  public byte[] getMac() { return mac; }
  public int getMacLength() { return tagLength; }
}
