package pl.pelritec.socrates.cryptoagent.command.a.a.a;

/**
 * Thrown when the user aborts; the command layer answers with status "cancel" and the localized
 * message instead of an error.
 */
public class UserCancelledException extends BaseCommandException
{

	private static final long serialVersionUID = 7372700377903514020L;

	public UserCancelledException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public UserCancelledException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public UserCancelledException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public UserCancelledException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public UserCancelledException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/*
	 * Metoda pomocnicza umożliwiająca łańcuchowanie wywołań. 
	 */
	@Override
	public UserCancelledException setLocalizedUserMessage(String localizedUserMessage)
	{
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}	

}
