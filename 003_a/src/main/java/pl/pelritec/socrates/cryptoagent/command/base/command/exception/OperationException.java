package pl.pelritec.socrates.cryptoagent.command.base.command.exception;

/**
 * Common base for command failures that are not parameter errors; callers catching it also catch
 * OperationCanceledException.
 */
public class OperationException extends CommandException
{

	/**
	 * Kept fixed so serialised instances stay readable across builds.
	 */
	private static final long serialVersionUID = 8807124506864932444L;

	public OperationException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public OperationException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public OperationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public OperationException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public OperationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		// Passing false for writableStackTrace skips filling in the stack trace.
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/*
	 * Metoda pomocnicza umożliwiająca łańcuchowanie wywołań. 
	 */
	@Override
	public OperationException setLocalizedUserMessage(String localizedUserMessage)
	{
		// Overridden only to narrow the return type, so chained calls keep the OperationException
		// type.
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}	

}
