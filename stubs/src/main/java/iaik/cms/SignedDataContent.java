// Stand-in for the crypto library's iaik.cms.SignedDataContent: the content source a SignerInfo takes its digest from.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

public interface SignedDataContent {
  byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;
}
