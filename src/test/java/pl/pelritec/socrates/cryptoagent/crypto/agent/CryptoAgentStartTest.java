package pl.pelritec.socrates.cryptoagent.crypto.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.Test;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpServer;

import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import stubs.license.LicenseServiceStub;

/** The start takes the next free port of the -o scope; a page without a licence is sent away. */
public class CryptoAgentStartTest {

    @Test
    public void startsOnNextFreePortAndClosesSessionOfUnlicensedOrigin() throws Exception {
        // The stub is stopped in finally, so a failed assertion does not leave port 8099 bound.
        HttpServer licenseService = LicenseServiceStub.start(8099);
        // Holding 18025 on loopback makes the first port of the 18025-18030 scope busy, which is
        // why 18026 is expected below.
        try (ServerSocket taken = new ServerSocket(18025, 1, InetAddress.getLoopbackAddress())) {
            CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t", "-o", "18025-18030" }));
            Injector injector = CryptoAgentInjector.getInjector();
            assertEquals("18026", injector.getInstance(Key.get(String.class, Names.named("server.port"))));
            // The connection below expects a server listening on 18026.
            injector.getInstance(CryptoAgentApp.class);

            // The error answer and the "closed" marker both land here, in arrival order.
            BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
            ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest(Map<String, List<String>> headers) {
                    // The agent judges the licence by this Origin, which the stub does not
                    // license.
                    headers.put("Origin", Collections.singletonList("http://shop.example"));
                }
            }).build();
            ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig endpointConfig) {
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String message) {
                            received.add(message);
                        }
                    });
                }

                @Override
                public void onClose(Session session, CloseReason reason) {
                    // This marker tells a close apart from a message; the second poll expects it
                    // after the error answer.
                    received.add("closed");
                }
            }, config, URI.create("ws://127.0.0.1:18026/management"));

            // If nothing arrives within 20 s, poll gives null and StringReader throws, failing the
            // test.
            JsonObject answer = Json.createReader(new java.io.StringReader(received.poll(20, TimeUnit.SECONDS))).readObject();
            assertEquals("openConnection", answer.getString("name"));
            assertEquals("error", answer.getString("status"));
            // Only a stem is matched, so any inflected form of the Polish word in the message
            // passes.
            assertTrue(answer.getString("message"), answer.getString("message").contains("licencj"));
            assertEquals("closed", received.poll(20, TimeUnit.SECONDS));
        } finally {
            licenseService.stop(0);
        }
    }
}
