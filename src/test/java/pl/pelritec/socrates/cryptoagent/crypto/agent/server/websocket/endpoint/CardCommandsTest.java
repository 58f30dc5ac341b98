package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.json.JsonObject;
import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.command.set.pin.gui.SetPinPanel;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Card commands handed to the Management endpoint (behind the licence check) on the SoftHSM token
 * of stubs/softhsm/make-token.sh, whose driver answers as a Gemalto card; dialogs answered as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardCommandsTest {

    /** A dialog left unanswered fails the class instead of blocking the build. */
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(300);

    /**
     * CARD leaves the cardInfo object open: callers add ",\"serialNumber\"..." or close it with
     * "}".
     */
    private static final String PIN = "123456", PUK = "87654321", CARD = "\"cardInfo\":{\"cardType\":\"GEMALTO\",\"qualified\":true";
    private static final ResourceBundle MESSAGES = MessageUtil.getBundle(new Locale("pl"));
    /**
     * These carry state from one test to the next; the a_ to f_ names plus NAME_ASCENDING set the
     * order in which they are filled and read.
     */
    private static Management management;
    private static String serial;
    private static PublicKey cardKey;
    private static X509Certificate certificate;

    /**
     * MouseEvent's class initialisation waits for the X toolkit's lock, which the toolkit thread holds while it builds a
     * MouseEvent of its own: done here, before any window shows, the click on the event thread cannot deadlock with it.
     */
    static {
        try {
            Class.forName(MouseEvent.class.getName(), true, MouseEvent.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeClass
    public static void startOnTheCard() throws Exception {
        // The skip message names only SOFTHSM2_CONF, but a headless display also skips the class.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null && !java.awt.GraphicsEnvironment.isHeadless());
        makeToken("AgentCard", PIN, PUK);
        CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t" }));
        management = CryptoAgentInjector.getInjector().getInstance(Management.class);
    }

    /** Also used by the other card tests: a fresh SoftHSM token with this label (stubs/softhsm/make-token.sh) in the folder of SOFTHSM2_CONF, which it returns. */
    public static File makeToken(String label, String pin, String puk) throws Exception {
        File dir = new File(System.getenv("SOFTHSM2_CONF")).getAbsoluteFile().getParentFile();
        Process script = new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", dir.getPath(), label, pin, puk).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the script; a non-zero
        // exit fails with that output as the message.
        assertEquals(new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, script.waitFor());
        return dir;
    }

    private static JsonObject send(String name, String parameters) throws Exception {
        // Parameters are pasted in raw, so callers must supply valid JSON members without the
        // outer braces.
        return ManagementDispatchTest.send(management, "{\"name\":\"" + name + "\",\"parameters\":{" + parameters + "}}");
    }

    private static String message(String key) {
        return MESSAGES.getString(key);
    }

    @Test
    public void a_cardsInfoListsTheTokenAndPinInfoItsPinState() throws Exception {
        JsonObject card = send("getCardsInfo", "\"cardsInfo\":{\"cardTypes\":[\"GEMALTO\"]}").getJsonObject("result").getJsonArray("cards").getJsonObject(0);
        serial = card.getString("serialNumber");
        assertEquals(16, serial.length());
        assertEquals("ID Prime .NET", card.getString("model").trim());

        JsonObject pin = send("getPinInfo", CARD + ",\"serialNumber\":\"" + serial + "\"}").getJsonObject("result");
        assertEquals(serial, pin.getString("serialNumber"));
        assertEquals(false, pin.getJsonObject("pin").getBoolean("locked"));
        assertEquals(false, pin.getJsonObject("puk").getBoolean("finalTry"));
        // A serial that matches no token gives the error prefixed with the field name.
        assertEquals("serialNumber: " + message("handler.general.card.tokenInfoNotFound"),
                send("getPinInfo", CARD + ",\"serialNumber\":\"0000000000000000\"}").getString("message"));
    }

    @Test
    public void b_generateKeyOnTheQualifiedCardAndInTheLocalStore() throws Exception {
        // "}" closes cardInfo, so keySize and pin sit at the parameters level.
        String key = send("generateKey", CARD + "},\"keySize\":2048,\"pin\":\"" + PIN + "\"").getJsonObject("result").getString("publicKey");
        cardKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        assertEquals(2048, ((RSAPublicKey) cardKey).getModulus().bitLength());
        JsonObject card = send("getCardsInfo", "\"cardsInfo\":{\"cardTypes\":[\"GEMALTO\"],\"readKeys\":true}").getJsonObject("result").getJsonArray("cards").getJsonObject(0);
        // The new key must show up as the same Base64 string that getCardsInfo lists when readKeys
        // is set.
        assertTrue(card.getJsonArray("keys").getValuesAs(javax.json.JsonString.class).stream().anyMatch(k -> k.getString().equals(key)));

        // Storage mode takes no cardInfo or PIN.
        String stored = send("generateKey", "\"mode\":\"storage\",\"keySize\":1024").getJsonObject("result").getString("publicKey");
        assertEquals(1024, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(stored)))).getModulus().bitLength());

        // Without "qualified":true, generating on the card is refused.
        assertEquals(message("handler.GenerateKey.nonqualified.unsupportedOperation"),
                send("generateKey", "\"cardInfo\":{\"cardType\":\"GEMALTO\"},\"keySize\":2048,\"pin\":\"" + PIN + "\"").getString("message"));
        // A wrong PIN surfaces as a key generation error, not as a PIN error.
        assertEquals(message("handler.GenerateKey.processRequest.keyPairGenerationError"),
                send("generateKey", CARD + "},\"keySize\":1024,\"pin\":\"999999\"").getString("message"));
    }

    @Test
    public void c_addCertificateStoresItOnTheCard() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(4711));
        g.setSubjectDN(new X500Principal("CN=Jan Karta, O=Stubs, C=PL"));
        g.setIssuerDN(new X500Principal("CN=Test CA, O=Stubs, C=PL"));
        // Validity runs from one day (86400000 ms) before now to 365 days after.
        g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        // The certificate carries the card's public key but is signed with an unrelated, freshly
        // generated key.
        g.setPublicKey(cardKey);
        g.setSignatureAlgorithm("SHA256withRSA");
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        certificate = g.generate(generator.generateKeyPair().getPrivate());
        // "\\n" puts a backslash-n into the JSON text, which the JSON parser turns into a line
        // break.
        String pem = "\"certificate\":\"-----BEGIN CERTIFICATE-----\\n" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\\n-----END CERTIFICATE-----\\n\"";

        // The wrong-PIN attempt must fail without storing anything; test d expects exactly one
        // certificate.
        assertEquals(message("handler.AddCertificate.card.uploadingCertificateFailed"),
                send("addCertificate", CARD + "}," + pem + ",\"pin\":\"999999\"").getString("message"));
        assertEquals("ok", send("addCertificate", CARD + ",\"serialNumber\":\"" + serial + "\"}," + pem + ",\"pin\":\"" + PIN + "\"").getString("status"));
    }

    @Test
    public void d_certificateSelectionOffersTheCardCertificate() throws Exception {
        // The watcher starts before send, which returns the chosen certificate only after the
        // dialog is answered.
        CompletableFuture<CertificateSelectionDialog> shown = answer(CertificateSelectionDialog.class, dialog -> {
            // One row: the certificate added in test c.
            assertEquals(1, find(dialog, JTable.class).get(0).getRowCount());
            chooseFirst(dialog);
        });
        JsonObject answer = send("certificateSelection", "");
        // get rethrows any failure from the dialog action.
        shown.get();
        JsonObject result = answer.getJsonObject("result");
        assertEquals("4711", result.getJsonObject("certificateInfo").getString("serialNumber"));
        assertTrue(result.getJsonObject("certificateInfo").getBoolean("qualified"));
        assertEquals(serial, result.getJsonObject("cardInfo").getString("serialNumber"));
        assertEquals("GEMALTO", result.getJsonObject("cardInfo").getString("type"));
    }

    @Test
    public void e_showCertificateOpensTheDetailsDialog() throws Exception {
        CompletableFuture<CertificateDialog> shown = answer(CertificateDialog.class, Window::dispose);
        String pem = "-----BEGIN CERTIFICATE-----\\n" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\\n-----END CERTIFICATE-----";
        assertEquals("ok", send("showCertificate", "\"certificate\":\"" + pem + "\"").getString("status"));
        shown.get();
        // "xyz" is not PEM, so the command is refused with the field name as prefix.
        assertEquals("certificate: " + message("handler.general.validate.invalidParameterFormat"), send("showCertificate", "\"certificate\":\"xyz\"").getString("message"));
    }

    @Test
    public void f_setPinThroughItsPanelThenTheCardTakesTheNewPin() throws Exception {
        // This future is not awaited; a failed action shows only through setPin's answer.
        answer(SetPinPanel.class, panel -> {
            List<JPasswordField> fields = find(panel, JPasswordField.class);
            // The fields are taken in tree order: new PIN, its repeat, then the PUK.
            fields.get(0).setText("654321");
            fields.get(1).setText("654321");
            fields.get(2).setText(PUK);
            click(panel, "OK");
        });
        assertEquals("ok", send("setPin", "\"force\":true," + CARD + ",\"serialNumber\":\"" + serial + "\"}").getString("status"));
        // The new PIN must now work, and the old one must be refused.
        assertEquals("ok", send("generateKey", CARD + "},\"keySize\":1024,\"pin\":\"654321\"").getString("status"));
        assertEquals("error", send("generateKey", CARD + "},\"keySize\":1024,\"pin\":\"" + PIN + "\"").getString("status"));
    }

    /** Also the user at the screen of PairingAndChangePinTest. Waits on another thread for a showing window part of this type and acts on it on the event thread, as a user would. */
    static <T extends Component> CompletableFuture<T> answer(Class<T> type, Consumer<T> action) {
        CompletableFuture<T> done = new CompletableFuture<>();
        Thread user = new Thread(() -> {
            // 600 tries of 100 ms give up after about 60 s; the future then never completes, and
            // only the class timeout ends a get.
            for (int i = 0; i < 600 && !done.isDone(); i++) {
                try {
                    Thread.sleep(100);
                    for (Window window : Window.getWindows()) {
                        for (T found : find(window, type)) {
                            if (found.isShowing()) {
                                // The half-second pause comes before the action, once the window
                                // is first seen showing.
                                Thread.sleep(500);
                                EventQueue.invokeAndWait(() -> {
                                    try {
                                        action.accept(found);
                                        done.complete(found);
                                    } catch (Throwable e) {
                                        // Disposing the window ends the dialog, so the command
                                        // waiting on it can return instead of blocking.
                                        done.completeExceptionally(e);
                                        (found instanceof Window ? (Window) found : javax.swing.SwingUtilities.getWindowAncestor(found)).dispose();
                                    }
                                });
                                // Only the first showing match is acted on.
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The future completes, so the loop condition stops further tries.
                    done.completeExceptionally(e);
                }
            }
        });
        // As a daemon thread, a watcher whose dialog never appears does not keep the JVM alive.
        user.setDaemon(true);
        user.start();
        return done;
    }

    /** Also used by PairingAndChangePinTest and SignCommandsTest: every part of this type in the component's tree, the component included. */
    public static <T> List<T> find(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included when it matches.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** Also used by PairingAndChangePinTest and SignCommandsTest: clicks the enabled button with this text. */
    public static void click(Container container, String text) {
        // get throws NoSuchElementException if no enabled button carries this text.
        find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText()) && b.isEnabled()).findFirst().get().doClick();
    }

    /** Also SignCommandsTest's certificate choice: selects and clicks the first row of the selection dialog's table, then its OK button. */
    public static void chooseFirst(Container dialog) {
        JTable table = find(dialog, JTable.class).get(0);
        // The row is selected before the click is dispatched, so anything reacting to the click
        // sees row 0.
        table.setRowSelectionInterval(0, 0);
        // Building this MouseEvent on the event thread is what the early class initialisation in
        // the static block guards.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        // The OK button is found by its component name, not its text.
        find(dialog, AbstractButton.class).stream().filter(b -> CertificateSelectionPanel.OK_BUTTON_NAME.equals(b.getName())).findFirst().get().doClick();
    }
}
