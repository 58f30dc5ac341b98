/*
 * Wraps a request's "parameters" object together with a message source, using
 * EmptyJsonObject.INSTANCE when the request has no parameters, so getParameters never returns
 * null. The getMessage overloads pass straight through to that source.
 */
package pl.pelritec.socrates.cryptoagent.command.a.a.b;

import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.a.d.a;

public class CommandRequestContext
{
	public static final String PROPERTY_PARAMETERS = "parameters";

	private final JsonObject parameters;

	private final a handlerMessages;

	public CommandRequestContext(JsonObject object, a handlerMessages)
	{
		Objects.requireNonNull(object);
		Objects.requireNonNull(handlerMessages);
		this.handlerMessages = handlerMessages;
		// getJsonObject returns null for a missing key, which selects the empty placeholder
		// instead.
		if (object.getJsonObject(PROPERTY_PARAMETERS) == null) {
			parameters = EmptyJsonObject.INSTANCE;
		} else {
			this.parameters = object.getJsonObject(PROPERTY_PARAMETERS);
		}
	}

	public JsonObject getParameters()
	{
		return parameters;
	}

	public a getHandlerMessages()
	{
		return handlerMessages;
	}

	public String getMessage(String pattern) {
		return handlerMessages.getMessage(pattern);
	}

	public String getMessage(String pattern, Object... args) {
		return handlerMessages.getMessage(pattern, args);
	}
}
