package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Exception reporting certificate status, kept as its own type so callers can catch it apart from
 * UniX509Exception.
 */
public class UniX509StatusException extends PKIException
{

    public UniX509StatusException(Exception e)
    {
        super(e);
    }

    /**
     * Konstruktor dla wyjątków rzutowanych gdy zachodzi potrzeba dołączenia do
     * nich argumentów.
     * 
     * @param exc
     *            - złapany wyjątek
     * @param errCode
     *            - PKIErrorCode
     * @param args
     *            - dodatkowe parametry związane z błędem
     */
    public UniX509StatusException(Exception exc, PKIErrorCode errCode, String... args)
    {
        super(exc, errCode, args);
    }

    /**
     * Konstruktor dla wyjątków rzutowanych gdy zachodzi potrzeba dołączenia do
     * nich argumentów.
     * 
     * @param errCode
     *            - PKIErrorCode
     * @param args
     *            - dodatkowe parametry związane z błędem
     */
    public UniX509StatusException(PKIErrorCode errCode, String... args)
    {
        super(errCode, args);
    }
}
