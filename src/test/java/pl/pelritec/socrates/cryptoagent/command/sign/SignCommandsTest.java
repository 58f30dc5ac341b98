package pl.pelritec.socrates.cryptoagent.command.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.chooseFirst;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.click;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.find;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.CardCommandsTest.makeToken;
import static pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.ManagementDispatchTest.send;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.json.JsonObject;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.endpoint.Management;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;
import stubs.servers.TestCa;
import stubs.servers.TestServers;

/** Sign in each format through Management on the SoftHSM card, each result checked outside the signing path. */
public class SignCommandsTest {

    /**
     * The whole class is bounded, since the signing steps wait on dialogs answered by a polling
     * thread.
     */
    @ClassRule
    public static final Timeout TIMEOUT = Timeout.seconds(600);

    /**
     * The same PIN creates the token and is typed into the PIN dialog.
     */
    private static final String PIN = "123456", STORE = "pl.pelritec.procertum.certificatestoremanager.ks.";
    /**
     * Written on the event thread by answer and read by the tests, hence a thread-safe list.
     */
    private static final List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static Management management;
    private static X509Certificate user, tsaCertificate;
    private static String tsa;

    /**
     * MouseEvent's class initialisation waits for the X toolkit's lock, which the toolkit thread holds while it builds a
     * MouseEvent of its own: done here, before any window shows, the answerer's click on the event thread cannot deadlock with it.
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
        // Skipped without SoftHSM or a display, because the signing dialogs need a screen.
        Assume.assumeTrue("SOFTHSM2_CONF is not set", System.getenv("SOFTHSM2_CONF") != null && !java.awt.GraphicsEnvironment.isHeadless());
        // One port for the CA's addresses and for the servers that answer them.
        int port = closedPort();
        File dir = caOnANewCard("SignCard", port);
        TestServers.main(new String[] { dir.getPath(), "" + port });
        // The time-stamp authority every sign request names.
        tsa = "http://127.0.0.1:" + port + "/tsa";
        // the library's built-in CRL addresses go to a closed local port instead of leaving the machine; the stand-ins answer directly
        System.setProperty("http.proxyHost", "127.0.0.1");
        // A second closed port, separate from the servers' one, so proxied requests are refused at
        // once.
        System.setProperty("http.proxyPort", "" + closedPort());
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
        // Certificates the test CA wrote as <alias>.cer in its folder.
        user = cert(dir, "user");
        tsaCertificate = cert(dir, "tsa");
        // the trust stores the test CA writes, passed as the README's start passes them
        System.setProperty(STORE + "qroot", new File(dir, "ks/QROOT.ks").getPath());
        System.setProperty(STORE + "other", new File(dir, "ks/OTHER.ks").getPath());
        // The injector must be initialised before Management is taken from it.
        CryptoAgentInjector.init(new CommandLineOptions(new String[] { "pl", "-t" }));
        management = CryptoAgentInjector.getInjector().getInstance(Management.class);
        // Daemon, because answerDialogs never returns and must not keep the JVM alive.
        Thread answering = new Thread(SignCommandsTest::answerDialogs);
        answering.setDaemon(true);
        answering.start();
    }

    /** Also the start of XkmsCertificationPathTest: a fresh token with this label, then the test CA (OCSP and CRL on this port) with the user's key put on it; returns the CA's folder. */
    public static File caOnANewCard(String label, int port) throws Exception {
        makeToken(label, PIN, "87654321");
        File dir = Files.createTempDirectory("pki").toFile();
        // The SoftHSM library path comes from SOFTHSM_LIB, with a fixed default when it is not
        // set.
        TestCa.main(new String[] { dir.getPath(), "" + port, System.getenv().getOrDefault("SOFTHSM_LIB", "/usr/lib/softhsm/libsofthsm2.so"), label, PIN });
        return dir;
    }

    /**
     * Bound to port 0 on loopback and closed on return: the port was free a moment ago, and
     * nothing listens on it until something binds it.
     */
    public static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The content type follows the file name: .xml gives text/xml, .pdf gives application/pdf,
     * anything else text/plain. extra is appended as written, so it starts with a comma when not
     * empty, e.g. ",\"showDataBeforeSign\":true".
     */
    private static JsonObject sign(String format, String type, String mode, String fileName, byte[] content, String extra) throws Exception {
        return send(management, "{\"name\":\"sign\",\"parameters\":{\"timeStampAuthority\":{\"address\":\"" + tsa + "\"},\"data\":[{\"format\":\"" + format
                + "\",\"type\":\"" + type + "\",\"mode\":\"" + mode + "\",\"signatureAlgorithm\":\"sha256\",\"fileName\":\"" + fileName + "\",\"contentType\":\""
                + (fileName.endsWith(".xml") ? "text/xml" : fileName.endsWith(".pdf") ? "application/pdf" : "text/plain") + "\",\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\"" + extra + "}]}}");
    }

    /** Also used by XkmsCertificationPathTest: the one signature of an answer that must be "ok". */
    public static byte[] signature(JsonObject answer) {
        // The whole answer is the failure message, so an error text is visible.
        assertEquals(answer.toString(), "ok", answer.getString("status"));
        // Only the first signature of the result is decoded.
        return Base64.getDecoder().decode(answer.getJsonObject("result").getJsonArray("signatures").getJsonObject(0).getString("signature"));
    }

    @Test
    public void cadesImplicitAndExplicitVerifyWithBouncyCastle() throws Exception {
        byte[] data = "umowa CAdES".getBytes(StandardCharsets.UTF_8);
        // Implicit: the content travels inside the CMS.
        CMSSignedData cms = new CMSSignedData(signature(sign("cades", "implicit", "sign", "umowa.txt", data, "")));
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
        assertEquals(1, verifyCms(cms));
        // Explicit: the CMS has no content, so the data is supplied to verify it.
        CMSSignedData explicit = new CMSSignedData(new CMSProcessableByteArray(data), signature(sign("cades", "explicit", "sign", "umowa.txt", data, "")));
        assertEquals(1, verifyCms(explicit));
    }

    @Test
    public void padesVerifiesWithAcroFields() throws Exception {
        AcroFields fields = new PdfReader(signature(sign("pades", "implicit", "sign", "umowa.pdf", pdf(), ""))).getAcroFields();
        String name = (String) fields.getSignatureNames().get(0);
        assertTrue(fields.verifySignature(name).verify());
        // The PDF's signing certificate must be the card's user certificate.
        assertEquals(user.getSubjectX500Principal(), fields.verifySignature(name).getSigningCertificate().getSubjectX500Principal());
    }

    @Test
    public void xadesEnvelopingDetachedAndEnvelopedVerifyWithTheJdk() throws Exception {
        byte[] data = "<umowa><strona>Jan</strona></umowa>".getBytes(StandardCharsets.UTF_8);
        assertEquals(1, verifyXml(signature(sign("xades", "enveloping", "sign", "umowa.xml", data, "")), null));
        // Only the detached signature needs the data passed in; the other two carry it.
        assertEquals(1, verifyXml(signature(sign("xades", "detached", "sign", "umowa.xml", data, "")), data));
        assertEquals(1, verifyXml(signature(sign("xades", "enveloped", "sign", "umowa.xml", data, "")), null));
    }

    @Test
    public void timeStampedFormatsCarryATokenOverTheSignatureValue() throws Exception {
        byte[] data = "umowa T".getBytes(StandardCharsets.UTF_8);
        SignerInformation signer = (SignerInformation) new CMSSignedData(signature(sign("cades-t", "implicit", "sign", "umowa.txt", data, "")))
                .getSignerInfos().getSigners().iterator().next();
        // The signer is checked before its time stamp.
        assertTrue(signer.verify(user, "BC"));
        // The stamp sits in the signature time-stamp unsigned attribute, and its imprint must
        // cover the signature value.
        assertStamp(new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                .getAttrValues().getObjectAt(0).getDERObject().getEncoded())), signer.getSignature());

        byte[] xades = signature(sign("xades-t", "enveloping", "sign", "umowa.xml", "<umowa/>".getBytes(StandardCharsets.UTF_8), ""));
        assertEquals(1, verifyXml(xades, null));
        Document document = parse(xades);
        // Santuario must be initialised before Canonicalizer.getInstance.
        org.apache.xml.security.Init.init();
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The XAdES time stamp covers the SignatureValue element canonicalised (C14N, no
        // comments), so the imprint is compared with those bytes.
        org.apache.xml.security.c14n.Canonicalizer.getInstance(org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS)
                .canonicalizeSubtree(document.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), value);
        assertStamp(new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(
                document.getElementsByTagNameNS("*", "EncapsulatedTimeStamp").item(0).getTextContent()))), value.toByteArray());

        AcroFields fields = new PdfReader(signature(sign("pades-t", "implicit", "sign", "umowa.pdf", pdf(), ""))).getAcroFields();
        String name = (String) fields.getSignatureNames().get(0);
        PdfPKCS7 padesT = fields.verifySignature(name);
        assertTrue(padesT.verify());
        // itext's own imprint check hashes with SHA-1 only; the stamp holds SHA-256 of the signature value
        signer = (SignerInformation) new CMSSignedData(fields.getSignatureDictionary(name).getAsString(com.lowagie.text.pdf.PdfName.CONTENTS).getOriginalBytes())
                .getSignerInfos().getSigners().iterator().next();
        // The imprint is compared with the raw signature value of the signer read from /Contents.
        assertStamp(padesT.getTimeStampToken(), signer.getSignature());
    }

    @Test
    public void padesTReadsBackInTheViewerAndAutoAddsASecondSignature() throws Exception {
        byte[] padesT = signature(sign("pades-t", "implicit", "sign", "umowa.pdf", pdf(), ""));
        shown.clear();
        // showSignature opens the signature dialog, and answer records its texts in shown.
        assertEquals("ok", send(management, "{\"name\":\"showSignature\",\"parameters\":{\"signature\":\"" + Base64.getEncoder().encodeToString(padesT) + "\"}}").getString("status"));
        assertTrue(shown.toString(), shown.contains("Jan Testowy") && shown.contains(ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("timeStamp")));
        // Auto mode on an already signed PDF adds a signature rather than replacing it.
        AcroFields fields = new PdfReader(signature(sign("pades-t", "implicit", "auto", "umowa.pdf", padesT, ""))).getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        for (Object name : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) name).verify());
        }
    }

    @Test
    public void addSignAddsASecondSignatureAndCounterSignACountersignature() throws Exception {
        byte[] cades = signature(sign("cades", "implicit", "sign", "umowa.txt", "umowa dwojga".getBytes(StandardCharsets.UTF_8), ""));
        // add_sign puts a parallel signer beside the first, and both verify with the same
        // certificate.
        byte[] twice = signature(sign("cades", "implicit", "add_sign", "umowa.txt.sig", cades, ""));
        assertEquals(2, verifyCms(new CMSSignedData(twice)));
        // counter_sign keeps one top-level signer and nests the new signature under it.
        CMSSignedData countered = new CMSSignedData(signature(sign("cades", "implicit", "counter_sign", "umowa.txt.sig", cades, "")));
        assertEquals(1, verifyCms(countered));
        SignerInformation signer = (SignerInformation) countered.getSignerInfos().getSigners().iterator().next();
        assertEquals(1, verifyCms(signer.getCounterSignatures()));

        byte[] xades = signature(sign("xades", "enveloping", "sign", "umowa.xml", "<umowa/>".getBytes(StandardCharsets.UTF_8), ""));
        // Two ds:Signature elements after add_sign.
        assertEquals(2, verifyXml(signature(sign("xades", "enveloping", "add_sign", "umowa.xml.xades", xades, "")), null));
        byte[] xadesCountered = signature(sign("xades", "enveloping", "counter_sign", "umowa.xml.xades", xades, ""));
        assertEquals(1, parse(xadesCountered).getElementsByTagNameNS("*", "CounterSignature").getLength());
        // The countersignature is a nested ds:Signature, so verifyXml finds and validates two.
        assertEquals(2, verifyXml(xadesCountered, null));

        byte[] pades = signature(sign("pades", "implicit", "sign", "umowa.pdf", pdf(), ""));
        AcroFields fields = new PdfReader(signature(sign("pades", "implicit", "add_sign", "umowa.pdf", pades, ""))).getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        for (Object name : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) name).verify());
        }
    }

    @Test
    public void autoSignsPlainDataAfterThePreviewAndAddsToSignedData() throws Exception {
        shown.clear();
        // showDataBeforeSign opens the data preview, and answer records the source text shown
        // there.
        byte[] cades = signature(sign("cades", "implicit", "auto", "podglad.txt", "umowa z podgladem".getBytes(StandardCharsets.UTF_8), ",\"showDataBeforeSign\":true"));
        assertTrue(shown.toString(), shown.contains("umowa z podgladem"));
        assertEquals(1, verifyCms(new CMSSignedData(cades)));
        // Auto mode on a signature file adds a signer.
        assertEquals(2, verifyCms(new CMSSignedData(signature(sign("cades", "implicit", "auto", "podglad.txt.sig", cades, "")))));
    }

    @Test
    public void xadesCCarriesCertificateAndRevocationReferences() throws Exception {
        byte[] xades = signature(sign("xades-c", "enveloping", "sign", "umowa.xml", "<umowa/>".getBytes(StandardCharsets.UTF_8), ""));
        assertEquals(1, verifyXml(xades, null));
        Document document = parse(xades);
        // A XAdES-C keeps the signature time stamp of the T level.
        assertTrue(document.getElementsByTagNameNS("*", "CompleteCertificateRefs").getLength() == 1);
        assertTrue(document.getElementsByTagNameNS("*", "CompleteRevocationRefs").getLength() == 1);
        assertTrue(document.getElementsByTagNameNS("*", "SignatureTimeStamp").getLength() == 1);
    }

    @Test
    public void xadesProofOfOriginCarriesTheStandardCommitmentType() throws Exception {
        byte[] xades = signature(send(management, "{\"name\":\"sign\",\"parameters\":{\"signatureProperties\":{\"commitmentTypeIndication\":\"PROOF_OF_ORIGIN\"},"
                + "\"data\":[{\"format\":\"xades\",\"type\":\"enveloping\",\"mode\":\"sign\",\"signatureAlgorithm\":\"sha256\",\"fileName\":\"umowa.xml\","
                + "\"contentType\":\"text/xml\",\"content\":\"" + Base64.getEncoder().encodeToString("<umowa/>".getBytes(StandardCharsets.UTF_8)) + "\"}]}}"));
        NodeList identifiers = parse(xades).getElementsByTagNameNS("*", "CommitmentTypeId");
        assertEquals(1, identifiers.getLength());
        assertEquals("http://uri.solsavan.org/01903/v1.2.2#ProofOfOrigin", ((Element) identifiers.item(0)).getElementsByTagNameNS("*", "Identifier").item(0).getTextContent());
    }

    @Test
    public void signWithoutDataWithAnUnknownFormatOrAddingToUnsignedDataAnswersTheError() throws Exception {
        ResourceBundle messages = MessageUtil.getBundle(new Locale("pl"));
        // Validation errors read "<field>: <message>".
        assertEquals("data: " + messages.getString("handler.general.validate.value.isRequired"),
                send(management, "{\"name\":\"sign\",\"parameters\":{}}").getString("message"));
        assertEquals("format: " + messages.getString("handler.general.validate.value.unsupported"),
                sign("xades-x", "enveloping", "sign", "umowa.xml", "<umowa/>".getBytes(StandardCharsets.UTF_8), "").getString("message"));
        // Adding to unsigned data names the required type and the file.
        assertEquals(java.text.MessageFormat.format(messages.getString("handler.Sign.operation.implicitSignatureRequired"), "IMPLICIT", "umowa.txt"),
                sign("cades", "implicit", "add_sign", "umowa.txt", "umowa bez podpisu".getBytes(StandardCharsets.UTF_8), "").getString("message"));
    }

    @Test
    public void showSignatureListsTheSignerOfEachSignedResult() throws Exception {
        byte[][] signed = { signature(sign("cades", "implicit", "sign", "umowa.txt", "umowa".getBytes(StandardCharsets.UTF_8), "")),
                signature(sign("xades", "enveloping", "sign", "umowa.xml", "<umowa/>".getBytes(StandardCharsets.UTF_8), "")),
                signature(sign("pades", "implicit", "sign", "umowa.pdf", pdf(), "")) };
        for (byte[] signature : signed) {
            shown.clear();
            assertEquals("ok", send(management, "{\"name\":\"showSignature\",\"parameters\":{\"signature\":\"" + Base64.getEncoder().encodeToString(signature) + "\"}}").getString("status"));
            // Matched in the joined text, since the name may be part of a longer label or cell.
            assertTrue(shown.toString(), shown.toString().contains("Jan Testowy"));
        }
    }

    private static void assertStamp(TimeStampToken stamp, byte[] signatureValue) throws Exception {
        // Checks the token's signature and that it was made with the test TSA certificate.
        stamp.validate(tsaCertificate, "BC");
        // The digest algorithm is taken from the token, so the check does not assume SHA-256.
        assertArrayEquals(MessageDigest.getInstance(stamp.getTimeStampInfo().getMessageImprintAlgOID()).digest(signatureValue),
                stamp.getTimeStampInfo().getMessageImprintDigest());
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("umowa PAdES"));
        document.close();
        return pdf.toByteArray();
    }

    private static int verifyCms(CMSSignedData cms) throws Exception {
        return verifyCms(cms.getSignerInfos());
    }

    /**
     * Every signer must verify with the user certificate; the count lets callers check how many
     * there are.
     */
    private static int verifyCms(org.bouncycastle.cms.SignerInformationStore signers) throws Exception {
        int verified = 0;
        for (Object signer : signers.getSigners()) {
            assertTrue(((SignerInformation) signer).verify(user, "BC"));
            verified++;
        }
        return verified;
    }

    /** Validates every ds:Signature with the user's key; a detached reference resolves to the given data. */
    private static int verifyXml(byte[] xml, byte[] detached) throws Exception {
        Document document = parse(xml);
        // Id attributes are marked as IDs, so "#id" references resolve without a schema.
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).hasAttribute("Id")) {
                ((Element) all.item(i)).setIdAttribute("Id", true);
            }
        }
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        XMLSignatureFactory xmlFactory = XMLSignatureFactory.getInstance("DOM");
        for (int i = 0; i < signatures.getLength(); i++) {
            DOMValidateContext context = new DOMValidateContext(user.getPublicKey(), signatures.item(i));
            // add_sign and counter_sign take the engine's default algorithm (rsa-sha1), which the JDK refuses by default
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            // Only a detached signature needs a resolver: "#" references use the default one, and
            // any other URI gets the given data.
            if (detached != null) {
                javax.xml.crypto.URIDereferencer base = xmlFactory.getURIDereferencer();
                context.setURIDereferencer((reference, c) -> reference.getURI().startsWith("#") ? base.dereference(reference, c)
                        : new javax.xml.crypto.OctetStreamData(new ByteArrayInputStream(detached)));
            }
            assertTrue(xmlFactory.unmarshalXMLSignature(context).validate(context));
        }
        // Nested countersignatures are included in the count.
        return signatures.getLength();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** A user at the screen, also of the other sign tests: picks the card certificate, types the PIN, confirms warnings, selects all signatures. */
    public static void answerDialogs() {
        // Polls every 300 ms for the life of the JVM. An exception is only printed, so one failed
        // answer does not stop later ones.
        while (true) {
            try {
                Thread.sleep(300);
                for (Window window : Window.getWindows()) {
                    if (!window.isShowing()) {
                        continue;
                    }
                    // Swing components are touched on the event thread, one window at a time.
                    EventQueue.invokeAndWait(() -> answer(window));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void answer(Window window) {
        if (window instanceof CertificateSelectionDialog) {
            // Chosen only once rows exist; an empty table is left for the next poll.
            if (find(window, JTable.class).get(0).getRowCount() > 0) {
                chooseFirst(window);
            }
        } else if (window instanceof EnterPinDialog) {
            // The PIN is typed, then the default button is pressed as Enter would.
            find(window, JPasswordField.class).get(0).setText(PIN);
            ((EnterPinDialog) window).getRootPane().getDefaultButton().doClick();
        } else if (window instanceof SignatureSelectionDialog) {
            String select = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wybierz");
            // If no enabled select button exists yet, the first checkbox is clicked before looking
            // again.
            if (!find(window, AbstractButton.class).stream().anyMatch(b -> select.equals(b.getText()) && b.isEnabled())) {
                find(window, javax.swing.JCheckBox.class).get(0).doClick();
            }
            // The buttons are fetched again, since the click above may have enabled one.
            find(window, AbstractButton.class).stream().filter(b -> select.equals(b.getText()) && b.isEnabled()).findFirst().ifPresent(AbstractButton::doClick);
        } else if (window instanceof pl.pelritec.socrates.cryptoagent.command.sign.base.DataSourceDialog) {
            ResourceBundle gui = MessageUtil.getBundle(new Locale("pl"));
            // Shows the source, records what is displayed, then continues with the signing.
            click(window, gui.getString("gui.button.showSource"));
            find(window, javax.swing.text.JTextComponent.class).forEach(t -> shown.add(t.getText()));
            click(window, gui.getString("gui.button.continue"));
        } else if (window instanceof SignatureDialog) {
            // Collects tree rows, labels, texts and table cells, then closes the dialog.
            for (Component c : find(window, Component.class)) {
                if (c instanceof javax.swing.JTree) {
                    javax.swing.JTree tree = (javax.swing.JTree) c;
                    for (int i = 0; i < tree.getRowCount(); i++) {
                        shown.add(String.valueOf(tree.getPathForRow(i).getLastPathComponent()));
                    }
                } else if (c instanceof javax.swing.JLabel) {
                    shown.add(((javax.swing.JLabel) c).getText());
                } else if (c instanceof javax.swing.text.JTextComponent) {
                    shown.add(((javax.swing.text.JTextComponent) c).getText());
                } else if (c instanceof JTable) {
                    for (int r = 0; r < ((JTable) c).getRowCount(); r++) {
                        for (int k = 0; k < ((JTable) c).getColumnCount(); k++) {
                            shown.add(String.valueOf(((JTable) c).getValueAt(r, k)));
                        }
                    }
                }
            }
            window.dispose();
        } else if (!find(window, JOptionPane.class).isEmpty()) {
            find(window, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
            window.dispose();
        }
    }

    /**
     * Reads <alias>.cer from the test CA's folder.
     */
    public static X509Certificate cert(File dir, String alias) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, alias + ".cer"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
