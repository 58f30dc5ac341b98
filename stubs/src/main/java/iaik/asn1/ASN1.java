// Stand-in for the crypto library's iaik.asn1.ASN1: an ASN1Object together with its DER encoding.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1 {
  private ASN1Object object;
  private byte[] encoded;

  public ASN1(byte[] der) throws CodingException {
    encoded = der;
    object = DerCoder.decode(der);
  }

  public ASN1(InputStream in) throws CodingException {
    try {
      DerInputStream din = in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in);
      encoded = din.readTLV();
    } catch (IOException e) {
      throw new ASN1$1(this, "Cannot read ASN.1 object: " + e.getMessage(), e);
    }
    object = DerCoder.decode(encoded);
  }

  public ASN1(ASN1Object obj) throws CodingException {
    object = obj;
    encoded = DerCoder.encode(obj);
  }

  public ASN1Object toASN1Object() { return object; }
  public byte[] toByteArray() { return encoded; }
  public void writeTo(OutputStream os) throws IOException { os.write(encoded); }
  public int countComponents() { return object.countComponents(); }
  public ASN1Object getComponentAt(int index) throws CodingException { return object.getComponentAt(index); }
  public String toString() { return object.toString(); }
}
