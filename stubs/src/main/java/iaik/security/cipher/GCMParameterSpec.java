// Stand-in for the crypto library's iaik.security.cipher.GCMParameterSpec: AES-GCM parameters (additional data, nonce, tag length or expected tag).
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class GCMParameterSpec implements AlgorithmParameterSpec {
  private final byte[] aad, nonce, mac;
  private final int tagLength;

  public GCMParameterSpec(byte[] aad, byte[] nonce) { this(aad, nonce, 16); }
  public GCMParameterSpec(byte[] aad, byte[] nonce, int tagLength) { this.aad = aad; this.nonce = nonce; this.tagLength = tagLength; mac = null; }
  public GCMParameterSpec(byte[] aad, byte[] nonce, byte[] mac) { this.aad = aad; this.nonce = nonce; this.mac = mac; tagLength = mac.length; }

  public byte[] getAdditionalAuthenticatedData() { return aad; }
  public byte[] getNonce() { return nonce; }
  public byte[] getMac() { return mac; }
  public int getMacLength() { return tagLength; }
}
