// Stand-in for the crypto library's iaik.cms.CompressedDataStream: CompressedData ::= SEQUENCE { version, compressionAlgorithm, encapContentInfo } (RFC 3274), zlib through the SecurityProvider.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedDataStream implements ContentStream {
  public static final ObjectID contentType = ContentInfoStream.OID_COMPRESSED_DATA;

  protected AlgorithmID compressionAlgorithm_ = CMSAlgorithmID.zlib_compress;
  protected ObjectID encapsulatedContentType_ = ObjectID.cms_data;
  protected InputStream content_;
  protected int blockSize_ = 2048;
  protected SecurityProvider securityProvider_;

  protected CompressedDataStream() { }
  public CompressedDataStream(InputStream content, AlgorithmID compressionAlgorithm) {
    content_ = content;
    compressionAlgorithm_ = compressionAlgorithm;
  }
  public CompressedDataStream(InputStream in) throws IOException, CMSParsingException { decode(in); }

  SecurityProvider sp() { return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider(); }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = DerStreams.of(in).readSequence();
    seq.readInteger();
    compressionAlgorithm_ = new AlgorithmID(seq);
    EncapsulatedContentInfoStream eci = new EncapsulatedContentInfoStream(seq);
    encapsulatedContentType_ = eci.getContentType();
    try {
      content_ = eci.hasContent() ? sp().getInputStreamCompressEngine(compressionAlgorithm_, eci.getContentInputStream(), SecurityProvider.DECOMPRESS, blockSize_).getInputStream() : null;
    } catch (NoSuchAlgorithmException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /** The (uncompressed) content. */
  public InputStream getInputStream() { return content_; }
  public void setInputStream(InputStream in) { content_ = in; }
  public AlgorithmID getCompressionAlgorithm() { return compressionAlgorithm_; }
  public ObjectID getEncapsulatedContentType() { return encapsulatedContentType_; }
  public ObjectID getContentType() { return contentType; }
  public int getBlockSize() { return blockSize_; }
  public void setBlockSize(int blockSize) { blockSize_ = blockSize; }
  public SecurityProvider getSecurityProvider() { return securityProvider_; }
  public void setSecurityProvider(SecurityProvider sp) { securityProvider_ = sp; }

  public ASN1Object toASN1Object() throws CMSException {
    InputStream compressed;
    try {
      compressed = sp().getInputStreamCompressEngine(compressionAlgorithm_, content_, SecurityProvider.COMPRESS, blockSize_).getInputStream();
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException(e.getMessage());
    }
    EncapsulatedContentInfoStream eci = new EncapsulatedContentInfoStream(compressed, encapsulatedContentType_);
    eci.setBlockSize(blockSize_);
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
    seq.addComponent(new INTEGER(0));
    seq.addComponent(compressionAlgorithm_.toASN1Object());
    seq.addComponent(eci.toASN1Object());
    return seq;
  }

  public String toString() { return toString(false); }
  public String toString(boolean verbose) { return "CompressedData, " + compressionAlgorithm_ + ", content type " + encapsulatedContentType_.getName(); }
}
