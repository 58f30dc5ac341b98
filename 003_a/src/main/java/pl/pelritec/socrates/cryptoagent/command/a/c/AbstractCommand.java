/*
 * Runs one command request synchronously in the caller's thread as a template. process checks the
 * request name, calls startProcessing, then the subclass's processRequest, and always
 * endProcessing. It turns the outcome into a JSON response holding the command name and a status.
 * Success adds the subclass result, while cancellation and errors add a message, so no exception
 * leaves process except for a name mismatch. The Options object decides window hiding, silent mode
 * and the XKMS and local-storage switches that subclasses query.
 */
package pl.pelritec.socrates.cryptoagent.command.a.c;

import java.util.Locale;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.a.a.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.a.a.a.CommandException;
import pl.pelritec.socrates.cryptoagent.command.a.a.a.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.a.a.a.UserCancelledException;
import pl.pelritec.socrates.cryptoagent.command.a.d.a;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.g;

/**
 * Klasa reprezentująca obsługę zapytania (polecenia) wysłanego z biblioteki JS. 
 * Metoda <code>processRequest</code> jest wywoływana w kontekście wątku wywołującego. 
 * Polecenia są obsługiwane synchronicznie (blokują wątek wywołujący). 
 * 
 */
public abstract class AbstractCommand implements Command
{
	
	/**
	 * The constants are lower-case because name() is written straight into the "status" field of
	 * every response.
	 */
	public enum ResultStatus
	{
		ok,
		error,
		cancel
	};

	private static final String PROPERTY_NAME = "name";
	
	private static final String STATUS_PROPERTY = "status";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String RESULT_PROPERTY = "result";
	
	private final Logger log = LoggerFactory.getLogger(AbstractCommand.class);	
	
	private final String name;
	
	private final a handlerMessages;
	
	private final g gui;
	
    private final Options options;

    public AbstractCommand(String name, 
    						Locale locale, 
    						g gui, 
    						Options options)
	{
		super();
		Objects.requireNonNull(name);
		Objects.requireNonNull(locale);
		Objects.requireNonNull(gui);
		Objects.requireNonNull(options);
		this.name = name;
		// Built from getClass(), the runtime subclass, so each concrete command gets its own
		// handlerMessages instance with the given locale and gui.
		this.handlerMessages = new a(getClass(), locale, gui);
		this.gui = gui;
        this.options = options;
	}


	/**
	 * 
	 * @return nazwa polecenia
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Metoda przetwarzająca żądanie uuruchomienia komendy programu. 
	 * 
	 * @return Wynik komendy reprezentowany formacie JSON. 
	 */
	@Override
	public JsonObject process(JsonCommandObject requestObject) {
		// Thrown before the try, so a request with a mismatched name skips both startProcessing
		// and endProcessing.
		if (!name.equals(requestObject.getName())) {
			throw new IllegalArgumentException("Niewspierane polecenie: " + requestObject);
		}
		JsonObject result;
		try {
			// Kept inside the try so that a failure while showing the window also becomes an error
			// response and endProcessing still runs.
			startProcessing(requestObject);
			result = processRequest(requestObject);
			JsonObjectBuilder respObject = Json.createObjectBuilder();
			respObject.add(PROPERTY_NAME, requestObject.getName());
			respObject.add(STATUS_PROPERTY, ResultStatus.ok.name());
			// A null result gives a response such as {"name":"x","status":"ok"} with no "result"
			// key.
			if (result != null) {
				respObject.add(RESULT_PROPERTY, result);
			}
			return respObject.build();
		} catch (UserCancelledException e) {
			log.info("Operacja została przerwana przez użytkownika");
			log.debug("", e);
			// Status "cancel" carries the exception's localized user message.
			return createResponse(requestObject, ResultStatus.cancel, e.getLocalizedUserMessage());
		} catch (ParameterException e) {		
			// This catch must come before the CommandException catch because ParameterException is
			// its subclass; getMessage is used so the parameter name appears in the reply.
			log.error("Błąd podczas walidacji parametrów żądania " + requestObject.getName(), e);	
			return createResponse(requestObject, ResultStatus.error, e.getMessage());					
		} catch (CommandException e) {		
			log.error("Błąd podczas wykonywania operacji " + requestObject.getName(), e);	
			return createResponse(requestObject, ResultStatus.error, e.getLocalizedUserMessage());			
		} catch (Exception e) {
			log.error("Błąd wewnętrzny aplikacji", e);
			// Any other exception gets a fixed generic message, so internal details stay only in
			// the log.
			return createResponse(requestObject, ResultStatus.error, "Błąd wewnętrzny");
		} finally {		
			endProcessing();
		}		
	}
	
	/**
	 * The "message" key is left out when message is null.
	 */
	private JsonObject createResponse(JsonCommandObject requestObject, ResultStatus status, String message) {
		JsonObjectBuilder respObject = Json.createObjectBuilder()
				.add(PROPERTY_NAME, requestObject.getName())
				.add(STATUS_PROPERTY, status.name());
		if (message != null) {
			respObject.add(MESSAGE_PROPERTY, message);
		}
		return respObject.build();
	}
	
	
	/**
	 * Akcja realizowana przed wykonaniem zapytania. Wyświetla okno główne (poza trybem cichym) i domyślny komunikat operacji.
	 *
	 * @param requestObject parametry komendy
	 */
	protected void startProcessing(JsonCommandObject requestObject) {
		if (!isSilentMode(requestObject)) {
			gui.showMainWindow();
		}
		handlerMessages.showDefaultOperationMessage();
	}

	protected boolean isSilentMode(JsonCommandObject requestObject) {
        // Ignores the request and follows the system tray option; subclasses may override this to
        // decide per request.
        return options.isSystemTrayEnabled();
	}

	/**
	 * Akcja realizowana po wykonaniu zapytania. Ukrywa okno główne (gdy włączony jest zasobnik systemowy) i czyści komunikat operacji.
	 */
	protected void endProcessing() {
        // Reads the option directly rather than calling isSilentMode, so overriding isSilentMode
        // does not change whether the window is hidden.
        if (options.isSystemTrayEnabled()) {
			gui.hideMainWindow();
		}
		handlerMessages.clearOperationMessage();	
	}	
	
	/**
	 * Pobiera wiadomość do użytkownika.
	 * 
	 * @param pattern
	 * @return
	 */
	protected String getMessage(String pattern) {
		return handlerMessages.getMessage(pattern);
	}
	
	
	public a getHandlerMessages() {
		return handlerMessages;
	}

	/**
	 * Metoda przetwarzająca żądanie uuruchomienia komendy programu. 
	 * 
	 * @param request
	 * @return Wynik komendy reprezentowany formacie JSON.
	 */	
	protected abstract JsonObject processRequest(JsonCommandObject request);


    protected boolean isXkmsEnabled() {
        return options.useXkmsConnection();
    }
    
    protected boolean useLocalCertificateStorage()
    {
        return options.useLocalCertificateStorage();
    }    

}
