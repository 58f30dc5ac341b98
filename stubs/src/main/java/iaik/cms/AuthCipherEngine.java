// Stand-in for the crypto library's iaik.cms.AuthCipherEngine: en/decrypts a stream while authenticating it (AES-GCM/CCM).
package iaik.cms;

public interface AuthCipherEngine {
  java.security.AlgorithmParameters getParameters();
  java.io.OutputStream getOutputStream(java.io.OutputStream out);
  byte[] getMac();
  void setMac(byte[] mac);
}
