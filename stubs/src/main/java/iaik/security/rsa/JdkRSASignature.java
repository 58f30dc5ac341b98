// Helper of the iaik.security.rsa stand-ins: a provider signature class that hands the work on to the JDK's (SunRsaSign) PKCS#1 v1.5 signature.
package iaik.security.rsa;

import java.security.*;

abstract class JdkRSASignature extends SignatureSpi {
  private final Signature sig;

  JdkRSASignature(String algorithm) { this(algorithm, "SunRsaSign"); }

  JdkRSASignature(String algorithm, String provider) {
    try {
      sig = Signature.getInstance(algorithm, provider);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException { sig.initVerify(key); }
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException { sig.initSign(key); }
  protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException { sig.initSign(key, random); }
  protected void engineUpdate(byte b) throws SignatureException { sig.update(b); }
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { sig.update(b, off, len); }
  protected byte[] engineSign() throws SignatureException { return sig.sign(); }
  protected boolean engineVerify(byte[] signature) throws SignatureException { return sig.verify(signature); }
  @Deprecated protected void engineSetParameter(String param, Object value) { throw new InvalidParameterException("No parameters"); }
  @Deprecated protected Object engineGetParameter(String param) { return null; }
}
