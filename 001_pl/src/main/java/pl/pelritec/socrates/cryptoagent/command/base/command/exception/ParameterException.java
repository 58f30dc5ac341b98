/*
 * Marks a command failure tied to one named request parameter. getMessage prefixes that name, as
 * in "pin: " followed by the localized user message. setLocalizedUserMessage returns this type, so
 * calls can be chained straight into a throw.
 */
package pl.pelritec.socrates.cryptoagent.command.base.command.exception;

public class ParameterException extends CommandException {

	private static final long serialVersionUID = -3664394239177645572L;
	private String parameterName;

	public ParameterException(String parameterName) {
		this.parameterName = parameterName;
	}

	public ParameterException(Throwable cause, String parameterName) {
		super(cause);
		this.parameterName = parameterName;
	}

	@Override
	public String getMessage() {
		return this.parameterName + ": " + getLocalizedUserMessage();
	}

	public String getParameterName() {
		return parameterName;
	}
	
	@Override
	public ParameterException setLocalizedUserMessage(String localizedUserMessage){
		super.setLocalizedUserMessage(localizedUserMessage);
		return this;
	}
}
