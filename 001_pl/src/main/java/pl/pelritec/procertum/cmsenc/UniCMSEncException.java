/*
 * Checked PKIException subtype for CMS encryption failures; every constructor only forwards to the
 * parent, wrapping a cause, attaching a PKIErrorCode with message arguments, or both.
 */
package pl.pelritec.procertum.cmsenc;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątki operacji szyfrowania CMS wykorzystujących biblioteki IAIK.
 *
 */

@SuppressWarnings("serial")
public class UniCMSEncException extends PKIException {
	
	public UniCMSEncException(PKIException e) {
		super(e);
	}
	
	public UniCMSEncException(Exception e) {
		super(e);
	}
	
	public UniCMSEncException(Exception e, PKIErrorCode errorCode, String... args) {
		super(e, errorCode, args);
	}
	
	public UniCMSEncException(PKIErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

}
