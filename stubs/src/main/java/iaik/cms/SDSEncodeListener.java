// Stand-in for the crypto library's iaik.cms.SDSEncodeListener: told before and after a SignedDataStream computes its signatures.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.io.OutputStream;

public abstract class SDSEncodeListener {
  private AlgorithmID[] digestAlgorithms;
  private OutputStream outputStream;

  protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;
  protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;

  /** Digest algorithms the listener wants computed over the content, besides the signers' ones. */
  public AlgorithmID[] getDigestAlgorithms() { return digestAlgorithms; }
  public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) { this.digestAlgorithms = digestAlgorithms; }

  /** Stream that receives a copy of the content as it is read. */
  public OutputStream getOutputStream() { return outputStream; }
  public void setOutputStream(OutputStream os) { this.outputStream = os; }
}
