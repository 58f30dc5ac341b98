package pl.pelritec.socrates.cryptoagent.crypto.agent.base.event.server;

/**
 * Posted on the event bus when the server starts listening on a port.
 */
public class PortChangeEvent {
    /**
     * The port the server actually bound. It is posted only after the server has started.
     */
    private final int port;

    public PortChangeEvent(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

}
