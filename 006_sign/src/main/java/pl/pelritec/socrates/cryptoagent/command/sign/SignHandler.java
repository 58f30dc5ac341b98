/*
 * Runs one signing request from start to finish: it checks the requested algorithms and timestamp
 * settings, has the user pick a certificate, validates it, and signs every data item before
 * returning the results as JSON. processRequest drives the flow, and the native drivers are
 * finalized both before and after it runs. Certificate choice, countersignature choice and PIN
 * entry each use a dialog, and cancelling any of them aborts the whole request. Certification
 * paths can be checked through a path service, and the chains it finds are cached in two keystores
 * in the user's home directory, one for qualified chains and one for the rest. Each item goes to
 * the CAdES, XAdES or PAdES processor that matches its format, or all items share one XAdES
 * signature when the command asks for a single signature over multiple data.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import iaik.asn1.CodingException;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.LoggerFactory;

import pl.xkms.client.certification.path.CertificateChain;
import pl.xkms.client.certification.path.CertificationPathService;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.entries.CertificateEntry;
import pl.pelritec.procertum.exception.SigningException;
import pl.pelritec.procertum.util.SignatureDetector;
import pl.pelritec.procertum.util.dn.DistinguishedNames;
import pl.pelritec.procertum.util.qualified.QualifiedCertificates;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.BaseCommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.OperationAbortedException;
import pl.pelritec.socrates.cryptoagent.command.core.request.CommandRequest;
import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.CryptoProvider;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.pin.PinCache;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignMode;
import pl.pelritec.socrates.cryptoagent.command.sign.model.DataItem;
import pl.pelritec.socrates.cryptoagent.command.sign.model.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.json.JsonUtils;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.CadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesProcessor;
import pl.pelritec.socrates.cryptoagent.command.sign.cadest.CadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.PadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.base.PadesProcessor;
import pl.pelritec.socrates.cryptoagent.command.sign.padest.PadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.XadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.base.XadesProcessor;
import pl.pelritec.socrates.cryptoagent.command.sign.xadesc.XadescSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xadest.XadestSign;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CachedPin;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.i18n.Messages;

/**
 * Handles the "sign" command: certificate selection, PIN entry and signing in CAdES, XAdES or PAdES formats.
 */
public class SignHandler extends CommandHandler {

    /**
     * Kept with its surrounding double quotes, as JsonString.toString renders a JSON string, so it
     * can be compared against an address read from the request's timeStampAuthority object.
     */
    private static final String QTS_ADDRESS = "\"http://public-qlts.certum.pl/qts-17\"";
    private static final String COMMAND_NAME = "sign";
    /**
     * Chains that the path service reports as qualified are cached here, and all other chains go
     * to NOT_QUALIFIED_KEYSTORE; both files are read back as hints for the next path lookup.
     */
    private static final File QUALIFIED_KEYSTORE = new File(System.getProperty("user.home"), ".ExampleSigner/.qualified.jks");
    private static final File NOT_QUALIFIED_KEYSTORE = new File(System.getProperty("user.home"), ".ExampleSigner/.notqualified.jks");
    private static final char[] password = "".toCharArray();
    private final GuiContext guiContext;
    private final CryptoProvider cryptoProvider;
    private final PinCache pinCache;
    private final ResourceBundle bundle;
    /**
     * SimpleDateFormat keeps state between calls, so a single instance should not be shared by
     * threads that parse at the same time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final String QUALIFIED_CUTOFF_DATE="2018-06-30";
    private static final String ENFORCEMENT_DATE="2018-07-01";
    /**
     * Shows the algorithm and timestamp warning; setOptionPane can put another ConfirmDialog in
     * its place.
     */
    ConfirmDialog optionPane = new SwingConfirmDialog();

    @Inject
    public SignHandler(GuiContext guiContext, CryptoProvider cryptoProvider, PinCache pinCache, Locale locale, Options options) {
        // Every dependency comes from injection; the bundle follows the given locale and supplies
        // the text for the warning dialog.
        super(COMMAND_NAME, locale, guiContext, options);
        this.guiContext = guiContext;
        this.cryptoProvider = cryptoProvider;
        this.pinCache = pinCache;
        this.bundle = Messages.getBundle(locale);
    }

    @ Override
    public JsonObject processRequest(CommandRequest request) {
        try {
            // Finalizing first means no driver state left over from an earlier command is reused;
            // the finally block finalizes again whatever the outcome.
            finalizeDrivers();

            final List<JsonObject> signatures = new ArrayList<>();
            SignCommand signCommand = new SignCommand(request.getObject(), getHandlerMessages());

            // A true result means the user cancelled the warning dialog, so the request stops
            // before any certificate is chosen.
            if (confirmSigningWarnings(signCommand)) {
                throw new OperationAbortedException()
                        .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }
            CertificateEntry selectedCertificate = getCertificate(signCommand.getQualifiedOnly());
            X509Certificate certificate = selectedCertificate.getCertificate();

            // The three checks below run in order, and each throws a CommandException with its own
            // localized message, so the first one that fails decides the error the user sees.
            validateQualified(certificate, signCommand.getQualifiedOnly());
            validateIssuer(certificate.getIssuerX500Principal(), signCommand.getAcceptedCertificateIssuer());
            validateSerialNumber(signCommand.getSerialNumber(), certificate.getSerialNumber());

            // This runs after the local checks, so a certificate already rejected above never
            // reaches the path service or the local keystores.
            validateCertificationPath(certificate);

            if (signCommand.getSignatureProperties().isOneSignForMultipleData()) {
                signMultiple(signatures, signCommand, selectedCertificate);
            } else {
                signEach(signatures,signCommand,selectedCertificate);
            }
            return buildResponse(signatures);
        } catch (BaseCommandException e) {
            throw e;
        } catch (Exception ex) {
            throw new CommandException(ex).setLocalizedUserMessage(getMessage("processRequest.signError"));
        } finally {
            finalizeDrivers();
        }
    }

    private void checkDeprecatedCertificate(CertificateEntry selectedCertificate) {
        try {
            // Acts only on a qualified certificate whose signature algorithm name equals one of
            // the two listed names.
            if (selectedCertificate.isCertificateQualified() && (selectedCertificate.getCertificate().getSigAlgName().equals("SHA1") || selectedCertificate.getCertificate().getSigAlgName().equals("SHA/RSA"))) {

                // Rejects the certificate only when it became valid after the cutoff date and the
                // current time is past the enforcement date.
                if (selectedCertificate.getCertificate().getNotBefore().after(dateFormat.parse(QUALIFIED_CUTOFF_DATE)) && new Date().after(dateFormat.parse(ENFORCEMENT_DATE))) {
                    JOptionPane.showMessageDialog(null, "Brak mozliwosci wykonania podpisu tym certyfikatem", null, JOptionPane.INFORMATION_MESSAGE);
                    throw new OperationAbortedException("Brak mozliwosci wykonania podpisu tym certyfikatem");
                }
            }
        } catch (Throwable t) {
            // translate rethrows t unchanged, so the OperationAbortedException thrown just above
            // escapes as it is.
            throw translate(t);
        }
    }

    /**
     * Collects a warning for SHA-1 use and one for a disallowed timestamp, then asks the user
     * once; it returns true only when the user cancels or closes the dialog, and false when there
     * are no warnings or the user confirms with OK.
     */
    private boolean confirmSigningWarnings(SignCommand signCommand) {
        List<String> alerts = new ArrayList<>();
        if (!checkNoSha1(signCommand)) {
            alerts.add(bundle.getString("management.signature"));
        }
        if (!isTimestampAllowed(signCommand.getParameters())) {
            alerts.add(bundle.getString("management.timestamp"));
        }
        if (CollectionUtils.isNotEmpty(alerts)) {
            // The alert texts are joined with a comma and passed as the dialog's third argument;
            // with both warnings present the user sees the two texts in one dialog.
            int result = optionPane.showConfirmDialog(null, bundle.getString("SignPanel.signFiles.wrongAlgorithmWarning"), SignHandler.join(alerts, ","), JOptionPane.OK_CANCEL_OPTION);
            return result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION;
        }
        return false;
    }

    /**
     * Returns false only when the request names a non-empty timestamp authority address that does
     * not match QTS_ADDRESS and at least one data item has a format ending in -T or -C; in every
     * other case, including a missing data array, it returns true.
     */
    private boolean isTimestampAllowed(JsonObject jsonObject) {
        if (JsonUtils.hasParameter(jsonObject.getJsonObject("timeStampAuthority"))) {
            JsonString address = JsonUtils.getParam(jsonObject.getJsonObject("timeStampAuthority"), "address");
            if (JsonUtils.isNotEmpty(address)) {
                boolean isQtsAddress = JsonUtils.jSonStringEquals(address, QTS_ADDRESS);
                JsonArray data = jsonObject.getJsonArray("data");
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        // The format is compared in its JSON form, quotes included, so a format
                        // XAdES-T arrives as "XAdES-T" and matches the -T" suffix in
                        // isTimestampFormat.
                        if (isTimestampFormat(isQtsAddress, JsonUtils.getParam(data.getJsonObject(i), "format").toString())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false as soon as any data item's algorithm contains SHA1 after upper-casing; for
     * example sha1WithRSA becomes SHA1WITHRSA and triggers the warning, while SHA256 passes.
     */
    private boolean checkNoSha1(SignCommand signCommand) {
        JsonArray data = signCommand.getParameters().getJsonArray("data");
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                JsonString algorithm = JsonUtils.getParam(data.getJsonObject(i), "signatureAlgorithm");
                // An item without its own signatureAlgorithm falls back to the command's default
                // algorithm, so a SHA-1 default is flagged for every such item.
                String a = algorithm == null ? signCommand.getSignatureAlgorithm().name() : algorithm.toString();
                a = a.toUpperCase();
                if (a.contains("SHA1")) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isTimestampFormat(boolean isQtsAddress, String format) {
        // A timestamp format is flagged only when the authority is not the QTS address; with that
        // address this always returns false.
        return !isQtsAddress && (format.endsWith("-T\"") || format.endsWith("-C\""));
    }

    private void validateCertificationPath(X509Certificate certificate) {
        // Stays null when local storage is off, so the path service then gets no cached chains to
        // work from.
        List<CertificateChain> localCertificateChains = null;
        if (useLocalCertificateStorage()) {
            localCertificateChains = loadLocalCertificates();
        }
        if (isXkmsEnabled()) {
            CertificationPathService certificationPathService = new CertificationPathService();
            CertificateChain certificateChain = certificationPathService.getCertificationPath(certificate, localCertificateChains);
            // A chain is saved only when the service returned one and local storage is on, so a
            // failed lookup never writes to the keystores.
            if (certificateChain != null && useLocalCertificateStorage()) {
                saveCertificationPath(certificateChain);
            }
        }
    }

    private void saveCertificationPath(CertificateChain certificateChain) {
        storeCertificates(certificateChain.isQualified() ? QUALIFIED_KEYSTORE : NOT_QUALIFIED_KEYSTORE, certificateChain);
    }

    /**
     * Adds each certificate of the chain to the keystore file and writes the whole store back;
     * because the alias is the subject DN name, a certificate whose subject is already stored
     * replaces the older entry.
     */
    private void storeCertificates(File keystoreFile, CertificateChain certificateChain) {
        try {
            KeyStore loadedKeystore = loadKeyStore(keystoreFile);
            List<X509Certificate> x509CertificateList = certificateChain.getX509CertificateList();
            x509CertificateList.stream().forEach(certificate -> {
                try {
                    loadedKeystore.setCertificateEntry(certificate.getSubjectDN().getName(), certificate);
                } catch (KeyStoreException ignore) {
                }
            });
            // FileOutputStream truncates the existing file and fails when the parent directory is
            // missing; that failure reaches the caller through translate.
            try (FileOutputStream out = new FileOutputStream(keystoreFile)) {
                loadedKeystore.store(out, password);
            }
        } catch (Throwable t) {
            throw translate(t);
        }
    }

    /**
     * A missing file gives an empty store of the default type, so the first save creates the file
     * and no file needs to exist beforehand.
     */
    private KeyStore loadKeyStore(File keystoreFile) {
        try {
            KeyStore loadedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (keystoreFile.exists()) {
                try (FileInputStream in = new FileInputStream(keystoreFile)) {
                    loadedKeystore.load(in, password);
                }
            } else {
                loadedKeystore.load(null, password);
            }
            return loadedKeystore;
        } catch (Throwable t) {
            throw translate(t);
        }
    }

    /**
     * Returns at most two chains, the qualified one first; an empty or newly created store adds
     * nothing, so the list can be empty.
     */
    private List<CertificateChain> loadLocalCertificates() {
        List<CertificateChain> certificateChainList = new ArrayList<>();
        KeyStore qualifiedKeystore = loadKeyStore(QUALIFIED_KEYSTORE);
        CertificateChain qualifiedCertificates = readCertificates(qualifiedKeystore, true);
        if (qualifiedCertificates != null) {
            certificateChainList.add(qualifiedCertificates);
        }

        KeyStore notQualifiedKeystore = loadKeyStore(NOT_QUALIFIED_KEYSTORE);
        CertificateChain notQualifiedCertificates = readCertificates(notQualifiedKeystore, false);
        if (notQualifiedCertificates != null) {
            certificateChainList.add(notQualifiedCertificates);
        }

        return certificateChainList;
    }

    /**
     * Turns every entry of the keystore into one chain marked with the given qualified flag, or
     * returns null for an empty store; each alias is cast to X509Certificate, so it assumes the
     * store holds only certificates.
     */
    private CertificateChain readCertificates(KeyStore keystore, boolean qualified) {
        try {
            if (keystore.size() == 0) {
                return null;
            }
            List<X509Certificate> x509CertificateList = new ArrayList<>();
            Enumeration<String> aliasesEnumeration = keystore.aliases();
            while (aliasesEnumeration.hasMoreElements()) {
                x509CertificateList.add((X509Certificate) keystore.getCertificate(aliasesEnumeration.nextElement()));
            }
            CertificateChain certificateChain = new CertificateChain();
            certificateChain.setX509CertificateList(x509CertificateList);
            certificateChain.setQualified(qualified);
            return certificateChain;
        } catch (Throwable t) {
            throw translate(t);
        }
    }

    /**
     * Produces a single XAdES response that covers every data item, using one private key; a
     * request with no XAdES and no XAdES-T module enabled is refused before the PIN is asked for.
     */
    private void signMultiple(List<JsonObject> signatures, SignCommand signCommand, CertificateEntry selectedCertificate) {
        if (!SignFormat.XAdES.isModuleEnabled() && !SignFormat.XAdES_T.isModuleEnabled()) {
            throw new CommandException()
                    .setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
        // The PIN is requested before the items are checked, so an item with an unsupported format
        // can still fail after a PIN was entered.
        PrivateKey privateKey = getPrivateKey(selectedCertificate, signCommand);
        List<DataItem> data = new ArrayList<>();
        for (int i = 0; i < signCommand.getDataSize(); i++) {
            DataItem item = signCommand.getData(i);

            // Each item must be plain XAdES or XAdES-T with its module enabled; one item that does
            // not match rejects the whole batch.
            if (!isXadesFormat(item) && !isXadesTFormat(item)) {
                throw new CommandException().setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }

            if (item.getMode().isAuto()) {
                setAutoMode(item);
            }
            data.add(item);
        }
        // The trailing braces create an anonymous subclass, and the null second argument is passed
        // unchanged to the XadesProcessor constructor.
        XadesProcessor xadesCommand = new XadesProcessor(getHandlerMessages(), null) {};

        JsonObject response = xadesCommand.processMultiple(data, selectedCertificate.getCertificate(), privateKey, signCommand.getSignSettings());

        // Exactly one entry is added, however many data items there were.
        signatures.add(response);
    }

    /**
     * Signs the items one at a time and adds one response per signed item; the key is fetched for
     * the first item and reused, except on the tokens isCryptoCard matches, where it is fetched
     * again for every later item.
     */
    private void signEach(List<JsonObject> signatures, SignCommand signCommand,CertificateEntry selectedCertificate) {
        PrivateKey privateKey=null;
        for (int i = 0; i < signCommand.getDataSize(); i++) {
            DataItem workItem = signCommand.getData(i);
            boolean isCryptoCard = isCryptoCard(selectedCertificate.getToken());
            // Countersignature choices are made before the key is fetched, so cancelling that
            // dialog aborts before any PIN prompt for this item.
            loadSignatures(workItem, isCryptoCard);
            if (null==privateKey){
                privateKey = getPrivateKey(selectedCertificate, signCommand);
            }
            /**
             * jesli wiecej jak 1 plik i crypko to pytaj o pin
             */
            if (i>0 && isCryptoCard){
                privateKey=getPrivateKey(selectedCertificate,signCommand);
            }
            // Auto mode is resolved for each item just before it is signed, by looking at that
            // item's own content.
            if (workItem.getMode().isAuto()) {
                setAutoMode(workItem);
            }
            try {
                signData(workItem, signatures, selectedCertificate.getCertificate(), privateKey, signCommand.getSignSettings());
            } catch (SigningException e) {
                // Retried exactly once, only for a general PKCS#11 error on a certificate whose
                // issuer name contains the given marker; a second failure, or any other error,
                // propagates.
                if (e.getMessage().contains("CKR_GENERAL_ERROR") && selectedCertificate.getCertificate().getIssuerX500Principal().getName().contains("CenCert")) {
                    signData(workItem, signatures, selectedCertificate.getCertificate(), privateKey, signCommand.getSignSettings());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Picks the processor family by format and by the family's module switch; an item whose family
     * is disabled, or that belongs to no family, is skipped and adds no response.
     */
    private void signData(DataItem workItem, List<JsonObject> signatures, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) {
        if (workItem.getFormat().isCAdES() && SignFormat.isCadesModulesEnabled()) {
            signatures.add(signWithCades(workItem, certificate, privateKey, signSettings));
        } else if (workItem.getFormat().isXAdES() && SignFormat.isXadesModulesEnabled()) {
            signatures.add(signWithXades(workItem, certificate, privateKey, signSettings));
        } else if (workItem.getFormat().isPAdES() && SignFormat.isPadesModulesEnabled()) {
            signatures.add(signWithPades(workItem, certificate, privateKey, signSettings));
        }
    }

    /**
     * Only countersign items need this; every other mode returns at once and leaves the item's
     * signature info untouched.
     */
    private void loadSignatures(DataItem workItem, boolean disableSelectAll) {
        if (!workItem.getMode().isCounterSign()) {
            return;
        }
        workItem.setSignaturesInfo(selectSignatures(new ByteArrayInputStream(workItem.getDecodedContent()), workItem.getFileName(), disableSelectAll));
    }

    /**
     * Reads the selection after setVisible returns and then disposes of the dialog; a null
     * selection means the user cancelled and aborts the request, while an empty list passes
     * through.
     */
    private List<SignatureInfo> selectSignatures(InputStream source, String title, boolean disableSelectAll) {
        SignatureSelectionDialog signatureSelectionDialog = new SignatureSelectionDialog(guiContext.getMainWindow(),
                source, title, true, false);
        signatureSelectionDialog.setLocationRelativeTo(null);

        // On the tokens isCryptoCard matches, the select-all checkbox is disabled, so the user has
        // to pick signatures one by one.
        if (disableSelectAll) {
            signatureSelectionDialog.disableSelectAllCheckbox();
        }

        signatureSelectionDialog.setVisible(true);
        List<SignatureInfo> selectedSignatures = signatureSelectionDialog.getSelectedSignatures();
        signatureSelectionDialog.dispose();
        signatureSelectionDialog = null;

        if (selectedSignatures == null) {
            throw new OperationAbortedException()
                    .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
        }
        return selectedSignatures;
    }


    /**
     * Looks for either of two markers in the string form of the token's module; any other module
     * counts as not a crypto card.
     */
    public boolean isCryptoCard(Token token) {
        String name = token.getSlot().getModule().toString();

        if (name.contains("CCPkiP11") || name.contains("CCP1164")) {
            return true;
        }
        return false;
    }

    /**
     * A data item that is itself a signature, or whose content contains a detectable signature,
     * gets ADD_SIGN; anything else gets SIGN.
     */
    private void setAutoMode(DataItem dataItem) {
        if (dataItem.isSignature()) {
            dataItem.setMode(SignMode.ADD_SIGN);
        } else if (isSignedContent(dataItem.getDecodedContent())) {
            dataItem.setMode(SignMode.ADD_SIGN);
        } else {
            dataItem.setMode(SignMode.SIGN);
        }
    }


    protected void finalizeDrivers() {
        cryptoProvider.finalizeDrivers();
    }

    /**
     * Each detector gets its own stream because reading consumes the stream; the checks stop at
     * the first hit, tried in the order XAdES, CAdES, PDF.
     */
    private boolean isSignedContent(byte[] content) {
        Logger rootLogger = (Logger) LoggerFactory.getILoggerFactory()
                .getLogger("pl.pelritec.procertum");
        Level oldLogLevel = rootLogger.getLevel();
        // Logging under that package is switched off during detection, since content that is not a
        // signature is expected here; the old level is restored afterwards.
        rootLogger.setLevel(Level.OFF);
        boolean result = SignatureDetector.isXAdESSignature(new ByteArrayInputStream(content)) ||
                SignatureDetector.isCAdESSignature(new ByteArrayInputStream(content)) ||
                SignatureDetector.isPDFSignature(new ByteArrayInputStream(content));
        rootLogger.setLevel(oldLogLevel);
        return result;
    }

    /**
     * Shows the certificate dialog with the current entries and a method reference it can call to
     * load them again; a null selection aborts the request.
     */
    public CertificateEntry getCertificate(boolean selectQualifiedOnly) {

        CertificateSelectionDialog certificateSelectionDialog = new CertificateSelectionDialog(guiContext.getMainWindow(),
                true, getCertificates(), this::getCertificates);
        certificateSelectionDialog.setLocationRelativeTo(null);
        // With qualifiedOnly the qualified filter is switched on and locked, so the user can
        // choose only among qualified certificates.
        if (selectQualifiedOnly) {
            certificateSelectionDialog.setFilterQualifiedCertificatesSelected(true);
            certificateSelectionDialog.setFilterQualifiedCertificatesChangable(false);
        }

        certificateSelectionDialog.toFront();
        certificateSelectionDialog.setAlwaysOnTop(true);
        certificateSelectionDialog.setVisible(true);

        CertificateEntry selectedCertificate = certificateSelectionDialog.getCertificateEntry();
        certificateSelectionDialog.dispose();
        certificateSelectionDialog = null;

        if (selectedCertificate == null) {
            throw new OperationAbortedException()
                    .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
        }

        return selectedCertificate;
    }

    private Collection<CertificateEntry> getCertificates() {
        return cryptoProvider.getCertificateEntries();
    }

    /**
     * Takes the PIN from the cache, keyed by the token serial number and the qualified flag, or
     * asks the user for it, then opens the private key with that PIN.
     */
    public PrivateKey getPrivateKey(CertificateEntry certificateEntry, SignCommand signCommand) {
        String tokenSerialNumber = certificateEntry.getTokenInfo().getSerialNumber();
        boolean certificateQualified = QualifiedCertificates.isQualified(certificateEntry.getCertificate());
        CachedPin cachedPin = pinCache.get(tokenSerialNumber, certificateQualified);
        if (cachedPin == null) {
            EnterPinDialog enterPinDialog = new EnterPinDialog(guiContext.getMainWindow(), certificateEntry.getCertificate(), null);
            enterPinDialog.setVisible(true);
            char[] pin = enterPinDialog.getPin();
            enterPinDialog.dispose();
            enterPinDialog = null;

            // A null PIN means the PIN dialog was cancelled, and the request is aborted.
            if (pin == null) {
                throw new OperationAbortedException()
                        .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }

            cachedPin = new CachedPin(pin);
        }

        PrivateKey privateKey = null;

        try {
            privateKey = cryptoProvider.getPrivateKey(certificateEntry.getCertificate(), cachedPin.getPin());
        } catch (IAIKPkcs11AuthenticationException e) {
            throw new CommandException().setLocalizedUserMessage(getMessage("handler.general.operation.badPin"));
        } catch (IAIKPkcs11Exception e) {
            if (e.getMessage().contains("CKR_PIN_LOCKED")) {
                throw new CommandException().setLocalizedUserMessage(getMessage("handler.general.operation.pinLocked"));
            } else {
                throw e;
            }
        }

        // The PIN is cached only after the key opened successfully and only when the command
        // carries PIN-cache settings, using their timeout and invocation limit; a bad PIN
        // therefore never enters the cache.
        if (signCommand.getPinCache() != null) {
            pinCache.add(tokenSerialNumber, certificateQualified, cachedPin, signCommand.getPinCache().getTimeout(), signCommand.getPinCache().getInvocations());
        }

        // The PIN is cleared before the key is returned, on both the cached and the newly entered
        // path.
        cachedPin.clear();
        return privateKey;

    }

    /**
     * Applies only when the request asks for qualified certificates; the rejection message
     * includes the certificate serial number.
     */
    private void validateQualified(X509Certificate certificate, boolean qualifiedOnly) {
        if (qualifiedOnly && !QualifiedCertificates.isQualified(certificate)) {
            throw new CommandException().setLocalizedUserMessage(getHandlerMessages()
                    .getMessage("validate.notQualified", new Object[]{certificate.getSerialNumber()}));
        }
    }

    /**
     * A null accepted issuer means any issuer is fine; if the accepted name cannot be parsed, the
     * certificate is rejected with the same message as an issuer that does not match.
     */
    private void validateIssuer(X500Principal certificateIssuer, String acceptedIssuer) {
        try {
            if (acceptedIssuer != null && !DistinguishedNames.equals(acceptedIssuer, certificateIssuer)) {
                throw new CommandException().setLocalizedUserMessage(getHandlerMessages()
                        .getMessage("validate.certificateNotAccepted"));
            }
        } catch (CodingException e) {
            throw new CommandException().setLocalizedUserMessage(getHandlerMessages()
                    .getMessage("validate.certificateNotAccepted"));
        }
    }

    /**
     * A null accepted serial number lets any certificate through; otherwise the two BigInteger
     * values must be equal, and the message shows both.
     */
    private void validateSerialNumber(BigInteger acceptedSerialNumber, BigInteger certificateSerialNumber) {
        if (acceptedSerialNumber != null) {
            if (!acceptedSerialNumber.equals(certificateSerialNumber)) {
                throw new CommandException().setLocalizedUserMessage(getHandlerMessages()
                        .getMessage("validate.invalidSerialNumber",
                                new Object[]{certificateSerialNumber, acceptedSerialNumber}));
            }
        }
    }

    /**
     * Checks plain XAdES first, then XAdES-T, then XAdES-C, each only while its own module is
     * enabled; a format whose module is off fails here as unsupported.
     */
    private JsonObject signWithXades(DataItem workItem, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) {
        if (isXadesFormat(workItem)) {
            return createXadesSign().process(workItem, certificate, privateKey, signSettings);
        } else if (isXadesTFormat(workItem)) {
            return createXadestSign().process(workItem, certificate, privateKey, signSettings);
        } else if (isXadesCFormat(workItem)) {
            return createXadescSign().process(workItem, certificate, privateKey, signSettings);
        } else {
            throw new CommandException().setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
    }

    /**
     * This method and the other protected create methods below build a new processor on every
     * call, and a subclass can override them to supply its own processors.
     */
    protected XadesProcessor createXadesSign() {
        return new XadesSign(getHandlerMessages());
    }

    protected XadesProcessor createXadestSign() {
        return new XadestSign(getHandlerMessages());
    }

    protected XadesProcessor createXadescSign() {
        return new XadescSign(getHandlerMessages());
    }

    private boolean isXadesFormat(DataItem workItem) {
        return workItem.getFormat() == SignFormat.XAdES && SignFormat.XAdES.isModuleEnabled();
    }

    private boolean isXadesTFormat(DataItem workItem) {
        return workItem.getFormat() == SignFormat.XAdES_T && SignFormat.XAdES_T.isModuleEnabled();
    }

    private boolean isXadesCFormat(DataItem workItem) {
        return workItem.getFormat() == SignFormat.XAdES_C && SignFormat.XAdES_C.isModuleEnabled();
    }

    /**
     * The CAdES family covers only plain CAdES and CAdES-T, each needing its own module to be
     * enabled.
     */
    private JsonObject signWithCades(DataItem workItem, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) {
        if (workItem.getFormat() == SignFormat.CAdES && SignFormat.CAdES.isModuleEnabled()) {
            return createCadesSign().process(workItem, certificate, privateKey, signSettings);
        } else if (workItem.getFormat() == SignFormat.CAdES_T && SignFormat.CAdES_T.isModuleEnabled()) {
            return createCadestSign().process(workItem, certificate, privateKey, signSettings);
        } else {
            throw new CommandException().setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
    }

    protected CadesProcessor createCadesSign() {
        return new CadesSign(getHandlerMessages());
    }

    protected CadesProcessor createCadestSign() {
        return new CadestSign(getHandlerMessages());
    }

    /**
     * The PAdES family covers only plain PAdES and PAdES-T, each needing its own module to be
     * enabled.
     */
    private JsonObject signWithPades(DataItem workItem, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) {
        if (workItem.getFormat() == SignFormat.PAdES && SignFormat.PAdES.isModuleEnabled()) {
            return createPadesSign().process(workItem, certificate, privateKey, signSettings);
        } else if (workItem.getFormat() == SignFormat.PAdES_T && SignFormat.PAdES_T.isModuleEnabled()) {
            return createPadestSign().process(workItem, certificate, privateKey, signSettings);
        } else {
            throw new CommandException().setLocalizedUserMessage(getMessage("unsupportedOperation"));
        }
    }

    protected PadesProcessor createPadesSign() {
        return new PadesSign(getHandlerMessages());
    }

    protected PadesProcessor createPadestSign() {
        return new PadestSign(getHandlerMessages());
    }

    /**
     * Wraps the responses under a signatures key in the order they were produced; an empty list
     * gives an empty array.
     */
    private JsonObject buildResponse(List<JsonObject> signatures) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (JsonObject signature : signatures) {
            array.add(signature);
        }

        JsonObjectBuilder result = Json.createObjectBuilder();
        result.add("signatures",array.build());

        return result.build();
    }

    /**
     * Joins the given strings, separated by the delimiter.
     */
    public static String join(List<String> list,String delimiter){
        // The delimiter goes only between elements, so a list of a and b joined with a comma gives
        // a,b, one element gives just that element, and an empty list gives an empty string.
        StringBuilder sb=new StringBuilder();
        boolean first=true;
        for ( String s:list){
            if (first){
                first=false;
            }else {
                sb.append(delimiter);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Changes the dialog used for the next confirmSigningWarnings call.
     */
    public void setOptionPane(ConfirmDialog optionPane) {
        this.optionPane = optionPane;
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException translate(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape without being declared or wrapped; the
        // method never returns, and its RuntimeException return type lets callers write throw
        // translate(t), so the compiler treats the call as the end of the catch block.
        throw (T) thrown;
    }
}
