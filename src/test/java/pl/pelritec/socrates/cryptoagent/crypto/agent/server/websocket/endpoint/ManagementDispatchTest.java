package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.Test;

import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

/** Commands handed to the Management endpoint the injector builds (pairing: PairingAndChangePinTest). */
public class ManagementDispatchTest {

    /** Also used by the other Management tests: hands the command to the endpoint as a page's session would and reads the answer it sends back. */
    public static JsonObject send(Management management, String command) throws IOException {
        List<String> sent = new ArrayList<>();
        // Every Session method returns the RemoteEndpoint.Basic proxy, so the endpoint may only
        // call Session methods whose return type accepts it. Every call on that proxy records its
        // first argument as a String, so only one-argument text sends are captured.
        Session session = (Session) Proxy.newProxyInstance(ManagementDispatchTest.class.getClassLoader(), new Class<?>[] { Session.class },
                (s, m, a) -> Proxy.newProxyInstance(ManagementDispatchTest.class.getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
                        (r, rm, ra) -> sent.add((String) ra[0])));
        management.onMessage(command, session);
        // Only the first answer is read. It must have been sent before onMessage returned, or
        // remove(0) throws IndexOutOfBoundsException.
        return Json.createReader(new StringReader(sent.remove(0))).readObject();
    }

    @Test
    public void versionIsAnsweredUnknownCommandRefused() throws Exception {
        CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t" }));
        Management management = CryptoAgentInjector.getInjector().getInstance(Management.class);

        // The expected version is the one after the cryptoagent artifactId in pom.xml, read
        // relative to the working directory, so the test must run from the project root.
        Matcher m = Pattern.compile("<artifactId>cryptoagent</artifactId>\\s*<version>([^<]+)</version>")
                .matcher(new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8));
        assertTrue(m.find());
        JsonObject version = send(management, "{\"name\":\"version\"}");
        assertEquals("ok", version.getString("status"));
        assertEquals(m.group(1), version.getJsonObject("result").getString("version"));

        // An unknown name is answered with an error status and a fixed message rather than an
        // exception.
        JsonObject unknown = send(management, "{\"name\":\"noSuchCommand\"}");
        assertEquals("error", unknown.getString("status"));
        assertEquals("Nieznane polecenie", unknown.getString("message"));
    }
}
