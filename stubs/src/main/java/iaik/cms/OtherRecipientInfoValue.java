// Stand-in for the crypto library's iaik.cms.OtherRecipientInfoValue: base of the value of an OtherRecipientInfo (RFC 5652 6.2.5).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;

public abstract class OtherRecipientInfoValue {
  private SecurityProvider securityProvider;

  public abstract ObjectID getType();
  public abstract void decode(ASN1Object obj) throws CodingException;
  public abstract ASN1Object toASN1Object() throws CodingException;
  public abstract SecretKey decryptKey(Key key, KeyIdentifier keyIdentifier, String keyAlgorithmName) throws CMSException, InvalidKeyException;
  public abstract void encryptKey(SecretKey key) throws CMSException;
  public abstract byte[] getEncryptedKey(KeyIdentifier keyIdentifier) throws CMSException;
  public abstract KeyIdentifier[] getRecipientIdentifiers();
  public abstract boolean isRecipientInfoFor(KeyIdentifier keyIdentifier);
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

  public AlgorithmID getKeyEncryptionAlgorithm() { return null; }
  public SecurityProvider getSecurityProvider() { return securityProvider; }
  public void setSecurityProvider(SecurityProvider securityProvider) { this.securityProvider = securityProvider; }
}
