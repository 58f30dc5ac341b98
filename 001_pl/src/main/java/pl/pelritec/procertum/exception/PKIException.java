/*
 * Carries a PKI error code and its string parameters alongside an optional cause, and builds the
 * message text only when asked. Exceptions with no code, or with the external code, return the
 * standard message. Others look up text by the code's name through a message provider and fall
 * back to the bare name when no provider can be obtained.
 */
package pl.pelritec.procertum.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.MessageProvider;
import pl.pelritec.procertum.util.MessageProviderFactory;

public class PKIException extends Exception {
	private static final Logger logger = LoggerFactory.getLogger(PKIException.class);
    protected PKIErrorCode errorCode;
    protected String[] errorCodeParams;

    public PKIException(Throwable t) {
        super(t);
    }
    
    /**
     * Copies the code and parameters from the wrapped exception so the wrapper resolves the same
     * message text; the parameter array is shared, not cloned.
     */
    public PKIException(PKIException t) {
        super(t);
        this.errorCode = t.getErrorCode();
        this.errorCodeParams = t.getErrorCodeParams();
    }    

    public PKIException(Throwable t, PKIErrorCode errorCode, String... errorCodeParams) {
        super(t);
        this.errorCode = errorCode;
        this.errorCodeParams = errorCodeParams;
    }

    public PKIException(PKIErrorCode errorCode, String... errorCodeParams) {
        super();
        this.errorCode = errorCode;
        this.errorCodeParams = errorCodeParams;
    }

    /**
     * Throws NullPointerException for exceptions built from a cause alone, because errorCode stays
     * null.
     */
    public String getErrorCodeName() {
        return errorCode.name();
    }

    public PKIErrorCode getErrorCode() {
        return errorCode;
    }

    public String[] getErrorCodeParams() {
        return errorCodeParams;
    }

    @Override
    public String getMessage() {
        if (null == errorCode || errorCode.equals(PKIErrorCode.EXTERNAL_EXCEPTION))
            return super.getMessage();

        MessageProvider messageProvider = null;
        
		try {
			messageProvider = MessageProviderFactory.getInstance();
		} catch (Throwable e) {
			logger.error("Błąd podczas pobierania instancji MessageProvider", e);
		}
		
		if (messageProvider != null)
			return messageProvider.getMessage(errorCode.name(), errorCodeParams);
		else
			return errorCode.name();
    }

}
