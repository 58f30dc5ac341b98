/*
 * Entry point: verifies the classpath signatures first, so a failure ends main before anything
 * else starts, then builds the injector from the arguments and starts the agent thread from the
 * Swing event thread, waiting for it to finish.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import pl.pelritec.socrates.cryptoagent.crypto.agent.a.a.IntegrityVerifier;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

public class CryptoAgentLauncher {

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        new IntegrityVerifier().verify();
        CryptoAgentInjector.init(new CommandLineOptions(args));
        EventQueue.invokeAndWait(() -> CryptoAgentInjector.getInjector().getInstance(CryptoAgentThread.class).start());
    }
}
