// Stand-in for the crypto library's iaik.cms.CompressedData: the CompressedData content type (RFC 3274) held in memory.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompressedData extends CompressedDataStream implements Content {
  private byte[] content;

  public CompressedData() { blockSize_ = -1; }
  public CompressedData(byte[] content, AlgorithmID compressionAlgorithm) {
    this();
    this.content = content;
    compressionAlgorithm_ = compressionAlgorithm;
  }
  public CompressedData(ASN1Object obj) throws CMSParsingException { this(); decode(obj); }
  public CompressedData(InputStream in) throws IOException, CMSParsingException { this(); decode(in); }

  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  public void decode(InputStream in) throws IOException, CMSParsingException {
    super.decode(in);
    if (content_ != null) content = content_.readAllBytes();
  }

  public byte[] getContent() { return content; }
  public InputStream getInputStream() { return content == null ? null : new ByteArrayInputStream(content); }

  public ASN1Object toASN1Object() throws CMSException {
    content_ = getInputStream();
    return super.toASN1Object();
  }

  public byte[] getEncoded() throws CMSException { return DerCoder.encode(toASN1Object()); }
}
