/*
 * Adds cause-carrying constructors to the IAIK CodingException, setting the cause through
 * initCause after the message-only super constructor.
 */
package pl.pelritec.commons.lang.exception;

import iaik.asn1.CodingException;

public class CodingExceptionWithCause extends CodingException {

	private static final long serialVersionUID = 1L;

	public CodingExceptionWithCause(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public CodingExceptionWithCause(Throwable cause) {
		// A null cause gives a null message; otherwise the message is cause.toString().
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}	
}
