// Stand-in for the crypto library's iaik.cms.UnknownOtherRecipientInfoValue: an OtherRecipientInfo of an unregistered type, kept as read.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import java.security.Key;
import javax.crypto.SecretKey;

public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownOtherRecipientInfoValue(ObjectID type) { this.type = type; }

  public ObjectID getType() { return type; }
  public void decode(ASN1Object obj) { value = obj; }
  public ASN1Object toASN1Object() { return value; }
  public SecretKey decryptKey(Key key, KeyIdentifier id, String alg) throws CMSException { throw new CMSException("Unknown recipient info type " + type); }
  public void encryptKey(SecretKey key) throws CMSException { throw new CMSException("Unknown recipient info type " + type); }
  public byte[] getEncryptedKey(KeyIdentifier id) throws CMSException { throw new CMSException("Unknown recipient info type " + type); }
  public KeyIdentifier[] getRecipientIdentifiers() { return new KeyIdentifier[0]; }
  public boolean isRecipientInfoFor(KeyIdentifier id) { return false; }
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) { return null; }
  public String toString() { return "OtherRecipientInfo of unknown type " + type; }
}
