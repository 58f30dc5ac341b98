/*
 * Gives XML encryption failures their own subtype of PKIException. Each constructor passes its
 * arguments unchanged to the matching parent constructor, either wrapping a cause or building from
 * an error code and message arguments.
 */
package pl.pelritec.procertum.xmlenc;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniXMLEncException extends PKIException{

    public UniXMLEncException(PKIException pkiException) {
        super(pkiException);
    }

    public UniXMLEncException(Exception U2XEx) {
        super(U2XEx);
    }
    
    public UniXMLEncException( Exception e, 
            PKIErrorCode errCode,
            String... errParams) {
        super( e, errCode, errParams);
    }

    public UniXMLEncException(PKIErrorCode errorCode,
            String... messageArgs) {
        super(errorCode, messageArgs);
    }

}
