package pl.pelritec.procertum.certificatestoremanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.json.JsonObject;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import pl.pelritec.socrates.cryptoagent.command.sign.SignCommandsTest;
import pl.pelritec.socrates.cryptoagent.command.sign.SignHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.Management;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.ManagementDispatchTest;
import stubs.xkms.XkmsServiceStub;

/** Start options -xkms and -save: with no local trust store, the signer's CA comes from the XKMS service, is saved as qualified and used from there. */
public class XkmsCertificationPathTest {

    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(600);

    /** The options the program was (re)started with. */
    private static Options started;

    @Test
    public void signsWithThePathFromXkmsThenFromTheSavedQualifiedStore() throws Exception {
        // Skipped unless SoftHSM is configured and a display exists for the dialogs.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null && !java.awt.GraphicsEnvironment.isHeadless());
        File dir = SignCommandsTest.caOnANewCard("XkmsCard", SignCommandsTest.closedPort());
        X509Certificate ca = SignCommandsTest.cert(dir, "ca"), user = SignCommandsTest.cert(dir, "user");
        // the certificates' OCSP and CRL addresses go to a closed local port instead of leaving the machine
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + SignCommandsTest.closedPort());
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
        // The stub binds this port below; the URL must match it.
        int xkmsPort = SignCommandsTest.closedPort();
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl", "http://127.0.0.1:" + xkmsPort + "/xkms");
        File qualified = store("QUALIFIED_KEYSTORE");
        File notQualified = store("NOT_QUALIFIED_KEYSTORE");
        File agentDir = qualified.getParentFile();
        // Files first, then the directory, since File.delete fails on a non-empty directory.
        for (File f : new File[] { qualified, notQualified, agentDir }) {
            f.delete();
        }
        // The stub reports the CA as QCP, which makes the saved store the qualified one.
        HttpServer xkms = XkmsServiceStub.start(xkmsPort, Collections.singletonMap(ca, "QCP"));
        start("-xkms");
        // The proxy forwards every call to the current started, so later start calls change the
        // options without rebuilding the injector.
        CryptoAgentInjector.init((Options) Proxy.newProxyInstance(Options.class.getClassLoader(), new Class<?>[] { Options.class },
                (p, m, a) -> m.invoke(started, a)));
        Management management = CryptoAgentInjector.getInjector().getInstance(Management.class);
        // Daemon, so a thread waiting on dialogs never keeps the JVM alive after the test.
        Thread answering = new Thread(SignCommandsTest::answerDialogs);
        answering.setDaemon(true);
        answering.start();

        // -xkms without -save: the path comes from the service and nothing is saved
        verify(sign(management), user);
        assertFalse(qualified.exists());

        // Same injector, now with -save: the path is fetched and written to the qualified store.
        start("-xkms", "-save");
        verify(sign(management), user);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(qualified)) {
            // The store is read with an empty password.
            store.load(in, new char[0]);
        }
        // Exactly one entry: the CA, not the user certificate.
        assertEquals(1, store.size());
        assertArrayEquals(ca.getEncoded(), store.getCertificate(store.aliases().nextElement()).getEncoded());
        // A QCP CA goes only to the qualified store.
        assertFalse(notQualified.exists());

        // With the service stopped immediately, the third signing can only take the path from the
        // saved qualified store.
        xkms.stop(0);
        start("-xkms", "-save");
        verify(sign(management), user);
        // The saved store remains after signing from it.
        assertTrue(qualified.exists());
    }

    private static void start(String... options) throws Exception {
        // "pl" and "-t" come before the options on every start.
        List<String> args = new ArrayList<>(List.of("pl", "-t"));
        args.addAll(List.of(options));
        started = new CommandLineOptions(args.toArray(new String[0]));
    }

    private static JsonObject sign(Management management) throws Exception {
        return ManagementDispatchTest.send(management, "{\"name\":\"sign\",\"parameters\":{\"data\":[{\"format\":\"cades\",\"type\":\"implicit\",\"mode\":\"sign\","
                + "\"signatureAlgorithm\":\"sha256\",\"fileName\":\"umowa.txt\",\"contentType\":\"text/plain\",\"content\":\""
                + Base64.getEncoder().encodeToString("umowa XKMS".getBytes(StandardCharsets.UTF_8)) + "\"}]}}");
    }

    private static void verify(JsonObject answer, X509Certificate user) throws Exception {
        CMSSignedData cms = new CMSSignedData(SignCommandsTest.signature(answer));
        // Checks the first signer against the user certificate with the BC provider.
        assertTrue(((SignerInformation) cms.getSignerInfos().getSigners().iterator().next()).verify(user, "BC"));
    }

    /** The local store that SignHandler writes, as the handler names it. */
    private static File store(String field) throws Exception {
        // Reads the handler's private static field, so the test follows whatever path the handler
        // uses.
        java.lang.reflect.Field f = SignHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        return (File) f.get(null);
    }
}
