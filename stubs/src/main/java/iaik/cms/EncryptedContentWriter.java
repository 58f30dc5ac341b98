// Stand-in for the crypto library's iaik.cms.EncryptedContentWriter: writes an EncryptedContentInfo (BER, indefinite length) while encrypting the data written to it.
package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;

public class EncryptedContentWriter extends OutputStream {
  private final ObjectID contentType;
  private final OutputStream out;
  private final EncryptedContentInfoStream info;
  private OutputStream cipherOut;
  private boolean passThroughClose = true, headerWritten, closed;

  public EncryptedContentWriter(ObjectID contentType, OutputStream out) {
    this.contentType = contentType;
    this.out = out;
    this.info = new EncryptedContentInfoStream(contentType, (AlgorithmID) null);
  }

  public void setPassThroughClose(boolean passThroughClose) { this.passThroughClose = passThroughClose; }
  public SecurityProvider getSecurityProvider() { return info.getSecurityProvider(); }
  public void setSecurityProvider(SecurityProvider sp) { info.setSecurityProvider(sp); }
  public void setAuthenticatedEncryption(boolean auth) { info.setAuthenticatedEncryption(auth); }
  public void setAdditionalAuthenticatedData(byte[] aad) { info.setAdditionalAuthenticatedData(aad); }
  public byte[] getMac() { return info.getMac(); }

  public SecretKey setupCipher(AlgorithmID alg, int keyLength) throws NoSuchAlgorithmException { return info.setupCipher(alg, keyLength); }
  public SecretKey setupCipher(AlgorithmID alg, int keyLength, AlgorithmParameterSpec params) throws NoSuchAlgorithmException {
    return info.setupCipher(alg, keyLength, params);
  }
  public void setupCipher(AlgorithmID alg, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException { info.setupCipher(alg, key, params); }
  public void setupCipher(AlgorithmID alg, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException { info.setupCipher(alg, key, params); }

  private void writeHeader() throws IOException {
    if (headerWritten) return;
    headerWritten = true;
    out.write(new byte[] { 0x30, (byte) 0x80 });
    out.write(DerCoder.encode(contentType));
    out.write(DerCoder.encode(info.getContentEncryptionAlgorithm().toASN1Object()));
    out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
    // the ciphertext goes out as the primitive pieces of a constructed [0] IMPLICIT OCTET STRING
    cipherOut = ((JceCipherEngine) info.cipher_).getOutputStream(new OutputStream() {
      public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
      public void write(byte[] b, int off, int len) throws IOException { DataOutputStream.writeOctets(out, b, off, len); }
      public void close() throws IOException { out.flush(); }
    });
  }

  public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
  public void write(byte[] b, int off, int len) throws IOException { writeHeader(); cipherOut.write(b, off, len); }
  public void flush() throws IOException { writeHeader(); out.flush(); }

  public void close() throws IOException {
    if (closed) return;
    closed = true;
    writeHeader();
    cipherOut.close();
    out.write(new byte[] { 0, 0, 0, 0 });
    if (passThroughClose) out.close(); else out.flush();
  }

  public String toString() { return info.toString(); }
}
