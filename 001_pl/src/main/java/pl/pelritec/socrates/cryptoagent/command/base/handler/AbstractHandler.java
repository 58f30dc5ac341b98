/*
 * Base class for command handlers that turns one JSON command into one JSON response. process
 * checks that the command name matches this handler, calls startProcessing, hands the command to
 * the subclass's processRequest, and wraps the result as name, status "ok" and an optional result.
 * Exceptions become a response with status "cancel" or "error" and an optional message.
 * endProcessing runs in a finally block, so the window and progress message are reset on both
 * success and failure. The options, the window context and the message helper built for the
 * concrete subclass are shared across these steps.
 */
package pl.pelritec.socrates.cryptoagent.command.base.handler;

import java.util.Locale;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Klasa bazowa dla obsługi poleceń
 */
public abstract class AbstractHandler implements CommandHandler {

    /**
     * The constant names are written into the status property as they are, so renaming a constant
     * changes the JSON sent to the client.
     */
    public static enum ResponseStatus {
        ok, error, cancel;
    }

    private final Logger log = LoggerFactory.getLogger(AbstractHandler.class);

    private final String name;
    private final HandlerMessages handlerMessages;
    private final WindowContext windowContext;

    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_STATUS = "status";
    private static final String PROPERTY_MESSAGE = "message";
    private static final String PROPERTY_RESULT = "result";

    private final Options options;

    public AbstractHandler(String name, Locale locale, WindowContext windowContext, Options options) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(locale);
        Objects.requireNonNull(windowContext);
        Objects.requireNonNull(options);

        this.name = name;
        // getClass() is the concrete subclass, so its translation keys are prefixed with that
        // class's simple name minus "Handler".
        this.handlerMessages = new HandlerMessages(getClass(), locale, windowContext);
        this.windowContext = windowContext;
        this.options = options;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JsonObject process(JsonCommandObject commandObject) {
        // A mismatched name throws before the try block, so neither startProcessing nor
        // endProcessing runs and no JSON response is built.
        if (!name.equals(commandObject.getName())) {
            throw new IllegalArgumentException("Niewspierane polecenie: " + commandObject);
        }
        try {
            startProcessing(commandObject);
            JsonObject resultObject = processRequest(commandObject);
            JsonObjectBuilder responseObjectBuilder = Json.createObjectBuilder();
            responseObjectBuilder.add(PROPERTY_NAME, commandObject.getName());
            responseObjectBuilder.add(PROPERTY_STATUS, ResponseStatus.ok.name());
            // A null result gives a response with only name and status, e.g.
            // {"name":"x","status":"ok"}.
            if (resultObject != null) {
                responseObjectBuilder.add(PROPERTY_RESULT, resultObject);
            }
            return responseObjectBuilder.build();
        } catch (OperationCanceledException e) {
            log.info("Operacja została przerwana przez użytkownika");
            log.debug("", e);
            return createErrorResponse(commandObject, AbstractHandler.ResponseStatus.cancel, e.getLocalizedUserMessage());
        } catch (ParameterException e) {
            log.error("Błąd podczas walidacji parametrów żądania " + commandObject.getName(), e);
            return createErrorResponse(commandObject, AbstractHandler.ResponseStatus.error, e.getMessage());
        } catch (CommandException e) {
            log.error("Błąd podczas wykonywania operacji " + commandObject.getName(), e);
            return createErrorResponse(commandObject, ResponseStatus.error, e.getLocalizedUserMessage());
        } catch (Exception e) {
            log.error("Błąd wewnętrzny aplikacji", e);
            return createErrorResponse(commandObject, ResponseStatus.error, "Błąd wewnętrzny");
        } finally {
            endProcessing();
        }
    }

    private JsonObject createErrorResponse(JsonCommandObject commandObject, ResponseStatus status, String message) {
        JsonObjectBuilder response = Json.createObjectBuilder()
                .add(PROPERTY_NAME, commandObject.getName())
                .add(PROPERTY_STATUS, status.name());
        // JSON-P builders reject null values, so a missing message leaves out the property instead
        // of failing.
        if (message != null) {
            response.add(PROPERTY_MESSAGE, message);
        }
        return response.build();

    }

    protected void startProcessing(JsonCommandObject commandObject) {
        // By default a command is silent whenever the system tray is enabled, so the main window
        // is shown only when the tray is off.
        if (!isSilentMode(commandObject)) {
            windowContext.showMainWindow();
        }
        handlerMessages.showDefaultOperationMessage();
    }

    /**
     * The default ignores the command; subclasses may override it to decide per command.
     */
    protected boolean isSilentMode(JsonCommandObject commandObject) {
        return options.isSystemTrayEnabled();
    }

    protected void endProcessing() {
        // This checks the option directly instead of isSilentMode, so with the tray disabled the
        // window shown at start stays open.
        if (options.isSystemTrayEnabled()) {
            windowContext.hideMainWindow();
        }
        handlerMessages.clearOperationMessage();
    }

    protected String getMessage(String key) {
        return handlerMessages.getMessage(key);
    }

    public HandlerMessages getHandlerMessages() {
        return handlerMessages;
    }

    /**
     * A null return means no result property, and a thrown CommandException becomes an error
     * response.
     */
    protected abstract JsonObject processRequest(JsonCommandObject command) throws CommandException;

    protected boolean isXkmsEnabled() {
        return options.useXkmsConnection();
    }

    protected boolean useLocalCertificateStorage() {
        return options.useLocalCertificateStorage();
    }

}
