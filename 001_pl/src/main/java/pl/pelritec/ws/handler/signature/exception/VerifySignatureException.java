/*
 * Checked exception for a failed signature verification; verifySign wraps every error in it, so
 * the specific message usually sits in the cause.
 */
package pl.pelritec.ws.handler.signature.exception;

public class VerifySignatureException extends Exception {
	private static final long serialVersionUID = -6621891976218262034L;

	  public VerifySignatureException() {
		    super();
		  }

		  public VerifySignatureException(String message, Throwable cause) {
		    super(message, cause);
		  }

		  public VerifySignatureException(String message) {
		    super(message);
		  }

		  public VerifySignatureException(Throwable cause) {
		    super(cause);
		  }

	
}
