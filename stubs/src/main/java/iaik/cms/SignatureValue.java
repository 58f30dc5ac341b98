// Stand-in for the crypto library's iaik.cms.SignatureValue: the signature OCTET STRING of a SignerInfo.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import java.io.IOException;
import java.io.InputStream;

public class SignatureValue {
  private byte[] value;

  public SignatureValue(byte[] value) { this.value = value; }
  public SignatureValue(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) throw new CodingException("SignatureValue is no OCTET STRING");
    value = (byte[]) obj.getValue();
  }
  public SignatureValue(InputStream in) throws IOException { this(in, false); }
  public SignatureValue(InputStream in, boolean keepEncoding) throws IOException {
    value = DerStreams.of(in).readOctetStringByteArray();
  }

  public byte[] getValue() { return value; }
  public void clearEncoded() { }
  public ASN1Object toASN1Object() { return new OCTET_STRING(value); }
}
