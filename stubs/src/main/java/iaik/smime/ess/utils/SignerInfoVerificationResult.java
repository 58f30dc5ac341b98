// Stand-in for the crypto library's iaik.smime.ess.utils.SignerInfoVerificationResult: the outcome of checking one signer (0 unchecked, 1 valid, 2 invalid); setVerificationStatus and setException stand in for its package-private a(int) and a(Exception).
package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;

public class SignerInfoVerificationResult {
  private final CertificateIdentifier signerID;
  private int status;
  private Exception exception;

  public SignerInfoVerificationResult(CertificateIdentifier signerID) { this.signerID = signerID; }

  void setVerificationStatus(int status) { this.status = status; }
  void setException(Exception exception) { this.exception = exception; }

  public CertificateIdentifier getSignerID() { return signerID; }
  public int getVerificationStatus() { return status; }
  public Exception getException() { return exception; }
  public String toString() { return signerID + ": " + (status == 1 ? "valid" : status == 2 ? "invalid" : "not verified") + (exception == null ? "" : " (" + exception + ")"); }
}
