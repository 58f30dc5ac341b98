// Stand-in for the crypto library's iaik.cms.ContentStream: a CMS content type read from / written to streams.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;

public interface ContentStream {
  void decode(InputStream in) throws IOException, CMSParsingException;
  ObjectID getContentType();
  int getBlockSize();
  void setBlockSize(int blockSize);
  ASN1Object toASN1Object() throws CMSException;
  String toString(boolean verbose);
}
