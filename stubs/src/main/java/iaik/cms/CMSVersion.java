// Stand-in for the crypto library's iaik.cms.CMSVersion: the CMSVersion INTEGER of a CMS structure.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class CMSVersion {
  private int version;

  public CMSVersion(int version) { this.version = version; }
  public CMSVersion(ASN1Object obj) throws CodingException {
    if (!(obj instanceof INTEGER)) throw new CodingException("CMSVersion is no INTEGER");
    version = ((BigInteger) obj.getValue()).intValue();
  }
  public CMSVersion(InputStream in) throws IOException { this(in, false); }
  public CMSVersion(InputStream in, boolean keepEncoding) throws IOException {
    version = DerStreams.of(in).readInteger().intValue();
  }

  public int getVersion() { return version; }
  public byte[] getEncoded() { return DerCoder.encode(toASN1Object()); }
  public ASN1Object toASN1Object() { return new INTEGER(version); }
  public String toString() { return String.valueOf(version); }
}
