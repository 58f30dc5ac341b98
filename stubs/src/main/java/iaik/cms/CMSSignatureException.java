// Stand-in for the crypto library's iaik.cms.CMSSignatureException: a signature could not be made or checked (a java.security.SignatureException), naming the signer.
package iaik.cms;

public class CMSSignatureException extends java.security.SignatureException {
  private CertificateIdentifier signerId;

  public CMSSignatureException() { }
  public CMSSignatureException(String msg) { super(msg); }
  public CMSSignatureException(Exception cause) { super(cause.toString()); initCause(cause); }
  public CMSSignatureException(String msg, CertificateIdentifier signerId) { super(msg); this.signerId = signerId; }
  public CMSSignatureException(Exception cause, CertificateIdentifier signerId) { this(cause); this.signerId = signerId; }
  public CMSSignatureException(String msg, Exception cause, CertificateIdentifier signerId) {
    this(msg, signerId);
    initCause(cause);
  }

  public CertificateIdentifier getSignerIdentifier() { return signerId; }
  public CertificateIdentifier getSignerID() { return signerId; }
  /** The exception this one reports, if any. */
  public Exception getWrappedException() { return getCause() instanceof Exception ? (Exception) getCause() : null; }
}
