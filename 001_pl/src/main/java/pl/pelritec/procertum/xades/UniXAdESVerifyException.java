package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Wyjątek rzucany na poziomie pakietu xades
 * w razie jakichkolwiek problemów z weryfikacją pliku
 * XAdES.
 */
public class UniXAdESVerifyException extends UniXAdESException {

	/**
	 * Wraps a cause without an error code.
	 */
	public UniXAdESVerifyException(Exception e)
	{
		super(e);
	}
	
	/** 
	 * Wyjątek we wnętrzu procesora podpisu
	 * @param e oryginalny wyjątek
	 * @param errorCode kod poziomu pakietu PKI
	 * @param additionalData dodatkowe dane do pliku z komunikatem błędu
	 */			
	public UniXAdESVerifyException(Exception e, PKIErrorCode errorCode, String... additionalData)
	{
		// The cause is kept together with a package error code and extra message data.
		super(e,errorCode,additionalData);
	}	
	
		
	/**
	 * Wyjątek bez wyjątku źródłowego.
	 * @param errorCode kod poziomu pakietu PKI
	 * @param additionalData dodatkowe dane do pliku z komunikatem błędu
	 */
	public UniXAdESVerifyException(PKIErrorCode errorCode, String... additionalData)
	{
		// Used when the error is found by the code itself rather than caught from a library.
		super(errorCode, additionalData);
	}
}
