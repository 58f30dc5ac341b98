// Stand-in for the crypto library's iaik.cms.SignerIdentifier: CHOICE { IssuerAndSerialNumber, [0] SubjectKeyIdentifier }.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import java.io.IOException;
import java.io.InputStream;

public class SignerIdentifier extends RecipientIdentifier {
  static {
    // the standard signed attributes of signers are decoded into their own value classes
    Attribute.register(CMSContentType.oid, CMSContentType.class);
    Attribute.register(CMSMessageDigest.oid, CMSMessageDigest.class);
    Attribute.register(SigningTime.oid, SigningTime.class);
    Attribute.register(SignatureTimeStampToken.oid, SignatureTimeStampToken.class);
  }

  public SignerIdentifier(CertificateIdentifier id) { super(id); }
  public SignerIdentifier(ASN1Object obj) throws CodingException { super(obj); }
  public SignerIdentifier(InputStream in) throws IOException, CodingException { this(in, false); }
  public SignerIdentifier(InputStream in, boolean keepEncoding) throws IOException, CodingException {
    decode(DerStreams.of(in));
  }

  /** Nothing is cached: the identifier is encoded afresh each time. */
  public void clearEncoded() { }
}
