// Stand-in for the crypto library's iaik.cms.InputStreamCipherEngine: en/decrypts the data read through a stream.
package iaik.cms;

public interface InputStreamCipherEngine {
  java.security.AlgorithmParameters getParameters();
  java.io.InputStream getInputStream(java.io.InputStream in);
}
