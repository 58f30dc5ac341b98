// Stand-in for the crypto library's iaik.cms.InputStreamCipherEngine: en/decrypts the data read through a stream.
package iaik.cms;

public interface InputStreamCipherEngine {
  java.security.AlgorithmParameters getParameters();
  java.io.InputStream getInputStream(java.io.InputStream in);
  /** The stream of the en/decrypted data read from in (bufferSize is the read block of the caller). */
  default java.io.InputStream cipher(java.io.InputStream in, int bufferSize) { return getInputStream(in); }
}
