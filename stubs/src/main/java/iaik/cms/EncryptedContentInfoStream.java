// Stand-in for the crypto library's iaik.cms.EncryptedContentInfoStream: EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm, [0] IMPLICIT OCTET STRING OPTIONAL }, en/decrypted through the SecurityProvider's cipher engines.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;

public class EncryptedContentInfoStream {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected ObjectID contentType_;
  protected AlgorithmID contentEncryptionAlgorithm_;
  protected int blockSize_ = 2048;
  /** 1: encrypted content present (or to be written), 2: content transported apart. */
  protected int fakeLength_ = 1;
  protected SecurityProvider securityProvider_;
  /** The cipher engine once set up (a ByteArrayCipherEngine and InputStreamCipherEngine). */
  Object cipher_;
  /** The (encrypted or plain) content stream; both names are read by the content types. */
  InputStream inputStream;
  InputStream contentStream;
  private InputStream parsed;
  private boolean authEncrypted;
  private byte[] aad;
  private byte[] mac;

  protected EncryptedContentInfoStream() { }
  public EncryptedContentInfoStream(ObjectID contentType, InputStream content) { this(); contentType_ = contentType; setInputStream(content); }
  public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) { this(); contentType_ = contentType; contentEncryptionAlgorithm_ = contentEncryptionAlgorithm; }
  public EncryptedContentInfoStream(InputStream in) throws IOException, CMSParsingException { this(); decode(in); }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = DerStreams.of(in).readSequence();
    contentType_ = seq.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(seq);
    decodeContent(seq);
  }

  /** Reads [0] encrypted content (if any), the algorithm already being known. */
  public void parse(DerInputStream derIn) throws IOException, CMSParsingException { decodeContent(derIn); }

  void decodeContent(DerInputStream derIn) throws IOException, CMSParsingException {
    if (derIn.nextTag() == -1) { fakeLength_ = 2; return; }
    if (derIn.readContextSpecific(4) != 0) throw new CMSParsingException("Invalid tag of encrypted content");
    setStream(new ByteArrayInputStream(((OCTET_STRING) AsnCodec.decode(derIn)).getWholeValue()));
    fakeLength_ = 1;
  }

  private void setStream(InputStream in) { inputStream = contentStream = parsed = in; }

  /** The stream last put in place (callers may wrap either field). */
  private InputStream stream() { return inputStream != parsed ? inputStream : contentStream; }

  /** The cipher engine once set up (null before). */
  protected Object cipherEngine() { return cipher_; }
  public ObjectID getContentType() { return contentType_; }
  public AlgorithmID getContentEncryptionAlgorithm() { return contentEncryptionAlgorithm_; }
  public boolean hasContent() { return stream() != null; }
  public void setInputStream(InputStream in) { setStream(in); }
  public InputStream getInputStream() {
    InputStream in = stream();
    return cipher_ == null || in == null ? in : ((InputStreamCipherEngine) cipher_).getInputStream(in);
  }
  public int getMode() { return fakeLength_ == 2 ? EXPLICIT : IMPLICIT; }
  public void setMode(int mode) { fakeLength_ = mode == EXPLICIT ? 2 : 1; }
  public int getBlockSize() { return blockSize_; }
  public void setBlockSize(int blockSize) { blockSize_ = blockSize; }
  public SecurityProvider getSecurityProvider() { return securityProvider_; }
  public void setSecurityProvider(SecurityProvider sp) { securityProvider_ = sp; }
  public void setAuthEncrypted(boolean authEncrypted) { this.authEncrypted = authEncrypted; }
  public void setAuthenticatedEncryption(boolean authEncrypted) { this.authEncrypted = authEncrypted; }
  public void setAdditionalAuthenticatedData(byte[] aad) { this.aad = aad; }
  public byte[] getMac() { return cipher_ instanceof InputStreamAuthCipherEngine ? ((InputStreamAuthCipherEngine) cipher_).getMac() : mac; }
  public void setMac(byte[] mac) {
    this.mac = mac;
    if (cipher_ instanceof InputStreamAuthCipherEngine) ((InputStreamAuthCipherEngine) cipher_).setMac(mac);
  }

  SecurityProvider sp() { return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider(); }

  private void engine(AlgorithmID alg, int mode, Key key, Object params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityProvider sp = sp();
    if (authEncrypted) {
      cipher_ = params instanceof AlgorithmParameterSpec || params == null
          ? sp.getInputStreamAuthCipherEngine(alg, mode, key, (AlgorithmParameterSpec) params, aad)
          : sp.getInputStreamAuthCipherEngine(alg, mode, key, (AlgorithmParameters) params, aad);
      if (mac != null) ((InputStreamAuthCipherEngine) cipher_).setMac(mac);
    } else {
      cipher_ = params instanceof AlgorithmParameterSpec || params == null
          ? sp.getInputStreamCipherEngine(alg, mode, key, (AlgorithmParameterSpec) params)
          : sp.getInputStreamCipherEngine(alg, mode, key, (AlgorithmParameters) params);
    }
  }

  /** Encryption with the given algorithm and key. */
  public void setupCipher(AlgorithmID alg, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm_ = alg;
    engine(alg, SecurityProvider.CIPHER_ENCRYPT, key, params);
  }
  public void setupCipher(AlgorithmID alg, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm_ = alg;
    engine(alg, SecurityProvider.CIPHER_ENCRYPT, key, params);
  }
  /** Encryption with a fresh key of the given length (-1: the algorithm's default); returns the key. */
  public SecretKey setupCipher(AlgorithmID alg, int keyLength) throws NoSuchAlgorithmException {
    return setupCipher(alg, keyLength, null);
  }
  public SecretKey setupCipher(AlgorithmID alg, int keyLength, AlgorithmParameterSpec params) throws NoSuchAlgorithmException {
    SecretKey key = sp().generateKey(alg, keyLength);
    try {
      setupCipher(alg, key, params);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException("Cannot set up " + alg.getName() + ": " + e.getMessage());
    }
    return key;
  }
  /** Decryption with the content encryption algorithm read. */
  public void setupCipher(Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    engine(contentEncryptionAlgorithm_, SecurityProvider.CIPHER_DECRYPT, key, params);
  }
  public void setupCipher(Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    engine(contentEncryptionAlgorithm_, SecurityProvider.CIPHER_DECRYPT, key, params);
  }
  public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    try {
      setupCipher(key, (AlgorithmParameterSpec) null);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CMSException("Cannot set up decryption: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    if (contentEncryptionAlgorithm_ == null) throw new CMSException("contentEncryptionAlgorithm field not set!");
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
    seq.addComponent(contentType_);
    seq.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    InputStream in = getInputStream();
    if (fakeLength_ != 2 && in != null) {
      CON_SPEC content = new CON_SPEC(0, new OCTET_STRING(in, blockSize_ > 0 ? blockSize_ : 2048), true);
      content.setIndefiniteLength(true);
      seq.addComponent(content);
    }
    return seq;
  }

  public String toString() {
    return "ContentType: " + (contentType_ == null ? "-" : contentType_.getName()) + "\nContentEncryptionAlgorithm: " + contentEncryptionAlgorithm_;
  }
}
