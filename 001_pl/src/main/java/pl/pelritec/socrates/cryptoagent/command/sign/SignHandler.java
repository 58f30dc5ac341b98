/*
 * Runs the "sign" command. It reads the request parameters and asks the user to confirm when a
 * SHA1 signature algorithm or a non-default timestamp authority is requested. It then lets the
 * user pick a certificate and checks it against the qualified-only, issuer and serial-number
 * constraints. It can resolve the certification path over XKMS and keep it in local keystore
 * files. The private key is unlocked with a cached or freshly entered PIN. Each data entry is sent
 * to a CAdES, XAdES or PAdES signer, and all results are returned under a "signatures" JSON array.
 * PKCS#11 drivers are released before and after every request.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import iaik.asn1.CodingException;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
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

import pl.fenteto.procertum.xkms.path.KeyStoreTransferObject;
import pl.fenteto.procertum.xkms.path.XkmsManager;
import pl.fenteto.procertum.xkms.path.XkmsManagerImpl;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.KeyStoreManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.sign.base.DataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignModeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.CadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.cadest.CadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.PadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.base.PadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.padest.PadestSign;
import pl.pelritec.socrates.cryptoagent.command.sign.utils.JsonUtils;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.XadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.base.XadesSignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.xadesc.XadescSign;
import pl.pelritec.socrates.cryptoagent.command.sign.xadest.XadestSign;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.file.FileUtil;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Signer objects come from protected create* factory methods, and the confirm pane can be swapped
 * through setOptionPane, so a subclass or caller can replace the signing back ends and the SHA1
 * warning dialog without touching the request flow.
 */
public class SignHandler extends AbstractHandler {

    /**
     * The surrounding double quotes are part of the value, matching the quoted text form of a JSON
     * string read from the request; isTimeStampSha256Set compares the timestamp address against it
     * through JsonUtils.jSonStringEquals.
     */
    private final static String DEFAULT_TIMESTAMP_SHA_256 = "\"http://public-qlts.certum.pl/qts-17\"";

		private static final String COMMAND_NAME = "sign";
		
		/**
		 * Qualified and non-qualified certification paths live in two separate JKS files under the
		 * user's home directory; saveCertificates picks the file from the path's qualified flag,
		 * and processKeyStores reads both back.
		 */
		private static final File QUALIFIED_KEYSTORE = new File(System.getProperty("user.home"), ".CertumCryptoAgent/.qualified.jks"); 
    private static final File NOT_QUALIFIED_KEYSTORE = new File(System.getProperty("user.home"), ".CertumCryptoAgent/.notqualified.jks");

    private static final char[] password = "".toCharArray();

		/**
		 * Supplies the main window that every selection and PIN dialog is parented to.
		 */
		private final WindowContext windowContext;

    /**
     * Provides the certificate entries, unlocks private keys and releases the PKCS#11 drivers.
     */
    private final KeyStoreManager keyStoreManager;

	/**
	 * PIN cache keyed by token serial number plus qualified-profile flag, used by getPrivateKey to
	 * skip the PIN dialog.
	 */
	private final PinCacheService pinCacheService;
	
	/**
	 * Localized texts for the algorithm warning dialog, resolved from the same locale that is
	 * passed to the base handler.
	 */
	private final ResourceBundle bundle;
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private static final String  LIMIT_DATE_FOR_ISSUING_SHA1_CERTIFICATE = "2018-06-30";
	
	private static final String  LIMIT_DATE_FOR_SHA1 = "2018-07-01";

	// OptionPane sprawdza czy SHA1 zostala wybrana
	OptionPane optionPane = new DefaultConfirmPane();

		/**
		 * Create sign handler
		 * @param locale locale
		 */
		@Inject
		public SignHandler(WindowContext windowContext,
						   KeyStoreManager keyStoreManager,
						   PinCacheService pinCacheService,
						   Locale locale,
						   Options options) {
				// Registers this handler under the "sign" command name with the shared locale,
				// window context and options held by the base class.
				super(COMMAND_NAME, locale, windowContext, options);
				this.windowContext = windowContext;
				this.keyStoreManager = keyStoreManager;
				this.pinCacheService = pinCacheService;
				this.bundle = MessageUtil.getBundle(locale);
		}

        /**
         * Sign data
         * @param commandObject command object
         * @return result json
         * @throws CommandException command exception
         */
    @Override
    public JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
        // Steps run in a fixed order: algorithm warning, certificate choice, certificate checks,
        // path handling, then signing. Every check therefore fails before any PIN prompt or
        // signature is made.
        try {
            // Releases drivers up front so each request starts from a driver state released by
            // keyStoreManager rather than one left by an earlier command.
            finalizeDrivers();
            List<JsonObject> signatures = new ArrayList<>();

            // SignParams wraps the raw command JSON; its getters feed every later step, including
            // the data entries, sign settings and PIN cache options.
            SignParams params = new SignParams(commandObject.getObject(), getHandlerMessages());

			// The confirmation is shown before any certificate dialog, so cancelling here aborts
			// the request without touching the token.
			if(processCancelledByUserBecauseOfSha1Algorithm(params)){
				    throw new OperationCanceledException()
		            .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
			}
			
            // Throws OperationCanceledException when the user closes the selection dialog without
            // choosing, which the catch below passes through unchanged.
            CertificateEntry certificateEntry = getCertificate(params.getQualifiedOnly());
            X509Certificate certificate = certificateEntry.getCertificate();

            // Each check throws OperationException with its own localized message; a null
            // constraint in the request (issuer or serial number) skips that check.
            checkQualified(certificate, params.getQualifiedOnly());
            checkAcceptedCertificateIssuer(certificate.getIssuerX500Principal(), params.getAcceptedCertificateIssuer());
            checkSerialNumber(params.getSerialNumber(), certificate.getSerialNumber());
            // Runs after the checks, so path lookup and local storage happen only for a
            // certificate that has passed every constraint.
            manageCertificationPath(certificate);

            // One signature covering all entries is produced only on the XAdES path; otherwise
            // each entry gets its own signature object in the list.
            if (params.getSignatureProperties().isOneSignForMultipleData()) {
                processOneSignForMultipleData(signatures, params, certificateEntry);
            } else {
                processSign(signatures, params, certificateEntry);
            }

            // The signatures list is filled in place by the chosen process method and then wrapped
            // into the response object.
            return createResponse(signatures);
        } catch (CommandException e) {
            // just rethrow CommandException
            throw e;
        } catch (Exception e) {
            // some unexpected exception
            throw new OperationException(e)
                    .setLocalizedUserMessage(getMessage("processRequest.signError"));
        } finally {
            // Runs on success, cancellation and failure alike, so the token is released even when
            // a dialog was aborted or signing threw.
            finalizeDrivers();
        }
    }
	
	private void checkCertificateIfSha1AfterSpecificDate(CertificateEntry certEntry) throws OperationCanceledException, HeadlessException, ParseException {
		
		  if(certEntry.isCertificateQualified()){	  
			  if((certEntry.getCertificate().getSigAlgName().equals("SHA1") || certEntry.getCertificate().getSigAlgName().equals("SHA/RSA"))
					  && certEntry.getCertificate().getNotBefore().after(sdf.parse(LIMIT_DATE_FOR_ISSUING_SHA1_CERTIFICATE))
					  && new Date().after(sdf.parse(LIMIT_DATE_FOR_SHA1))){
				  JOptionPane.showMessageDialog(null, "Brak mozliwosci wykonania podpisu tym certyfikatem", null, JOptionPane.INFORMATION_MESSAGE);
				  throw new OperationCanceledException("Brak mozliwosci wykonania podpisu tym certyfikatem");
			  }
		  }	
	}
	
	/**
	 * Builds one warning line per problem found: the signature algorithm check and the timestamp
	 * check each add at most one localized text. If neither adds one, no dialog is shown and
	 * signing proceeds. Example: an entry with "sha1WithRSA" and a -T format with a non-default
	 * authority adds both texts, joined as "text1,text2".
	 */
	private boolean processCancelledByUserBecauseOfSha1Algorithm(SignParams params) {
		List<String> windowMessages = new ArrayList<String>();
		
		if(!isSignatureSha256AlgorithmSet(params)){
			windowMessages.add(bundle.getString("management.signature"));
		}
		if(!isTimeStampSha256Set(params.getParameters())){
			windowMessages.add(bundle.getString("management.timestamp"));
		}
		
		if(CollectionUtils.isNotEmpty(windowMessages)){
			 // Only CANCEL or a closed dialog count as a refusal; OK or any other returned value
			 // lets the request continue.
			 int dialogResult = optionPane.showConfirmDialog(null, bundle.getString("SignPanel.signFiles.wrongAlgorithmWarning"), join(windowMessages, ","), JOptionPane.OK_CANCEL_OPTION);
			 return dialogResult == JOptionPane.CANCEL_OPTION || dialogResult == JOptionPane.CLOSED_OPTION;
		}
			 
		return false;	
	}

	/**
	 * Returns true when no timestamp authority object or no address is given, or when there is no
	 * data array. Returns false as soon as an entry with a -T or -C format is found while the
	 * address differs from the default one. Example: a different address and a format whose quoted
	 * text is "\"XAdES-T\"" returns false.
	 */
	private boolean isTimeStampSha256Set(JsonObject parameters) {
		if (JsonUtils.hasParameter(parameters.getJsonObject("timeStampAuthority"))) {

        	JsonString jsonString = JsonUtils.getParam(parameters.getJsonObject("timeStampAuthority"), "address");
        	
      	  if(JsonUtils.isNotEmpty(jsonString)) {
      		  // Computed once before the loop because the address is shared by all data entries.
      		  boolean timeStampSha256Algorithm = JsonUtils.jSonStringEquals(jsonString, DEFAULT_TIMESTAMP_SHA_256);
			  String signFormat;
      		  JsonArray jsonDataArray = parameters.getJsonArray("data");
      		  if (jsonDataArray != null) {
		            for (int i = 0; i < jsonDataArray.size(); i++) {
		            		JsonObject jsonDataObject = jsonDataArray.getJsonObject(i);
			                // toString keeps the JSON quotes around the format text, which is why
			                // the suffix test in isMinimumTypeTAndTimeStampIsNotSha256 looks for a
			                // trailing quote.
			                signFormat = JsonUtils.getParam(jsonDataObject, "format").toString();
		                if(isMinimumTypeTAndTimeStampIsNotSha256(timeStampSha256Algorithm, signFormat)){
		                	return false;
		                }
		            }
		      }
      	  }	
        }
		return true;
	}
	

	/**
	 * Checks every data entry's own signatureAlgorithm, falling back to the request-wide algorithm
	 * enum name when an entry has none. Any value containing SHA1 in any letter case returns
	 * false; a missing or empty data array returns true.
	 */
	private boolean isSignatureSha256AlgorithmSet(SignParams params){
		
		JsonArray jsonDataArray = params.getParameters().getJsonArray("data");
  		if (jsonDataArray != null) {
            for (int i = 0; i < jsonDataArray.size(); i++) {
            		JsonObject jsonDataObject = jsonDataArray.getJsonObject(i);
                JsonString signAlg =  JsonUtils.getParam(jsonDataObject, "signatureAlgorithm");
                // A per-entry value overrides the global one; its toString text still carries the
                // JSON quotes, which does not affect the contains test.
                String algorithm = (signAlg==null?params.getSignatureAlgorithm().name(): signAlg.toString());
                // Upper-casing makes the test case-insensitive, so "sha1WithRSA" and "SHA1withRSA"
                // both match.
                if(algorithm.toUpperCase().contains("SHA1")){
                	return false;
                }
            }
		  }
		
		return true;
	
	}
	
	
	/**
	 * Only timestamped formats need a timestamp authority, so a non-default address matters just
	 * for text ending in -T or -C followed by the closing JSON quote; a plain format such as
	 * "\"XAdES\"" returns false here.
	 */
	private boolean isMinimumTypeTAndTimeStampIsNotSha256(boolean timeStampSha256Algorithm, String signFormat){
		return !timeStampSha256Algorithm && (signFormat.endsWith("-T\"") || signFormat.endsWith("-C\"")) ;
	}

/**
 * Local certificates are read only when local storage is enabled, otherwise a null list goes to
 * XKMS. A path returned by XKMS is written back only when it is non-null and local storage is
 * enabled, so later requests can pass it as known certificates.
 */
private void manageCertificationPath(X509Certificate certificate)
            throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException,
            PKIException {
        List<KeyStoreTransferObject> certificates = null;
        if (useLocalCertificateStorage()) {
            certificates = processKeyStores();
        }
        if (isXkmsEnabled()) {
            XkmsManager xkms = new XkmsManagerImpl();
            KeyStoreTransferObject certificationPath = xkms.getCertificationPath(certificate, certificates);
            if (certificationPath != null && useLocalCertificateStorage()) {
                saveCertificates(certificationPath);
            }
        }
    }

    /**
     * The path's own qualified flag decides which of the two keystore files receives it.
     */
    private void saveCertificates(KeyStoreTransferObject certificationPath)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        saveLocalCertificates(certificationPath.isQualified() ? QUALIFIED_KEYSTORE : NOT_QUALIFIED_KEYSTORE,
                certificationPath);
    }
    /**
     * Loads the existing store first so new certificates are merged with earlier ones, then
     * rewrites the whole file. Aliases are subject DN names, so a certificate with the same
     * subject replaces the earlier entry under that alias.
     */
    private void saveLocalCertificates(File file,
            KeyStoreTransferObject certificationPath)
            throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {

        KeyStore ks = loadKeyStore(file);

        certificationPath.getX509CertificateList()
                .stream()
                .forEach(item -> {
                    try {
                        // A certificate that the store refuses is skipped, and the remaining
                        // certificates of the path are still added.
                        ks.setCertificateEntry(item.getSubjectDN().getName(), item);
                    } catch (KeyStoreException e) {
                    }
                });
        // The parent directory may not exist on the first save, and FileOutputStream cannot create
        // it.
        FileUtil.createDirectory(file.getParentFile());
        // Opening the stream truncates the file, so the merged store loaded above must be complete
        // before this write.
        try (FileOutputStream os = new FileOutputStream(file)) {
            ks.store(os, password);
        }
    }

    /**
     * A keystore of the platform default type must be loaded before use; a missing file gives an
     * empty, initialized store, so callers never need to check for the file themselves.
     */
    private KeyStore loadKeyStore(File file)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                ks.load(is, password);
            }
        } else {
            ks.load(null, password);
        }
        return ks;
    }

    /**
     * Reads the qualified store first and the non-qualified store second; empty stores are left
     * out, so the list may hold zero, one or two transfer objects.
     */
    private List<KeyStoreTransferObject> processKeyStores()
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        List<KeyStoreTransferObject> certificates = new ArrayList<>();
        KeyStoreTransferObject qualified = processKeystore(
                loadKeyStore(QUALIFIED_KEYSTORE), true);

        if (qualified != null) {
            certificates.add(qualified);
        }
        KeyStoreTransferObject notqualified = processKeystore(
                loadKeyStore(NOT_QUALIFIED_KEYSTORE), false);
        if (notqualified != null) {
            certificates.add(notqualified);
        }

        return certificates;
    }

    /**
     * Returns null for an empty store so the caller can drop it. Otherwise it copies every alias's
     * certificate into one list tagged with the given qualified flag; each entry is cast to
     * X509Certificate.
     */
    private KeyStoreTransferObject processKeystore(KeyStore ks, final boolean isQUalified)
            throws KeyStoreException {
        if (ks.size() == 0) {
            return null;
        }
        List<X509Certificate> certs = new ArrayList<>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            certs.add(((X509Certificate) ks.getCertificate(aliases.nextElement())));
        }
        KeyStoreTransferObject obj = new KeyStoreTransferObject();
        obj.setX509CertificateList(certs);
        obj.setQualified(isQUalified);
        return obj;
    }

		/**
         * Sign multiple data with one signature. (Works only for XAdES and XAdES-T)
         * @param signatures JsonArray with signatures to return in request;
         * @param params param Object
         * @param certificateEntry private / public key entry
         * @throws Exception
         * @throws IOException
         * @throws CertificateException
         * @throws PKIException
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         * @throws NoSuchProviderException
         * @throws UnrecoverableKeyException
         * @throws OperationException
         * @throws URISyntaxException
         */
        private void processOneSignForMultipleData(List<JsonObject> signatures, SignParams params, CertificateEntry certificateEntry) throws Exception, IOException, CertificateException, PKIException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, OperationException, URISyntaxException {
            // Multi-data signing needs at least one of the XAdES or XAdES-T modules; with both
            // disabled the request fails before any PIN prompt.
            if (!SignFormatEnum.XAdES.isModuleEnabled() && !SignFormatEnum.XAdES_T.isModuleEnabled()) {
                throw new OperationException()
                        .setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }

            // get private key
            PrivateKey privateKey = getPrivateKey(certificateEntry, params);

            // collect data entries and verify if signing operation is supported
            List<DataEntry> dataEntries = new ArrayList<>();
            // Every entry is validated before signing starts, so a single entry in an unsupported
            // format fails the whole request and nothing is signed.
            for (int i = 0; i < params.getDataSize(); i++) {
                DataEntry data = params.getData(i);
                if (!(isXadesEnabled(data) || isXadestEnabled(data))) {
                    throw new OperationException()
                            .setLocalizedUserMessage(getMessage("unsupportedOperation"));
                }
                // if mode is AUTO then must detect if file we want to sign has signature embedded
                if (data.getMode().isAuto()) {
                    // AUTO is resolved per entry to SIGN or ADD_SIGN before the entry joins the
                    // list passed to the signer.
                    processAutoSign(data);
                }
                dataEntries.add(data);
            }

            // sign
            XadesSignBase xades = new XadesSignBase(getHandlerMessages(), null) {
            };
            // An anonymous subclass of XadesSignBase is created with a null second argument;
            // processMultiple returns one response for all entries, so the list receives exactly
            // one object.
            JsonObject signatureResponse = xades.processMultiple(
                    dataEntries,
                    certificateEntry.getCertificate(),
                    privateKey,
                    params.getSignSettings()
            );

            // build response
            signatures.add(signatureResponse);
        }

		/**
         * Sign one or multiple data with one or multiple signatures.
         * <p>
         *  One signature - one JsonObject with result,
         *  multiple signatures - multiple JsonObjects with result.
         * </p>
         * @param signatures JsonArray with signatures to return in request;
         * @param params param Object
         * @param certificateEntry private / public key entry
         * @throws Exception
         */
        private void processSign(List<JsonObject> signatures, SignParams params, CertificateEntry certificateEntry) throws Exception, IOException, CertificateException, PKIException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, OperationException, URISyntaxException, UniPDFException, InvocationTargetException, InterruptedException {

            // The key starts unset and is fetched on the first entry. Later entries reuse it,
            // except on crypto card tokens, where it is fetched again for every entry after the
            // first; with a PIN cache entry this does not prompt again.
            PrivateKey privateKey = null;
            for (int i = 0; i < params.getDataSize(); i++) {
                DataEntry data = params.getData(i);					
								  // Recomputed on each pass, though it always reads the same token
								  // from the chosen certificate entry.
								  boolean isCryptoCard = isCryptoCard(certificateEntry.getToken());
                // prepare structure for counter signing
                prepareSignatureInfosForCounterSign(data, isCryptoCard );
				// get private key if not fetched yet
				if (null == privateKey) { privateKey = getPrivateKey(certificateEntry, params); }
                /*
				 * if previously selected crypto card is used
				 * then we must get private key for this token to prevent
				 * invalid key exception
				 */
                if (i > 0) { if (isCryptoCard) { privateKey = getPrivateKey(certificateEntry, params); } } 
                // if mode is AUTO then must detect if file we want to sign has signature embedded
                if (data.getMode().isAuto()) { processAutoSign(data); }
                // A PKIException is retried once, with the same key and settings, only when its
                // message contains CKR_GENERAL_ERROR and the issuer name contains a fixed marker;
                // any other failure, or a second failure, propagates.
                try {
							  processData(data, signatures, certificateEntry.getCertificate(), privateKey, params.getSignSettings());
                } catch (PKIException e) {
                	if(!(e.getMessage().contains("CKR_GENERAL_ERROR") && certificateEntry.getCertificate().getIssuerX500Principal().getName().contains("CenCert"))){
                		throw e;
                	}
                	processData(data, signatures, certificateEntry.getCertificate(), privateKey, params.getSignSettings());
                }
            }
        }

        /**
         * Picks the family in a fixed order: CAdES, then XAdES, then PAdES. An entry whose family
         * is not recognized or whose modules are all disabled adds nothing and raises no error.
         * Within a family, the process method throws unsupportedOperation when the exact variant
         * is disabled.
         */
        private void processData(DataEntry data, List<JsonObject> signatures, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, OperationException, IOException, PKIException, URISyntaxException, IllegalArgumentException, InvocationTargetException, InterruptedException {
            JsonObject signatureResponse;
				    if (data.getFormat().isCAdES() && SignFormatEnum.isCadesModulesEnabled()) {
                signatureResponse = processCades(data, certificate, privateKey, signSettings);
                signatures.add(signatureResponse);
            } else if (data.getFormat().isXAdES() && SignFormatEnum.isXadesModulesEnabled()) {
                signatureResponse = processXades(data, certificate, privateKey, signSettings);
                signatures.add(signatureResponse);
            } else if (data.getFormat().isPAdES() && SignFormatEnum.isPadesModulesEnabled()) {
                signatureResponse = processPades(data, certificate, privateKey, signSettings);
                signatures.add(signatureResponse);
            }
        }

		/**
         * After preparing SignModeEnum.COUNTER_SIGN for data niessage to Command Object parameters.
         * Sign data is opened, sign forms are parsed. User is allowed to select one, multiple or none.
         * @param data data
         */
        private void prepareSignatureInfosForCounterSign(DataEntry data, boolean isCryptoCard) throws IOException, PKIException, OperationCanceledException {
            // Only COUNTER_SIGN entries need a selection of existing signatures. The decoded
            // content is opened, and the user's choice is stored on the entry for the signer to
            // read.
            if (data.getMode().isCounterSign()) {
                InputStream content = new ByteArrayInputStream(data.getDecodedContent());
                List<SignatureInfo> signaturesInfo = getSignatureInfos(content, data.getFileName(), isCryptoCard);
                data.setSignaturesInfo(signaturesInfo);
            }
        }
        
        /**
         * Shows the existing signatures of the content and returns the user's choice. A null
         * result means the dialog was cancelled and becomes OperationCanceledException; an empty
         * selection is returned as is.
         */
        private List<SignatureInfo> getSignatureInfos(InputStream content, String fileName, boolean isCryptoCard) throws IOException, PKIException, OperationCanceledException {
            // show signature selection dialog
            SignatureSelectionDialog ssd = new SignatureSelectionDialog(windowContext.getMainWindow(), content, fileName, true, false);
            ssd.setLocationRelativeTo(null);
            // On crypto card tokens the user cannot tick all signatures at once.
            if(isCryptoCard) { ssd.disableSelectAllCheckbox(); }
            ssd.setVisible(true);
            List<SignatureInfo> signatureInfos = ssd.getSelectedSignatures();
            ssd.dispose();
            ssd = null;
            if (signatureInfos == null) {
                throw new OperationCanceledException()
                        .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }
            return signatureInfos;
        }	
		
				
		    /**
		     * Tells crypto card tokens apart by the text of the PKCS#11 module behind the token's
		     * slot: it returns true if that text contains either of the two fixed markers tested
		     * here, false otherwise.
		     */
		    public boolean isCryptoCard(Token token) { 
					  String moduleName = token.getSlot().getModule().toString();
					  if(!moduleName.contains("CCPkiP11") && !moduleName.contains("CCP1164")) {
					  	return false;
					  } else {
					  	return true;
					  }
				}

				/**
         * Check if data sent for signing has signature embedded.
         * When has, set {@link SignModeEnum#ADD_SIGN}
         * otherwise set {@link SignModeEnum#SIGN}
         *
         * @param dataEntry dataEntry to sign
         * @throws IOException ioexception
         */
        private void processAutoSign(DataEntry dataEntry) throws IOException {
            // An entry already marked as a signature goes straight to ADD_SIGN without reading its
            // content; otherwise the decoded bytes are probed.
            if (dataEntry.isSignature()) {
                dataEntry.setMode(SignModeEnum.ADD_SIGN);
            } else {
                // detect if data has signature embedded
                if (isSignatureInContent(dataEntry.getDecodedContent())) {
                    dataEntry.setMode(SignModeEnum.ADD_SIGN);
                } else {
                    dataEntry.setMode(SignModeEnum.SIGN);
                }
            }
        }

        /**
         * Release pkcs11 driver
         */
        protected void finalizeDrivers() {
            // Delegates to the key store manager; processRequest calls it both before and after
            // signing.
            keyStoreManager.finalizeDrivers();
        }

        /**
         * Test and return if content has signature
         * @param content content
         * @return signature presence flag
         */
        private boolean isSignatureInContent(byte[] content) {
            //set procertum loggers to OFF
            LoggerContext lc = ((LoggerContext) LoggerFactory.getILoggerFactory());
            Logger procertum = lc.getLogger("pl.pelritec.procertum");
            Level oldLogLevel = procertum.getLevel();
            procertum.setLevel(Level.OFF);

            // Each probe gets its own fresh stream because a probe may consume its stream. The
            // checks run in order XAdES, CAdES, PDF and stop at the first match.
            boolean result = SignatureUtils.isXAdESSignature(new ByteArrayInputStream(content))
                    || SignatureUtils.isCAdESSignature(new ByteArrayInputStream(content))
                    || SignatureUtils.isPDFSignature(new ByteArrayInputStream(content));

            // set loggers back to previous level
            procertum.setLevel(oldLogLevel);

            return result;
        }

        /**
         * Get certificate of signer
         * @param qualifiedOnly if true user cannot choose non-qualifed certificates
         * @return certificate entry
         * @throws CertificateException
         * @throws IOException
         * @throws TokenException
         * @throws OperationException
         */
        public CertificateEntry getCertificate(boolean qualifiedOnly) throws CertificateException, IOException, TokenException, OperationException {
            // The dialog gets the current certificate entries plus a method reference it can call
            // to reload them from the key store manager.
            CertificateSelectionDialog dialog = new CertificateSelectionDialog(windowContext.getMainWindow(), true, getCertificates(), this::getCertificates);

            dialog.setLocationRelativeTo(null);
            // With qualifiedOnly the qualified filter is switched on and locked, so the user
            // cannot select non-qualified certificates in the dialog; checkQualified still
            // verifies the result.
            if (qualifiedOnly) {
                dialog.setFilterQualifiedCertificatesSelected(true);
                dialog.setFilterQualifiedCertificatesChangable(false);
            }

            // Keeps the dialog above other windows so the user sees it when the request comes from
            // the background.
            dialog.toFront();
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            CertificateEntry certificate = dialog.getCertificateEntry();
            dialog.dispose();
            dialog = null;

            // No selection means the dialog was cancelled, reported as a user abort.
            if (certificate == null) {
                throw new OperationCanceledException()
                        .setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }

            return certificate;
        }

    /**
     * Also serves as the reload callback given to the certificate selection dialog.
     */
    private Collection<CertificateEntry> getCertificates() throws CertificateException, IOException, TokenException {
        return keyStoreManager.getCertificateEntries();
    }

    /**
     * Get private key paired with certificate
     * @param certificate certificate
     * @return private key
     * @throws OperationException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
	public PrivateKey getPrivateKey(CertificateEntry certificate, SignParams params)
			throws Exception {

		// The cache key is the token's serial number plus whether the certificate is qualified, so
		// two profiles on the same card keep separate PINs.
		String cardSerialNumber = certificate.getTokenInfo().getSerialNumber();
		boolean qualifiedProfile = CertificateUsage.isQualified(certificate.getCertificate());

		SecureCode secureCode = pinCacheService.get(cardSerialNumber, qualifiedProfile);

		// On a cache miss the PIN dialog is shown; a null PIN means the user cancelled and aborts
		// the request.
		if (secureCode == null) { // pin not cached

			EnterPinDialog dialog = new EnterPinDialog(
					windowContext.getMainWindow(),
					certificate.getCertificate(),
					null);

			dialog.setVisible(true);
			char[] pin = dialog.getPin();
			dialog.dispose();
			dialog = null;

			if (pin == null) {
				throw new OperationCanceledException()
						.setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
			}

			secureCode = new SecureCode(pin);
		}

		PrivateKey privateKey;
		try {
			// Authentication failure maps to the bad-PIN message. A PKCS#11 error whose text
			// contains CKR_PIN_LOCKED maps to the locked-PIN message. Any other PKCS#11 error is
			// rethrown as is and later wrapped by processRequest.
			privateKey = keyStoreManager.getPrivateKey(certificate.getCertificate(), secureCode.getPin());
		} catch (IAIKPkcs11AuthenticationException e) {
			throw new OperationException()
					.setLocalizedUserMessage(getMessage("handler.general.operation.badPin"));
		} catch (IAIKPkcs11Exception e) {
			if (e.getMessage().contains("CKR_PIN_LOCKED")) {
				throw new OperationException()
						.setLocalizedUserMessage(getMessage("handler.general.operation.pinLocked"));
			}
			throw e;
		}

		// The PIN is cached only after the key was unlocked, and only when the request carries PIN
		// cache settings, using their timeout and invocation count.
		if (params.getPinCache() != null) {
			pinCacheService.add(cardSerialNumber, qualifiedProfile, secureCode, params.getPinCache().getTimeout(),
					params.getPinCache().getInvocations());
		}

		// The secure code is cleared before returning the key; this step is skipped when unlocking
		// throws.
		secureCode.clear();
		return privateKey;
	}

		/**
         * check certificate is qualified (set Qualified only) when qualifiedOnly = true
         * @param certificate certificate
         * @param qualifiedOnly set qualified only
         * @throws OperationException
         * @throws CertificateException
         */
        private void checkQualified(X509Certificate certificate, boolean qualifiedOnly) throws OperationException, CertificateException {
            // With qualifiedOnly set, a non-qualified certificate is rejected and its serial
            // number is put into the message; with the flag off, nothing is checked.
            if (qualifiedOnly && !CertificateUsage.isQualified(certificate)) {
                throw new OperationException()
                        .setLocalizedUserMessage(
                                getHandlerMessages().getMessage("validate.notQualified", certificate.getSerialNumber())
                        );
            }
        }

		/**
         * check certificate issuer
         * @param certIssuerX500Principal certificate principal
         * @param acceptedCertificateIssuer expected issuer string
         * @throws OperationException
         */
		private void checkAcceptedCertificateIssuer(X500Principal certIssuerX500Principal, String acceptedCertificateIssuer) throws OperationException {
            // A null accepted issuer skips the check. A coding error while comparing the issuer
            // names is reported with the same not-accepted message as a real mismatch.
            try {
                if (acceptedCertificateIssuer != null && !PrincipalUtils.equals(acceptedCertificateIssuer, certIssuerX500Principal)) {
                    throw new OperationException()
                            .setLocalizedUserMessage(getHandlerMessages().getMessage("validate.certificateNotAccepted"));
                }
            } catch (CodingException e) {
                throw new OperationException()
                        .setLocalizedUserMessage(getHandlerMessages().getMessage("validate.certificateNotAccepted"));
            }
        }

		/**
         * check if requestSerialNumber and certSerialNumber are same
         * @param requestSerialNumber serial number from command object
         * @param certSerialNumber serial number
         * @throws OperationException
         */
        private void checkSerialNumber(BigInteger requestSerialNumber, BigInteger certSerialNumber) throws OperationException {
            // A null requested serial number skips the check; on a mismatch the message shows the
            // certificate's number and the requested one, in that order.
            if (requestSerialNumber != null && !requestSerialNumber.equals(certSerialNumber)) {
                throw new OperationException()
                        .setLocalizedUserMessage(
                                getHandlerMessages().getMessage("validate.invalidSerialNumber", certSerialNumber, requestSerialNumber)
                        );
            }
        }

		/**
         * Sign xades
         * @param data data to sign
         * @param certificate certificate
         * @param privateKey private key
         * @return signature response, if there is only on signature it will be addend directly to array,
         * otherwise each signature will have own JsonObject and will be added to main array.
         * @throws UnrecoverableKeyException
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         * @throws CertificateException
         * @throws NoSuchProviderException
         * @throws IOException
         * @throws PKIException
         * @throws OperationException
         * @throws URISyntaxException
         */
        private JsonObject processXades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, PKIException, OperationException, URISyntaxException {
            // Tries XAdES, then XAdES-T, then XAdES-C, each needing both a matching format and an
            // enabled module; anything else throws unsupportedOperation.
            JsonObject signatureResponse;
            if (isXadesEnabled(data)) {
                signatureResponse = createXadesSign().process(data,
                        certificate,
                        privateKey,
                        signSettings);
            } else if (isXadestEnabled(data)) {
                signatureResponse = createXadestSign().process(data, certificate, privateKey, signSettings);
            } else if (isXadescEnabled(data)) {
                signatureResponse = createXadescSign().process(data, certificate, privateKey, signSettings);
            } else {
                throw new OperationException()
                        .setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }
            return signatureResponse;
        }

        /**
         * Protected factories, so a subclass can supply a different signer for each XAdES variant.
         */
        protected XadesSignBase createXadesSign() {
            return new XadesSign(getHandlerMessages());
        }

        protected XadesSignBase createXadestSign() {
            return new XadestSign(getHandlerMessages());
        }

        protected XadesSignBase createXadescSign() {
            return new XadescSign(getHandlerMessages());
        }

        /**
         * return true when SignFormatEnum.XAdES module is enabled
         * @param data data entry
         * @return flag
         */
        private boolean isXadesEnabled(DataEntry data) {
            // Needs an exact format match and an enabled module; the -T and -C variants have their
            // own tests below.
            return data.getFormat() == SignFormatEnum.XAdES && SignFormatEnum.XAdES.isModuleEnabled();
        }

        /**
         * return true when SignFormatEnum.XAdES_T module is enabled
         * @param data data entry
         * @return flag
         */
        private boolean isXadestEnabled(DataEntry data) {
            return data.getFormat() == SignFormatEnum.XAdES_T && SignFormatEnum.XAdES_T.isModuleEnabled();
        }

        /**
         * return true when SignFormatEnum.XAdES_C module is enabled
         * @param data data entry
         * @return flag
         */
        private boolean isXadescEnabled(DataEntry data) {
            return data.getFormat() == SignFormatEnum.XAdES_C && SignFormatEnum.XAdES_C.isModuleEnabled();
        }

		/**
         * Sign cades
         * @param data data to sign
         * @param certificate certificate
         * @param privateKey private key
         * @return signature response, if there is only on signature it will be addend directly to array,
         * otherwise each signature will have own JsonObject and will be added to main array.
         * @throws IOException
         * @throws CertificateException
         * @throws PKIException
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         * @throws NoSuchProviderException
         * @throws UnrecoverableKeyException
         * @throws OperationException
         */
        private JsonObject processCades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws IOException, CertificateException, PKIException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, OperationException {
            // Only CAdES and CAdES-T are handled here; a disabled module or any other CAdES
            // variant throws unsupportedOperation.
            JsonObject signatureResponse;
            if (data.getFormat() == SignFormatEnum.CAdES && SignFormatEnum.CAdES.isModuleEnabled()) {
                signatureResponse = createCadesSign().process(data, certificate, privateKey, signSettings);
            } else if (data.getFormat() == SignFormatEnum.CAdES_T && SignFormatEnum.CAdES_T.isModuleEnabled()) {
                signatureResponse = createCadestSign().process(data, certificate, privateKey, signSettings);
            } else {
                throw new OperationException()
                        .setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }
            return signatureResponse;
        }

        /**
         * Overridable factories for the two CAdES signers.
         */
        protected CadesSignBase createCadesSign() {
            return new CadesSign(getHandlerMessages());
        }

        protected CadesSignBase createCadestSign() {
            return new CadestSign(getHandlerMessages());
        }

        /**
         * Sign pades
         * @param data data to sign
         * @param certificate certificate
         * @param privateKey private key
         * @return signature response, if there is only on signature it will be addend directly to array,
         * otherwise each signature will have own JsonObject and will be added to main array.
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         * @throws CertificateException
         * @throws NoSuchProviderException
         * @throws IOException
         * @throws UnrecoverableKeyException
         * @throws IllegalArgumentException
         * @throws UniPDFException
         * @throws OperationException
         * @throws InvocationTargetException
         * @throws InterruptedException
         */
        private JsonObject processPades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, UnrecoverableKeyException, IllegalArgumentException, UniPDFException, OperationException, InvocationTargetException, InterruptedException {
            // Only PAdES and PAdES-T are handled here; a disabled module or any other PAdES
            // variant throws unsupportedOperation.
            JsonObject signatureResponse;
            if (data.getFormat() == SignFormatEnum.PAdES && SignFormatEnum.PAdES.isModuleEnabled()) {
                signatureResponse = createPadesSign().process(data, certificate, privateKey, signSettings);
            } else if (data.getFormat() == SignFormatEnum.PAdES_T && SignFormatEnum.PAdES_T.isModuleEnabled()) {
                signatureResponse = createPadestSign().process(data, certificate, privateKey, signSettings);
            } else {
                throw new OperationException()
                        .setLocalizedUserMessage(getMessage("unsupportedOperation"));
            }
            return signatureResponse;
        }

        /**
         * Overridable factories for the two PAdES signers.
         */
        protected PadesSignBase createPadesSign() {
            return new PadesSign(getHandlerMessages());
        }

        protected PadesSignBase createPadestSign() {
            return new PadestSign(getHandlerMessages());
        }

        /**
         * Mark response as sign
         * @param signatures signatures;
         * @return result json
         */
        private JsonObject createResponse(List<JsonObject> signatures) {
                // Keeps the order in which signatures were added; an empty list still produces
                // {"signatures": []}.
                JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                for (JsonObject sig : signatures) { arrayBuilder.add(sig); }
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("signatures", arrayBuilder.build());
                return builder.build();
        }

	/**
	 * Puts the separator only between items: ["a","b"] with "," gives "a,b", a single item gives
	 * just that item, and an empty list gives an empty string.
	 */
	public static String join(List<String> list, String conjunction)
	{
	   StringBuilder sb = new StringBuilder();
	   boolean first = true;
	   for (String item : list)
	   {
	      if (first)
	         first = false;
	      else
	         sb.append(conjunction);
	      sb.append(item);
	   }
	   return sb.toString();
	}
	
	/**
	 * Replaces the pane used by processCancelledByUserBecauseOfSha1Algorithm; the new pane's
	 * return value decides whether a request is treated as cancelled.
	 */
	public void setOptionPane(OptionPane o) { optionPane = o;  }
}
