/*
 * Checked exception thrown when checking the application's integrity fails. It adds no state of
 * its own, and each constructor passes its arguments unchanged to the matching Exception
 * constructor, including the four-argument form that controls suppression and whether the stack
 * trace is writable.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.code.signature.exception;

/**
 * Wyjątek informujący, że wystąpił błąd podczas sprawdzania integralności aplikacji. 
 *
 */
public class ApplicationIntegrityException extends Exception {

	private static final long serialVersionUID = 6258872611619453253L;

	/**
	 * Domyślny konstruktor.
	 */
	public ApplicationIntegrityException() {
	}

	public ApplicationIntegrityException(String message) {
		super(message);
	}

	public ApplicationIntegrityException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationIntegrityException(Throwable cause) {
		super(cause);
	}

	public ApplicationIntegrityException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
