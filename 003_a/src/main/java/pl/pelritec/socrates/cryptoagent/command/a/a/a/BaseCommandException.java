package pl.pelritec.socrates.cryptoagent.command.a.a.a;

/**
 * Common base for command failures that are not parameter errors; callers catching it also catch
 * UserCancelledException.
 */
public class BaseCommandException extends CommandException
{

	private static final long serialVersionUID = 8807124506864932444L;

	public BaseCommandException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public BaseCommandException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public BaseCommandException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public BaseCommandException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public BaseCommandException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/*
	 * Metoda pomocnicza umożliwiająca łańcuchowanie wywołań. 
	 */
	@Override
	public BaseCommandException setLocalizedUserMessage(String localizedUserMessage)
	{
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}	

}
