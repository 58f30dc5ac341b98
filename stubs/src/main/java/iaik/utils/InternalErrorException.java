// Stand-in for the crypto library's iaik.utils.InternalErrorException: an unexpected internal failure (unchecked).
package iaik.utils;

public class InternalErrorException extends RuntimeException {
  public InternalErrorException() { }
  public InternalErrorException(String msg) { super(msg); }
  public InternalErrorException(Throwable cause) { super(cause); }
  public InternalErrorException(String msg, Throwable cause) { super(msg, cause); }
}
