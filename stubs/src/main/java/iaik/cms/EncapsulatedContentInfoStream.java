// Stand-in for the crypto library's iaik.cms.EncapsulatedContentInfoStream: SEQUENCE { eContentType, [0] EXPLICIT OCTET STRING OPTIONAL } with streamed content.
package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncapsulatedContentInfoStream {
  protected ObjectID contentType_;
  protected InputStream contentData_;
  protected int blockSize_ = 2048;

  protected EncapsulatedContentInfoStream() { }
  public EncapsulatedContentInfoStream(ObjectID contentType) { contentType_ = contentType; }
  public EncapsulatedContentInfoStream(InputStream content, ObjectID contentType) { contentData_ = content; contentType_ = contentType; }
  public EncapsulatedContentInfoStream(InputStream in) throws IOException, CMSParsingException { this(in, false); }
  public EncapsulatedContentInfoStream(InputStream in, boolean keepEncoding) throws IOException, CMSParsingException {
    decode(DerStreams.of(in));
  }

  /** Reads the structure; the content octets (primitive or constructed) are collected and handed out as a stream. */
  protected void decode(DerInputStream derIn) throws IOException, CMSParsingException {
    DerInputStream seq = derIn.readSequence();
    contentType_ = seq.readObjectID();
    if (seq.nextTag() == -1) { contentData_ = null; return; }
    DerInputStream content = seq.readContextSpecific();
    ASN1Object oct = AsnCodec.decode(content);
    if (!(oct instanceof OCTET_STRING)) throw new CMSParsingException("Encapsulated content is no OCTET STRING");
    contentData_ = new ByteArrayInputStream(((OCTET_STRING) oct).getWholeValue());
    content.readEOC();
  }

  public ObjectID getContentType() { return contentType_; }
  public boolean hasContent() { return contentData_ != null; }
  public InputStream getContentInputStream() { return contentData_; }
  public int getBlockSize() { return blockSize_; }
  public void setBlockSize(int blockSize) { blockSize_ = blockSize; }

  public ASN1Object toASN1Object() throws CMSException {
    if (contentType_ == null) throw new CMSException("Content type of EncapsulatedContentInfo not set");
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
    seq.addComponent(contentType_);
    if (contentData_ != null) {
      ASN1Object octets = blockSize_ > 0 ? new OCTET_STRING(contentData_, blockSize_) : readAll();
      CON_SPEC tagged = new CON_SPEC(0, octets);
      tagged.setIndefiniteLength(blockSize_ > 0);
      seq.addComponent(tagged);
    }
    return seq;
  }

  private OCTET_STRING readAll() throws CMSException {
    try {
      return new OCTET_STRING(contentData_.readAllBytes());
    } catch (IOException e) {
      throw new CMSException("Error reading content: " + e.getMessage());
    }
  }

  public String toString() { return toString(false); }
  public String toString(boolean detailed) {
    return "ContentType: " + (contentType_ == null ? "-" : contentType_.getName()) + (contentData_ == null ? "\nNo content!" : "\ncontent as stream");
  }
}
