/*
 * Guice module whose configure method adds no bindings of its own.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.guice;

import com.google.inject.AbstractModule;

public class CryptoAgentServerModule extends AbstractModule {

    @Override
    protected void configure() {
    }
}
