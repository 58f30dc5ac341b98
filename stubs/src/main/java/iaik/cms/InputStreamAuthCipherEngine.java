// Stand-in for the crypto library's iaik.cms.InputStreamAuthCipherEngine: authenticated en/decryption of a stream; the MAC is kept apart.
package iaik.cms;

public interface InputStreamAuthCipherEngine extends InputStreamCipherEngine {
  byte[] getMac();
  void setMac(byte[] mac);
}
