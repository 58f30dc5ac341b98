/*
 * Checked exception for failures while creating a signature, with the four standard constructors
 * passing message and cause to Exception.
 */
package pl.pelritec.ws.handler.signature.exception;

public class CreateSignatureException extends Exception {
	private static final long serialVersionUID = -892543068315647138L;

	public CreateSignatureException() {
		super();
	}

	public CreateSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public CreateSignatureException(String message) {
		super(message);
	}

	public CreateSignatureException(Throwable cause) {
		super(cause);
	}

}
