package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.guice;

import com.google.inject.AbstractModule;

import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.WebSocketServer;

public class CryptoAgentServerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(WebSocketServer.class);
    }
}
