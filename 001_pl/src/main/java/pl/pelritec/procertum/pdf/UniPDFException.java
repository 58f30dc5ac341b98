/*
 * Checked PDF-processing exception built on PKIException, created either from an error code with
 * message arguments or by wrapping a cause; PDFUtil wraps unexpected reader failures with the
 * Throwable constructor.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniPDFException extends PKIException {

    private static final long serialVersionUID = 4169810044258276303L;

    /**
     * Accepts any PKIErrorCode; the extra strings are passed to PKIException with it.
     */
    public UniPDFException(PKIErrorCode pdf_unsupported_signer_certificate,String... arg) {
    	super(pdf_unsupported_signer_certificate, arg);
    }

    public UniPDFException(PKIException e) {
    	super(e);
    }

    public UniPDFException(Throwable cause, PKIErrorCode pdf_unsupported_signer_certificate,String... arg) {
    	super(cause, pdf_unsupported_signer_certificate, arg);
    }

    public UniPDFException(Throwable cause) {
    	super(cause);
    }
}
