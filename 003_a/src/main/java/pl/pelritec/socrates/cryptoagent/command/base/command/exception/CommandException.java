package pl.pelritec.socrates.cryptoagent.command.base.command.exception;

/**
 * Checked exception for command failures, carrying an optional message in the request's language
 * beside the technical message.
 */
public class CommandException extends Exception
{
	private static final long serialVersionUID = 7306804297504652344L;

	/*
	 * Zmienna przechowująca lokalizowalny komunikat błędu zwracanego użytkownikowi.
	 */
	private String localizedUserMessage;
	
	public CommandException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public CommandException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public CommandException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public CommandException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public CommandException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/**
	 * @return Zwraca komunika błędu w języku wejściowego żądania.
	 */
	public String getLocalizedUserMessage()
	{
		return localizedUserMessage;
	}
	
	/*
	 * Metoda pomocnicza umożliwiająca łańcuchowanie wywołań. 
	 */
	public CommandException setLocalizedUserMessage(String localizedUserMessage)
	{
		this.localizedUserMessage = localizedUserMessage;
		return this;
	}

	@Override
	public String getMessage()
	{
		String msg = super.getMessage();
		// With no technical message, the localized user message stands in, so getMessage can still
		// return null when neither is set.
		if (msg == null) {
			return getLocalizedUserMessage();
		} else{
			return msg;
		}
	}	
	
}
