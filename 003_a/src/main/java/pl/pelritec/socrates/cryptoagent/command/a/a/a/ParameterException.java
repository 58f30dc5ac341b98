/*
 * A command error tied to one named parameter; its message puts that name before the localized
 * user message, so parameter "pin" with message "too short" gives "pin: too short".
 */
package pl.pelritec.socrates.cryptoagent.command.a.a.a;

/**
 * Klasa reprezentująca wyjątek wskazujący na błąd we współdzielonym parametrze polecenia. 
 * 
 *
 */
public class ParameterException extends CommandException {

	private static final long serialVersionUID = -3664394239177645572L;
	
	private String parameterName;
	
	public ParameterException(String parameterName) {
		super();
		this.parameterName = parameterName;
	}

	public ParameterException(Throwable cause, String parameterName) {
		super(cause);
		this.parameterName = parameterName;		
	}	
	
	@Override
	public String getMessage() {
		return parameterName + ": " + getLocalizedUserMessage();
	}

	public String getParameterName() {
		return parameterName;
	}

	@Override
	public ParameterException setLocalizedUserMessage(String localizedUserMessage) {
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}
	
	
}
