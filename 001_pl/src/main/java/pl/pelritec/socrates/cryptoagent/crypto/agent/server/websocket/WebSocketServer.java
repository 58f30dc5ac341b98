package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.eventbus.EventBus;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.event.server.PortChangeEvent;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.jetty.JettyEndpointConfiguration;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.Management;

/**
 * Serwer WebSocket (Jetty) z punktem końcowym {@link Management} pod adresem /management,
 * nasłuchujący na tym komputerze na porcie server.port.
 */
@Singleton
public class WebSocketServer {

    private static final String ENDPOINT_PATH = "/management";

    private final Logger log = LoggerFactory.getLogger(WebSocketServer.class);
    private final int port;
    private final EventBus eventBus;

    @Inject
    public WebSocketServer(@Named("server.port") int port, EventBus eventBus) {
        this.port = port;
        this.eventBus = eventBus;
    }

    public void start() throws Exception {
        // Binds to the loopback address only, so only clients on this computer can connect.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Endpoint calls run with this class loader as the thread's context loader (the licence client needs one).
        context.setClassLoader(WebSocketServer.class.getClassLoader());
        server.setHandler(context);
        // Management is registered under /management relative to the root context path.
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(
                ServerEndpointConfig.Builder.create(Management.class, ENDPOINT_PATH).configurator(new JettyEndpointConfiguration()).build()));
        server.start();
        log.info("Serwer WebSocket nasłuchuje na porcie {}", port);
        // Posted only after start succeeds. If start fails, it throws before any listener hears of
        // the port.
        eventBus.post(new PortChangeEvent(port));
    }
}
