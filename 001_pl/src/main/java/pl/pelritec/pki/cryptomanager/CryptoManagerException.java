package pl.pelritec.pki.cryptomanager;

public class CryptoManagerException extends Exception
{
    /**
     * Carries only a message; causes are passed in by callers as text via toString().
     */
    public CryptoManagerException()
	{
	}

	/**
	 * Constructs a <code>CryptoManagerException</code> with the
	 * specified detail message.
	 *
	 * @param s the detail message.
	 */
	public CryptoManagerException(String s)
	{
		super(s);

	}
}
