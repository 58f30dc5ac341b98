package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.Test;

import com.google.inject.Injector;

import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

/** Jobs 3 and 13: commands handed to the Management endpoint the injector builds, started with -p (pairing). */
public class ManagementDispatchTest {

    private final List<String> sent = new ArrayList<>();
    private final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
            (s, m, a) -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
                    (r, rm, ra) -> sent.add((String) ra[0])));
    private Management management;

    private JsonObject send(String command, KeyPair signer) throws Exception {
        String message = command;
        if (signer != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(Json.createReader(new StringReader(command)).readObject().toString().getBytes());
            message = "{\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\",\"command\":" + command + "}";
        }
        management.onMessage(message, session);
        return Json.createReader(new StringReader(sent.remove(0))).readObject();
    }

    @Test
    public void pairedSignedCommandsAreAnsweredOthersRefused() throws Exception {
        CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t", "-p" }));
        Injector injector = CryptoAgentInjector.getInjector();
        management = injector.getInstance(Management.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair paired = generator.generateKeyPair();

        assertEquals("Agent nie jest sparowany", send("{\"name\":\"version\"}", null).getString("message"));
        injector.getInstance(KeyStorage.class).addPublicKey((RSAPublicKey) paired.getPublic());
        assertEquals("Brak podpisu polecenia", send("{\"name\":\"version\"}", null).getString("message"));
        assertEquals("Podpis polecenia jest niepoprawny", send("{\"name\":\"version\"}", generator.generateKeyPair()).getString("message"));

        Matcher m = Pattern.compile("<artifactId>cryptoagent</artifactId>\\s*<version>([^<]+)</version>")
                .matcher(new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8));
        assertTrue(m.find());
        JsonObject version = send("{\"name\":\"version\"}", paired);
        assertEquals("ok", version.getString("status"));
        assertEquals(m.group(1), version.getJsonObject("result").getString("version"));

        JsonObject unknown = send("{\"name\":\"noSuchCommand\"}", paired);
        assertEquals("error", unknown.getString("status"));
        assertEquals("Nieznane polecenie", unknown.getString("message"));

        try {
            management.onMessage("{\"parameters\":{}}", session);
            throw new AssertionError("a message without a name has no answer");
        } catch (NullPointerException e) {
            assertTrue(sent.isEmpty());
        }
    }
}
