/*
 * Entry point: it builds the injector from the parsed arguments, then creates and starts the
 * application thread on the Swing event thread.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.awt.EventQueue;

import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

/**
 * Klasa uruchamiająca aplikację
 */
public class CryptoAgentLauncher {

    public static void main(final String[] args) throws Exception {
        CryptoAgentInjector.init(new CommandLineOptions(args));
        // invokeAndWait makes main wait until the app is built and started on the event thread,
        // where its constructor changes UIManager settings.
        EventQueue.invokeAndWait(() -> CryptoAgentInjector.getInjector().getInstance(CryptoAgentApp.class).start());
    }
}
