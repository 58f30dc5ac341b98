// Stand-in for the crypto library's iaik.cms.ByteArrayCipherEngine: en/decrypts a byte array at once.
package iaik.cms;

public interface ByteArrayCipherEngine {
  java.security.AlgorithmParameters getParameters();
  byte[] cipher(byte[] data) throws CMSCryptoException;
}
