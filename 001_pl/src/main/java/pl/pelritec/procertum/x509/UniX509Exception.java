package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Certificate or path verification error carrying a PKIErrorCode through PKIException.
 */
public class UniX509Exception extends PKIException {

    /**
     * Wraps another PKIException; this overload is chosen over the Exception one whenever the
     * static type is PKIException.
     */
    public UniX509Exception(PKIException e) {
        super(e);
    }

    public UniX509Exception(Exception e) {
        super(e);
    }

    /**
     * Konstruktor dla wyjątków rzutowanych gdy zachodzi potrzeba dołączenia do nich argumentów.
     * 
     * @param exc - złapany wyjątek
     * @param errCode - PKIErrorCode
     * @param args - dodatkowe parametry związane z błędem
     */
    public UniX509Exception(Exception exc, PKIErrorCode errCode, String... args) {
        super(exc, errCode, args);
    }
    
    /**
     * Konstruktor dla wyjątków rzutowanych gdy zachodzi potrzeba dołączenia do nich argumentów.
     * 
     * @param errCode - PKIErrorCode
     * @param args - dodatkowe parametry związane z błędem
     */
    public UniX509Exception(PKIErrorCode errCode, String... args) {
        super(errCode, args);
    }
}
