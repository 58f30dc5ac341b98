/*
 * Gives the ETSI signature code its own PKIException subtype; each of the four constructors passes
 * a wrapped exception, an error code with description strings, or both unchanged to PKIException.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniETSIException extends PKIException {
    public UniETSIException(PKIException e) { super(e); }
    public UniETSIException(Exception e) { super(e); }
    public UniETSIException(Exception e, PKIErrorCode eCode, String ... eDesc) {				super(e, eCode, eDesc);	}
    public UniETSIException(PKIErrorCode eCode, String ... eDesc) {
        super(eCode, eDesc);
    }
}
