// Stand-in for the crypto library's iaik.cms.ByteArrayAuthCipherEngine: authenticated en/decryption of a byte array; the MAC is kept apart.
package iaik.cms;

public interface ByteArrayAuthCipherEngine extends ByteArrayCipherEngine {
  byte[] getMac();
  void setMac(byte[] mac);
}
