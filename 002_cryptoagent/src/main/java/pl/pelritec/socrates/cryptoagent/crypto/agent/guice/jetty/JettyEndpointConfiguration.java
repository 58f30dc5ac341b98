/*
 * Customizes the WebSocket handshake by copying the request's Origin header values into the
 * endpoint config's user properties as "requestOrigin", and has endpoint instances built by
 * CryptoAgentInjector rather than by the container.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.guice.jetty;

import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

public class JettyEndpointConfiguration extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        List<String> origin = request.getHeaders().get("Origin");
        // If the request has no Origin header, the map lookup yields null, and null is stored
        // under the key.
        config.getUserProperties().put("requestOrigin", origin);
    }

	@Override
	public <T> T getEndpointInstance(Class<T> endpointClass) {
		return CryptoAgentInjector.getInjector().getInstance(endpointClass);
	}
}
