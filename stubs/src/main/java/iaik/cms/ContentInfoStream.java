// Stand-in for the crypto library's iaik.cms.ContentInfoStream: ContentInfo ::= SEQUENCE { contentType, [0] EXPLICIT content } written from a ContentStream.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.io.IOException;
import java.io.OutputStream;

public class ContentInfoStream {
  public static final ObjectID OID_AUTH_ENVELOPED_DATA = new ObjectID("1.2.840.113549.1.9.16.1.23", "id-ct-authEnvelopedData");
  public static final ObjectID OID_COMPRESSED_DATA = new ObjectID("1.2.840.113549.1.9.16.1.9", "id-ct-compressedData");

  private final ContentStream content;

  public ContentInfoStream(ContentStream content) { this.content = content; }

  public ContentStream getContent() { return content; }
  public ObjectID getContentType() { return content.getContentType(); }

  public ASN1Object toASN1Object() throws CMSException {
    boolean stream = content.getBlockSize() > 0;
    SEQUENCE seq = new SEQUENCE(stream);
    seq.addComponent(content.getContentType());
    CON_SPEC tagged = new CON_SPEC(0, content.toASN1Object());
    tagged.setIndefiniteLength(stream);
    seq.addComponent(tagged);
    return seq;
  }

  public void writeTo(OutputStream os) throws IOException, CMSException {
    DerCoder.encodeTo(toASN1Object(), os);
  }

  public void writeTo(OutputStream os, int blockSize) throws IOException, CMSException {
    content.setBlockSize(blockSize);
    writeTo(os);
  }
}
