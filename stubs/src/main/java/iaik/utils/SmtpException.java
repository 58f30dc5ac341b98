// Stand-in for the crypto library's iaik.utils.SmtpException: a mail sending failure.
package iaik.utils;

public class SmtpException extends Exception {
  public SmtpException() { }
  public SmtpException(String msg) { super(msg); }
}
