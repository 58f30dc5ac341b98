// Stand-in for the crypto library's iaik.smime.ess.utils.SignedReceiptException: no signed receipt may or can be made (reason code 0..5).
package iaik.smime.ess.utils;

public class SignedReceiptException extends Exception {
  private final int reason;
  public SignedReceiptException(int reason) { this(reason, "Signed receipt refused, reason " + reason); }
  public SignedReceiptException(int reason, String msg) { super(msg); this.reason = reason; }
  public int getReason() { return reason; }
}
