// Stand-in for the crypto library's iaik.cms.Content: a CMS content type held in memory.
package iaik.cms;

import iaik.asn1.ASN1Object;

public interface Content extends ContentStream {
  void decode(ASN1Object obj) throws CMSParsingException;
  byte[] getEncoded() throws CMSException;
}
