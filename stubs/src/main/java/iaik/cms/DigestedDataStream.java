// Stand-in for the crypto library's iaik.cms.DigestedDataStream: DigestedData ::= SEQUENCE { version, digestAlgorithm, encapContentInfo, digest OCTET STRING } with streamed content.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestedDataStream implements ContentStream {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int version_;
  protected int mode_ = IMPLICIT;
  protected int blockSize_ = 2048;
  protected ObjectID contentType_;
  protected EncapsulatedContentInfoStream encapContentInfo_;
  protected AlgorithmID digestAlgorithm_;
  protected SecurityProvider securityProvider_;
  /** The digest carried in the structure, and the one computed over the content. */
  protected byte[] digest;
  protected byte[] contentDigest;
  private InputStreamHashEngine hashEngine;
  private InputStream contentIn;

  protected DigestedDataStream() { }
  public DigestedDataStream(InputStream in) throws IOException, CMSParsingException { decode(in); }

  private SecurityProvider sp() { return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider(); }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream derIn = DerStreams.of(in).readSequence();
    version_ = derIn.readInteger().intValue();
    digestAlgorithm_ = new AlgorithmID(derIn);
    encapContentInfo_ = new EncapsulatedContentInfoStream(derIn);
    contentType_ = encapContentInfo_.getContentType();
    if (encapContentInfo_.hasContent()) {
      try {
        hashEngine = sp().getInputStreamHashEngine(digestAlgorithm_, encapContentInfo_.getContentInputStream());
      } catch (NoSuchAlgorithmException e) {
        throw new CMSParsingException("No digest " + digestAlgorithm_.getName() + ": " + e.getMessage());
      }
      contentIn = hashEngine.getInputStream();
    } else {
      mode_ = EXPLICIT;
    }
    digest = derIn.readOctetStringByteArray();
  }

  public InputStream getInputStream() { return contentIn; }
  public void setInputStream(InputStream in) throws NoSuchAlgorithmException {
    hashEngine = sp().getInputStreamHashEngine(digestAlgorithm_, in);
    contentIn = hashEngine.getInputStream();
  }

  /** True if the digest in the structure matches the content read (call after reading it). */
  public boolean verify() throws CMSException {
    if (contentDigest == null) {
      if (hashEngine == null) throw new CMSException("No content to verify");
      contentDigest = hashEngine.getHash();
    }
    return MessageDigest.isEqual(digest, contentDigest);
  }

  public byte[] getDigest() { return digest; }
  public AlgorithmID getDigestAlgorithm() { return digestAlgorithm_; }
  public ObjectID getEncapsulatedContentType() { return contentType_; }
  public ObjectID getContentType() { return ObjectID.cms_digestedData; }
  public int getVersion() { return version_; }
  public int getMode() { return mode_; }
  public int getBlockSize() { return blockSize_; }
  public void setBlockSize(int blockSize) { blockSize_ = blockSize; }
  public SecurityProvider getSecurityProvider() { return securityProvider_; }
  public void setSecurityProvider(SecurityProvider sp) { securityProvider_ = sp; }
  public ASN1Object toASN1Object() throws CMSException { return toASN1Object(blockSize_); }

  /**
   * This stub always throws, so nothing is ever encoded here; the library's DigestedDataStream
   * encodes the DigestedData structure.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    throw new CMSException("A DigestedDataStream read from a stream is not encoded again");
  }

  public String toString() { return toString(false); }
  public String toString(boolean verbose) { return "DigestedData, digest algorithm " + digestAlgorithm_; }
}
