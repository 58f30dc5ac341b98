package pl.pelritec.socrates.cryptoagent.command.base.command.exception;

/**
 * Thrown when the user aborts; the command layer answers with status "cancel" and the localized
 * message instead of an error.
 */
public class OperationCanceledException extends OperationException
{

	/**
	 * Kept fixed so serialised instances stay readable across builds.
	 */
	private static final long serialVersionUID = 7372700377903514020L;

	public OperationCanceledException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public OperationCanceledException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public OperationCanceledException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public OperationCanceledException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public OperationCanceledException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		// Passing false for writableStackTrace skips filling in the stack trace.
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/*
	 * Metoda pomocnicza umożliwiająca łańcuchowanie wywołań. 
	 */
	@Override
	public OperationCanceledException setLocalizedUserMessage(String localizedUserMessage)
	{
		// Overridden only to narrow the return type, so a chained call can still be thrown and
		// caught as OperationCanceledException.
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}	

}
