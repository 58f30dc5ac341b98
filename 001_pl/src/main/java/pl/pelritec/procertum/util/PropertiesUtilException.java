package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Obsługa wyjątków pliku konfiguracyjnego. Obsługa komunikatów o wyjątkach.
 */
public class PropertiesUtilException extends PKIException {

    public PropertiesUtilException(Throwable t) {
        super(t);
    }

    /**
     * Tworzy wyjątek z kodem błędu i dodatkowymi parametrami.
     *
     * @param errorCode kod błędu
     * @param params    parametry dodatkowe
     */
    public PropertiesUtilException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
