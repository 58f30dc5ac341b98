/*
 * Exception type for signature-policy condition failures; each constructor hands its arguments
 * straight to the matching PKIException constructor.
 */
package pl.pelritec.procertum.util.policy;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class SignaturePolicyConditionsException extends PKIException
{

	/**
	 * Standardowy konstruktor
	 */
	public SignaturePolicyConditionsException(Throwable cause)
	{
		super(cause);
	}

	

	/**
	 * Standardowy konstruktor
	 */
	public SignaturePolicyConditionsException(PKIException cause)
	{
		// A PKIException argument selects this overload at compile time over the Throwable one.
		super(cause);
	}

	/**
	 * Standardowy konstruktor
	 */
	public SignaturePolicyConditionsException(Throwable cause, PKIErrorCode errorCode, String... str)
	{
		super(cause, errorCode, str);
	}

	/**
	 * Standardowy konstruktor
	 */
	public SignaturePolicyConditionsException(PKIErrorCode errorCode, String... str)
	{
		super(errorCode, str);
	}

}
