// Stand-in for the crypto library's iaik.cms.DataStream: the CMS Data content type (an OCTET STRING) read and written as a stream.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataStream implements ContentStream {
  protected InputStream inputStream_;
  protected int blockSize_ = 2048;

  protected DataStream() { }
  public DataStream(InputStream content, int blockSize) { inputStream_ = content; blockSize_ = blockSize; }
  public DataStream(InputStream in) throws IOException, CMSParsingException { decode(in); }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream derIn = DerStreams.of(in);
    try {
      inputStream_ = new ByteArrayInputStream(((OCTET_STRING) AsnCodec.decode(derIn)).getWholeValue());
    } catch (ClassCastException e) {
      throw new CMSParsingException("Data content is no OCTET STRING: " + e.getMessage());
    }
  }

  public InputStream getInputStream() { return inputStream_; }
  public ObjectID getContentType() { return ObjectID.cms_data; }
  public int getBlockSize() { return blockSize_; }
  public void setBlockSize(int blockSize) { blockSize_ = blockSize; }
  public ASN1Object toASN1Object() throws CMSException { return new OCTET_STRING(inputStream_, blockSize_); }
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
  public String toString() { return toString(false); }
  public String toString(boolean verbose) { return "Data content stream"; }
}
