// Stand-in for the crypto library's iaik.cms.AsnCodec: raw DER/BER read and decode helpers of the CMS package.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.io.IOException;
import java.io.InputStream;

final class AsnCodec {
  private AsnCodec() { }

  /** The object the encoding holds; an encoding that cannot be read is a programming error here. */
  static ASN1Object decode(byte[] encoded) {
    try {
      return DerCoder.decode(encoded);
    } catch (CodingException e) {
      throw new CMSRuntimeException("Cannot decode cached encoding: " + e.getMessage(), e);
    }
  }

  /** The next object of the stream; one that cannot be decoded is a parsing error of the content. */
  static ASN1Object decode(InputStream in) throws IOException, CMSParsingException {
    try {
      return DerCoder.decode(in);
    } catch (CodingException e) {
      throw new CMSParsingException("Content parsing error: " + e.toString());
    }
  }

  /** The complete encoding of the next object of the stream. */
  static byte[] readEncoded(InputStream in) throws CodingException, IOException {
    return DerCoder.encode(DerCoder.decode(in));
  }
}
