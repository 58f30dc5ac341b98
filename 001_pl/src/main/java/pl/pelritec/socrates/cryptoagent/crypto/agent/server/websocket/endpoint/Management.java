/*
 * Serves the "/management" WebSocket endpoint. When a session opens, it looks up a license for the
 * connection's request origin and closes the session with a localized error if no valid license
 * exists. Each text message is parsed as a JSON command and then runs under a
 * one-operation-at-a-time register. It is checked against the pairing and signature rules and
 * passed to the CommandHandler with the same name. Handler results go back as serialized JSON, and
 * CommandException failures become an error object. User-facing texts come from a bundle chosen by
 * the injected locale.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.MultiLicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.register.OperationRegister;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

@ServerEndpoint("/management")
public class Management {
    private final Logger log = LoggerFactory.getLogger(Management.class);
    /**
     * Custom WebSocket close code, from the 4000–4999 range that the protocol leaves to
     * applications, used by closeSessionDueToInvalidLicense.
     */
    private static final int INVALID_DOMAIN_CLOSE_REASON_CODE = 4000;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, passed as the endpoint's maximum text message size.
     */
    private static final int MAX_MESSAGES_SIZE = 100 * 1024 * 1024; // 100MB
    /**
     * Command exempt from the pairing checks in verifyCommand, so a key can be set before any key
     * is stored.
     */
    private static final String PAIRING_KEY_COMMAND_NAME = "setPairingKey";
    private final Set<CommandHandler> commandHandlers;
    private final OperationRegister operationRegister;
    private final LicenseStorage licenseStorage;
    private final MultiLicenseStorage multiLicenseStorage;
    private final Options options;
    private final KeyStorage keyStorage;
    private final ResourceBundle bundle;

    @Inject
    public Management(Set<CommandHandler> commandHandlers, LicenseStorage licenseStorage, MultiLicenseStorage multiLicenseStorage, KeyStorage keyStorage, Options options, OperationRegister operationRecorder, Locale locale) {
        this.commandHandlers = commandHandlers;
        this.multiLicenseStorage = multiLicenseStorage;
        this.operationRegister = operationRecorder;
        this.licenseStorage = licenseStorage;
        this.keyStorage = keyStorage;
        this.options = options;
        // Resolved once per instance, so all messages from this endpoint use the injected locale.
        this.bundle = MessageUtil.getBundle(locale);
    }

    @OnOpen
    public void onOpen(Session session) throws IOException {
        log.debug("Zarejestrowano sesję {}", session.getId());
        LicenseInfo license = licenseStorage.getLicenseInfo();
        // Precondition: user properties must hold a non-empty list under "requestOrigin". Only its
        // first entry is used, and a missing key or empty list throws here.
        List<String> requestOrigin = (List<String>) session.getUserProperties().get("requestOrigin");
        Optional<LicenseInfo> licenseInfo = multiLicenseStorage.getLicenseInfo(requestOrigin.get(0));
        // If nothing is stored for the origin, checkAndStore runs and the lookup is repeated. A
        // result that is still empty falls back to LicenseInfo.NOT_ACTIVE below.
        if(!licenseInfo.isPresent()) {
            multiLicenseStorage.checkAndStore(requestOrigin.get(0));
            licenseInfo = multiLicenseStorage.getLicenseInfo(requestOrigin.get(0));
        }
        LicenseInfo info = licenseInfo.orElse(LicenseInfo.NOT_ACTIVE);
        if (!info.isValid()) {
            String message = MessageFormat.format(bundle.getString("management.validate.noActiveLicense"), info.getMessage(bundle.getLocale()));
            closeSession(session, message);
        }
    }

    private void closeSession(Session session, String message) throws IOException {
        log.debug("Sesja zostanie zamknięta");
        // The error object is sent before the close, so the client receives the message text under
        // the name "openConnection".
        session.getBasicRemote().sendText(createErrorResponse("openConnection", message));
        session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, message));
    }

    private void closeSessionDueToInvalidLicense(Session session) throws IOException {
        log.debug("Sesja zostanie zamknięta z powodu niezgodności domeny");
        String message = getBundle().getString("management.validate.incorrectDomain");
        // Uses close code 4000 rather than NORMAL_CLOSURE, so the client can tell this case apart
        // from other closes.
        CloseReason reason = new CloseReason(CloseReason.CloseCodes.getCloseCode(INVALID_DOMAIN_CLOSE_REASON_CODE), message);
        session.close(reason);
    }

    @OnClose
    public void onClose(Session session) {
        log.debug("Usunięto sesję {}", session.getId());
    }

    @OnError
    public void onError(Throwable th, Session session) {
        log.debug("", th);
    }

    /**
     * Parsing happens before the register check, so a message that fails to parse never touches
     * the register.
     */
    @OnMessage(maxMessageSize = MAX_MESSAGES_SIZE)
    public void onMessage(String message, Session session) throws IOException {
        JsonCommandObject commandObject = getCommandObject(message);
        String currentOperation = commandObject.getName();
        log.info("Rozpoczęcie operacji {}", currentOperation);
        // This early return sits outside the try, so the finally block does not run and the
        // running operation's registration stays intact.
        if (operationRegister.isInProgress()) {
            String recOperName = operationRegister.getOperationName();
            String recOperStartTime = operationRegister.getOperationStartTime();
            log.warn("Operacja \"{}\" została przerwana, ponieważ wcześniejsza - \"{}\" - rozpoczęta o {} jeszcze trwa", currentOperation, recOperName, recOperStartTime);
            String msg = MessageFormat.format(getBundle().getString("management.validate.anotherOperationInProgress"), recOperName);
            session.getBasicRemote().sendText(createErrorResponse(currentOperation, msg));
            return;
        }
        // Registered before verification, so even a rejected command holds the register until the
        // finally block clears it.
        operationRegister.setOperation(currentOperation);
        log.debug("Zarejestrowano operację {}", currentOperation);
        try {
            verifyCommand(commandObject);
            log.debug("Wywołano akcję: {}", currentOperation);
            CommandHandler commandHandler = getCommandHandler(commandObject);
            if (commandHandler == null) {
                log.error("Nieobsługiwany komunikat: {}", currentOperation);
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.commandNotRecognized"));
            }
            JsonObject process = commandHandler.process(commandObject);
            // A null result from a handler means nothing is sent to the client.
            if(process != null){
                StringWriter writer = new StringWriter();
                Json.createWriter(writer).writeObject(process);
                writer.close();
                String response = writer.toString();
                session.getBasicRemote().sendText(response);
            }
            else log.debug("Implementacja nie zwróciła odpowiedzi");
        } catch (CommandException ex) {
            session.getBasicRemote().sendText(createErrorResponse(currentOperation, ex.getLocalizedUserMessage()));
        }
        finally {
            String operationName = operationRegister.getOperationName();
            operationRegister.clear();
            log.debug("Wyrejestrowano operację {}", operationName);
            log.info("Zakończenie operacji {}", currentOperation);
        }
    }

    /**
     * Produces, for example, {"name":"ping","status":"error","message":"..."} for command "ping".
     */
    private String createErrorResponse(String commandName, String message) {
        return Json.createObjectBuilder()
                .add("name", commandName)
                .add("status", "error")
                .add("message", message)
                .build()
                .toString();
    }

    public ResourceBundle getBundle() {
        return this.bundle;
    }

    private JsonCommandObject getCommandObject(String message){
        return new JsonCommandObject(message);
    }

    /**
     * Returns the first handler whose getName equals the command name, or null when none matches.
     * If two handlers share a name, Set iteration order decides which one wins.
     */
    public CommandHandler getCommandHandler(JsonCommandObject command) {
        return commandHandlers.stream().filter(ch -> ch.getName().equals(command.getName())).findFirst().orElse(null);

    }

    /**
     * Applies only when pairing is enabled and the command is not setPairingKey. Checks run in
     * order: at least one stored key, then a signature present, then the signature verified.
     */
    private void verifyCommand(JsonCommandObject commandObject) throws CommandException {
        if(isPairingEnabled()
                && !PAIRING_KEY_COMMAND_NAME.equals(commandObject.getName())) {
            if(!isKeyPaired())
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.agentNotPaired"));
            else if(!commandObject.isSigned())
                throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.missingSignature"));
            else verifySignature(commandObject);
        }
    }

    private void verifySignature(JsonCommandObject commandObject) throws CommandException {
        String signature = commandObject.getSignature();
        // A signature that is not valid Base64 throws IllegalArgumentException here, outside the
        // CommandException path.
        byte[] signatureBytes = Base64.getDecoder().decode(signature);
        // The signed bytes are the UTF-8 form of the command object's toString, so the signer must
        // have signed exactly that serialization.
        String command = commandObject.getObject().toString();
        boolean verified = false;
        // Stored keys are tried in list order, and the first key that verifies ends the loop.
        for(RSAPublicKey publicKey : keyStorage.getPublicKeys()) {
            try {
                Signature sha256withRSA = Signature.getInstance("SHA256withRSA");
                sha256withRSA.initVerify(publicKey);
                sha256withRSA.update(command.getBytes(StandardCharsets.UTF_8));
                if(sha256withRSA.verify(signatureBytes)) {
                    verified = true;
                    break;
                }
            }
            catch (Exception ex) {
                verified = false;
            }
        }

        if(!verified) throw new CommandException().setLocalizedUserMessage(getBundle().getString("management.validate.signatureNotVerified"));
    }

    private boolean isPairingEnabled() {
        return options.isPairingEnabled();
    }

    private boolean isKeyPaired() {
        // Paired means the key storage holds at least one public key.
        return !keyStorage.getPublicKeys().isEmpty();
    }
}
