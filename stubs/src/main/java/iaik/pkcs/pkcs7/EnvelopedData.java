// Stand-in for the crypto library's iaik.pkcs.pkcs7.EnvelopedData: PKCS#7 EnvelopedData, made and opened with BouncyCastle's CMS classes.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.security.PrivateKey;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnvelopedData {
  private static final BouncyCastleProvider BC = new BouncyCastleProvider();
  private byte[] content;
  private AlgorithmID contentEncryptionAlgorithm;
  private RecipientInfo[] recipients = new RecipientInfo[0];
  private CMSEnvelopedData enveloped;

  public EnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithm) {
    this.content = content;
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
  }

  /** Reads an EnvelopedData structure (the content of its ContentInfo). */
  public EnvelopedData(ASN1Object obj) throws PKCSParsingException {
    try {
      org.bouncycastle.asn1.ASN1Object o = org.bouncycastle.asn1.ASN1Object.fromByteArray(DerCoder.encode(obj));
      enveloped = new CMSEnvelopedData(new ContentInfo(CMSObjectIdentifiers.envelopedData, o));
    } catch (Exception e) {
      throw new PKCSParsingException("Bad EnvelopedData: " + e.getMessage(), e);
    }
  }

  public void setRecipientInfos(RecipientInfo[] recipients) { this.recipients = recipients; enveloped = null; }

  /** Decrypts the content with the recipient's private key (the recipientInfo index is not needed: BouncyCastle finds the matching one). */
  public void setupCipher(PrivateKey key, int recipientInfoIndex) throws PKCSException {
    for (Object r : enveloped.getRecipientInfos().getRecipients()) {
      try {
        content = ((RecipientInformation) r).getContent(key, BC);
        return;
      } catch (Exception notThisOne) {
        // try the next recipient
      }
    }
    throw new PKCSException("No recipient can be decrypted with the given key");
  }

  public byte[] getContent() { return content; }

  public ASN1Object toASN1Object() throws PKCSException {
    try {
      if (enveloped == null) {
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        // Each RecipientInfo's keyEncryptionAlgorithm is ignored here, while the library encrypts
        // with it.
        for (RecipientInfo r : recipients) g.addKeyTransRecipient(r.certificate);
        enveloped = g.generate(new CMSProcessableByteArray(content), contentEncryptionAlgorithm.getAlgorithm().getID(), BC);
      }
      return DerCoder.decode(enveloped.getContentInfo().getContent().getDERObject().getEncoded());
    } catch (Exception e) {
      throw new PKCSException("Cannot make EnvelopedData: " + e.getMessage(), e);
    }
  }

  /** Describes the structure: content-encryption algorithm and recipients (with details, each recipient's issuer and serial number). */
  public String toString(boolean detailed) {
    StringBuilder sb = new StringBuilder("EnvelopedData: ");
    if (enveloped != null) {
      java.util.Collection<?> rs = enveloped.getRecipientInfos().getRecipients();
      sb.append(enveloped.getEncryptionAlgOID()).append(", ").append(rs.size()).append(" recipient(s)");
      if (detailed) for (Object r : rs) {
        java.security.cert.X509CertSelector id = ((RecipientInformation) r).getRID();
        sb.append("\n  recipient: ").append(id.getIssuerAsString()).append(" #").append(id.getSerialNumber());
      }
    } else {
      sb.append(contentEncryptionAlgorithm).append(", ").append(recipients.length).append(" recipient(s)");
      if (detailed) for (RecipientInfo r : recipients)
        sb.append("\n  recipient: ").append(r.certificate.getIssuerX500Principal()).append(" #").append(r.certificate.getSerialNumber());
    }
    return sb.toString();
  }
}
