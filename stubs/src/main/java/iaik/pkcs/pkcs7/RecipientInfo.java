// Stand-in for the crypto library's iaik.pkcs.pkcs7.RecipientInfo: a recipient (certificate, key transport algorithm) of a PKCS#7 EnvelopedData.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

public class RecipientInfo {
  final X509Certificate certificate;
  final AlgorithmID keyEncryptionAlgorithm;

  public RecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm) {
    this.certificate = certificate;
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
  }

  public X509Certificate getCertificate() { return certificate; }
  public AlgorithmID getKeyEncryptionAlgorithm() { return keyEncryptionAlgorithm; }
}
