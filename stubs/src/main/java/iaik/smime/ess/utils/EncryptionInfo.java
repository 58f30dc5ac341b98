// Stand-in for the crypto library's iaik.smime.ess.utils.EncryptionInfo: what a mail list agent envelopes an expanded message with.
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

public class EncryptionInfo {
  private final OriginatorInfo originatorInfo;
  private final RecipientInfo[] recipientInfos;
  private final AlgorithmID contentEncryptionAlgorithm;
  private final int keyLength;

  public EncryptionInfo(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos, AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this.originatorInfo = originatorInfo;
    this.recipientInfos = recipientInfos;
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    this.keyLength = keyLength;
  }

  public OriginatorInfo getOriginatorInfo() { return originatorInfo; }
  public RecipientInfo[] getRecipientInfos() { return recipientInfos; }
  public AlgorithmID getContentEncryptionAlgorithm() { return contentEncryptionAlgorithm; }
  public int getKeyLength() { return keyLength; }
}
