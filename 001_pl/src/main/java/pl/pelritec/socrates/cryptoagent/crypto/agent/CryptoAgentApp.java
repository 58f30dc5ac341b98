/*
 * Holds the application thread, which the injector builds. Its constructor does all of the
 * startup, in order: it checks that command names are unique, starts the WebSocket server, sets
 * the look and feel and the default locale, then shows the main window unless tray mode is on. run
 * does no work itself. The static block sends java.util.logging output to SLF4J.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javax.inject.Inject;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.WebSocketServer;

public class CryptoAgentApp extends Thread {

    private final Logger log = LoggerFactory.getLogger(CryptoAgentApp.class);
    private final Set<CommandHandler> commandHandlers;

    static {
        // The root handlers are removed first so that log records are not printed twice, once by
        // the JUL console handler and once by SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    /**
     * Konstruktor
     *
     * @param windowContext     kontekst okna
     * @param webSocketServer   serwer dla websocket
     * @param commandHandlers   handlery
     * @param locale            domyślna lokalizacja
     * @param options           opcje uruchomienia aplikacji
     */
    @Inject
    public CryptoAgentApp(final WindowContext windowContext, final WebSocketServer webSocketServer, final Set<CommandHandler> commandHandlers, final Locale locale,
            final Options options) {

        this.commandHandlers = commandHandlers;
        setName("CryptoAgent");
        // This handler is static on Thread, so it covers every thread in the JVM that has no
        // handler of its own, not just this one.
        setDefaultUncaughtExceptionHandler((t, e) -> log.error("Wyj\u0105tek w w\u0105tku: " + t.getName(), e));

        // The check runs before the server starts, so a duplicate name stops construction before
        // anything is running.
        checkImplementationsUniqueness();

        try {
            // Errors from the server start and from the look and feel are only logged, so startup
            // goes on without them.
            webSocketServer.start();
        } catch (final Exception e) {
            log.error("", e);
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception e) {
            log.error("", e);
        }

        UIManager.getDefaults().put("Button.defaultButtonFollowsFocus", true);
        // This sets the JVM-wide default locale before any window is shown.
        Locale.setDefault(locale);
        if (!options.isSystemTrayEnabled()) {
            // In tray mode the window is not made visible here.
            EventQueue.invokeLater(() -> windowContext.getMainWindow().setVisible(true));
        }
    }

    /**
     * Sprawdza, czy nie istnieją duplikaty nazw komend. Jeśli tak, rzuca wyjątek.
     */
    private void checkImplementationsUniqueness() {
        // For example, two handlers that are both named "version" make the second one throw.
        final List<String> registeredNames = new ArrayList<>();
        for (final CommandHandler commandHandler : commandHandlers) {
            if (registeredNames.contains(commandHandler.getName())) {
                throw new IllegalArgumentException("Nazwa zosta\u0142a ju\u017c przypisana do innej implementacji: " + commandHandler.getName());
            }
            registeredNames.add(commandHandler.getName());
        }
    }

    @Override
    public void run() {
        // park blocks this thread without doing any work; it returns when the thread is unparked
        // or interrupted.
        LockSupport.park();
    }

}
