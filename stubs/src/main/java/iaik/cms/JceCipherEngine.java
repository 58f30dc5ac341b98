// Helper of the CMS stand-ins: the engines' common work on a JCA Cipher from the SecurityProvider; for AEAD modes the tag travels apart as MAC.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

abstract class JceCipherEngine {
  private SecurityProvider provider;
  private Cipher cipher;
  private byte[] aad;
  private byte[] mac;
  private boolean encrypt;
  private int tagLength = 12;

  public void setSecurityProvider(SecurityProvider provider) { this.provider = provider; }
  public void setAdditionalAuthData(byte[] aad) { this.aad = aad; }
  public void setMac(byte[] mac) { this.mac = mac; }
  public byte[] getMac() { return mac; }
  public AlgorithmParameters getParameters() { return cipher.getParameters(); }

  private SecurityProvider sp() { return provider != null ? provider : SecurityProvider.getSecurityProvider(); }

  public void initCipher(AlgorithmID alg, int mode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    init(sp().getCipher(alg, mode, key, params), mode);
  }

  public void initCipher(AlgorithmID alg, int mode, Key key, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    init(sp().getCipher(alg, mode, key, spec), mode);
  }

  private void init(Cipher c, int mode) {
    cipher = c;
    encrypt = mode == SecurityProvider.CIPHER_ENCRYPT || mode == SecurityProvider.CIPHER_WRAP;
    try {
      AlgorithmParameters p = c.getParameters();
      if (p != null && "GCM".equalsIgnoreCase(p.getAlgorithm()))
        tagLength = p.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class).getTLen() / 8;
    } catch (GeneralSecurityException e) {
      // keep the CMS default ICV length of 12
    }
    if (aad != null) cipher.updateAAD(aad);
  }

  private boolean aead() { return aad != null || mac != null || cipher.getAlgorithm().matches("(?i).*/(GCM|CCM)/.*"); }

  public byte[] cipher(byte[] data) throws CMSCryptoException {
    try {
      if (!aead()) return cipher.doFinal(data);
      if (encrypt) {
        byte[] out = cipher.doFinal(data);
        mac = Arrays.copyOfRange(out, out.length - tagLength, out.length);
        return Arrays.copyOf(out, out.length - tagLength);
      }
      byte[] in = Arrays.copyOf(data, data.length + (mac == null ? 0 : mac.length));
      if (mac != null) System.arraycopy(mac, 0, in, data.length, mac.length);
      return cipher.doFinal(in);
    } catch (GeneralSecurityException e) {
      throw new CMSCryptoException("Cipher error: " + e.getMessage());
    }
  }

  public InputStream getInputStream(InputStream in) {
    if (!aead()) return new CipherInputStream(in, cipher);
    try {
      return new java.io.ByteArrayInputStream(cipher(in.readAllBytes()));
    } catch (IOException | CMSCryptoException e) {
      throw new CMSRuntimeException("Cannot process content: " + e.getMessage(), e);
    }
  }

  public OutputStream getOutputStream(OutputStream out) {
    if (!aead()) return new CipherOutputStream(out, cipher);
    return new FilterOutputStream(new ByteArrayOutputStream()) {
      public void close() throws IOException {
        try {
          out.write(cipher(((ByteArrayOutputStream) this.out).toByteArray()));
          out.close();
        } catch (CMSCryptoException e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }
}
