package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.answer;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.click;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.find;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.makeToken;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pairing.PairingKeyPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin.ChangePinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * setPairingKey and changePin handed to the Management endpoint of an agent started with -p (behind the
 * licence check), their panels answered as a user would; changePin on the SoftHSM token of stubs/softhsm/make-token.sh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PairingAndChangePinTest {

    /** A panel left unanswered fails the class instead of blocking the build. */
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(300);

    private static final String PIN = "123456", NEW_PIN = "654321", CARD = "\"cardInfo\":{\"cardType\":\"GEMALTO\",\"qualified\":true}";
    private static final ResourceBundle MESSAGES = MessageUtil.getBundle(new Locale("pl"));
    private static Management management;
    private static KeyStorage keyStorage;

    @BeforeClass
    public static void startWithPairing() throws Exception {
        // The class is skipped, not failed, without a SoftHSM configuration or without a display,
        // since the panels need one.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null && !java.awt.GraphicsEnvironment.isHeadless());
        // A token of this class's own, with the PIN every card test starts from.
        makeToken("PinCard", PIN, "87654321");
        // The injector is re-initialised with -p added. The tests rely on the KeyStorage taken
        // here being the store the endpoint checks, since they read it and add keys to it
        // directly.
        CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t", "-p" }));
        management = CryptoAgentInjector.getInjector().getInstance(Management.class);
        keyStorage = CryptoAgentInjector.getInjector().getInstance(KeyStorage.class);
    }

    /** Sends the command, signed as Management.verifySignature checks it when a signer is given. */
    private static JsonObject send(String name, String parameters, KeyPair signer) throws Exception {
        // parameters is pasted between the braces unchanged, so it must be empty or a
        // comma-separated list of JSON members.
        String command = "{\"name\":\"" + name + "\",\"parameters\":{" + parameters + "}}";
        if (signer != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signer.getPrivate());
            // The signature covers the command as javax.json re-serialises it, not the text as
            // written. getBytes uses the platform charset, which gives the same bytes as UTF-8
            // only because these commands are ASCII.
            signature.update(Json.createReader(new StringReader(command)).readObject().toString().getBytes());
            command = "{\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\",\"command\":" + command + "}";
        }
        return ManagementDispatchTest.send(management, command);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void a_setPairingKeyShowsItsDigestAndPairsOnlyWhenAccepted() throws Exception {
        KeyPair page = rsa();
        String key = "\"publicKey\":\"" + Base64.getEncoder().encodeToString(page.getPublic().getEncoded()) + "\"";
        // The panel is expected to show the SHA-256 of the key's X.509 encoding as 64 upper-case
        // hex characters.
        String digest = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(page.getPublic().getEncoded()));

        // The handler is registered before the command is sent. The digest is asserted after the
        // click so the panel is closed even on a mismatch, and declined.get() rethrows that
        // failure.
        CompletableFuture<PairingKeyPanel> declined = answer(PairingKeyPanel.class, panel -> {
            String shown = find(panel, JTextArea.class).get(0).getText();
            click(panel, MESSAGES.getString("gui.button.cancel"));
            assertEquals(digest, shown);
        });
        assertEquals("cancel", send("setPairingKey", key, null).getString("status"));
        declined.get();
        // A declined key is not stored, so a signed command is then refused as not paired.
        assertTrue(keyStorage.getPublicKeys().isEmpty());
        assertEquals(MESSAGES.getString("management.validate.agentNotPaired"), send("version", "", page).getString("message"));

        // Pairing is accepted only now, while the store is still empty from the declined attempt.
        answer(PairingKeyPanel.class, panel -> click(panel, MESSAGES.getString("gui.button.approve")));
        assertEquals("ok", send("setPairingKey", key, null).getString("status"));
        assertEquals("ok", send("version", "", page).getString("status"));
        // Once paired, an unsigned command and one signed by any other key are both refused.
        assertEquals(MESSAGES.getString("management.validate.missingSignature"), send("version", "", null).getString("message"));
        assertEquals(MESSAGES.getString("management.validate.signatureNotVerified"), send("version", "", rsa()).getString("message"));

        // A non-RSA key is rejected as a bad publicKey format.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        assertEquals("publicKey: " + MESSAGES.getString("handler.general.validate.invalidParameterFormat"),
                send("setPairingKey", "\"publicKey\":\"" + Base64.getEncoder().encodeToString(ec.generateKeyPair().getPublic().getEncoded()) + "\"", null).getString("message"));
    }

    /**
     * Runs after a_ through NAME_ASCENDING. It stores its own key directly, without the pairing
     * panel.
     */
    @Test
    public void b_changePinThroughItsPanelThenTheOldPinIsRefused() throws Exception {
        KeyPair page = rsa();
        keyStorage.addPublicKey((RSAPublicKey) page.getPublic());

        // Cancelling leaves the card PIN unchanged, so the next change still starts from PIN.
        answer(ChangePinPanel.class, panel -> click(panel, MESSAGES.getString("gui.button.cancel")));
        assertEquals("cancel", send("changePin", CARD, page).getString("status"));

        answer(ChangePinPanel.class, panel -> enter(panel, PIN, NEW_PIN));
        assertEquals("ok", send("changePin", CARD, page).getString("status"));
        // The PIN is now NEW_PIN, so changing from the old one must fail.
        answer(ChangePinPanel.class, panel -> enter(panel, PIN, "111111"));
        assertEquals(MESSAGES.getString("handler.ChangePin.operation.changePinError"), send("changePin", CARD, page).getString("message"));
    }

    /**
     * This relies on the panel's field order: new PIN, its repetition, then the current PIN.
     */
    private static void enter(ChangePinPanel panel, String oldPin, String newPin) {
        List<JPasswordField> fields = find(panel, JPasswordField.class);
        fields.get(0).setText(newPin);
        fields.get(1).setText(newPin);
        fields.get(2).setText(oldPin);
        click(panel, MESSAGES.getString("gui.button.approve"));
    }
}
