package pl.pelritec.socrates.cryptoagent.crypto.agent.server.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.pelritec.socrates.cryptoagent.crypto.agent.server.exceptions.PortScopeException;

/**
 * Przechodzi po portach z opcji -o (pojedyncze porty "8025" i zakresy "8025-8030") i zwraca
 * kolejny wolny.
 */
public class PortScopeIterator {

    private static final String PORT_SCOPE_DELIMITER = "-";

    private final Iterator<Integer> ports;

    public PortScopeIterator(List<String> scopes) {
        List<Integer> all = new ArrayList<>();
        for (String scope : scopes) {
            // "8025" gives one bound, so first equals last. "8025-8027" gives 8025, 8026 and 8027.
            // A reversed range such as "8030-8025" adds no ports.
            String[] bounds = scope.split(PORT_SCOPE_DELIMITER);
            int first = Integer.parseInt(bounds[0].trim());
            int last = Integer.parseInt(bounds[bounds.length - 1].trim());
            for (int port = first; port <= last; port++) {
                all.add(port);
            }
        }
        // Every port is listed up front, and the iterator is shared across getNext calls, so each
        // port is tried at most once.
        ports = all.iterator();
    }

    /**
     * @return następny port z zakresu, na którym można nasłuchiwać
     * @throws PortScopeException gdy zakres się wyczerpał
     */
    public int getNext() throws PortScopeException {
        while (ports.hasNext()) {
            int port = ports.next();
            // Probes with a loopback socket that is closed at once. A bind failure means the port
            // is taken, and the next one is tried.
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException e) {
                // port zajęty: następny
            }
        }
        throw new PortScopeException("Brak wolnego portu w podanym zakresie");
    }
}
