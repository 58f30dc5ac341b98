/*
 * Built by the injector, this thread does the startup work in its constructor: it rejects
 * duplicate command names, starts the WebSocket server, applies the system look and feel and the
 * default locale, and shows the main window unless tray mode was requested. Once started, run only
 * parks, which keeps a live thread named CryptoAgent.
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

import pl.pelritec.socrates.cryptoagent.command.a.c.b;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.g;

public class CryptoAgentThread extends Thread {

	private final Logger log = LoggerFactory.getLogger(CryptoAgentThread.class);

	private final Set<b> commands;

	static {
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
	}

	@Inject
	public CryptoAgentThread(g mainWindowHolder, pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.b webSocketServer, Set<b> commands,
									 Locale locale, Options options) {
		this.commands = commands;
		setName("CryptoAgent");

		setDefaultUncaughtExceptionHandler((thread, exception) ->
				log.error("Wyjątek w wątku: " + thread.getName(), exception));
		// Runs before the server starts, so a duplicate name aborts construction before anything
		// listens.
		checkCommandNames();
		try {
			webSocketServer.start();
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.error("", e);
		}

		UIManager.getDefaults().put("Button.defaultButtonFollowsFocus", true);
		Locale.setDefault(locale);

		if (!options.isSystemTrayEnabled()) {
			// The constructor runs on the event thread, so the window is shown only after the
			// current event finishes.
			EventQueue.invokeLater(() -> mainWindowHolder.getMainWindow().setVisible(true));
		}
	}

	private void checkCommandNames() {
		List<String> names = new ArrayList<>();
		for (b command : commands) {
			if (names.contains(command.getName())) {
				throw new IllegalArgumentException("Nazwa została już przypisana do innej implementacji: " + command.getName());
			}
			names.add(command.getName());
		}
	}

	@Override
	public void run() {
		// park can return spuriously or on interrupt, after which run ends and the thread
		// terminates.
		LockSupport.park();
	}
}
