/*
 * Base class for signing commands. Each subclass implements process, and the helpers here support
 * it. They fill signing engine properties (reason, commitment type, content description,
 * time-stamp server and an optional CLIDE client certificate and key read from a Base64 JKS
 * store). They also open the policy resource that matches a signature format and can show the
 * source data in a dialog before signing. Finally, they package the signed bytes as a JSON object
 * with a Base64 signature and an output file name. The message source and the caller format are
 * set once in the constructor and never change.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.data.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.CommitmentTypeIndication;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;

/**
 * Bazowa klasa dla komend
 */
public abstract class SignBase {

	/**
	 * Message key for the localized text given to users by throwOperationException.
	 */
	public static final String UNSUPPORTED_OPERATION_MSG_KEY = "unsupportedOperation";
	/**
	 * Fixed size in pixels of the source preview dialog opened by showSourceFile.
	 */
	private static final Dimension SOURCE_WINDOW_SIZE = new Dimension(640, 480);

	private final Logger log = LoggerFactory.getLogger(SignBase.class);

	private final SignFormatEnum callerFormat;
	private final HandlerMessages handlerMessages;

	protected SignBase(HandlerMessages handlerMessages, SignFormatEnum callerFormat) {
		this.callerFormat = callerFormat;
		this.handlerMessages = handlerMessages;
	}

	protected SignFormatEnum getCallerFormat() {
		return callerFormat;
	}

	/**
	 * Signs the data with the given certificate and private key, using the reason, commitment type
	 * and time-stamp settings carried by signSettings. Each subclass supplies the format-specific
	 * logic.
	 */
	public abstract JsonObject process(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws Exception;

	protected void throwOperationException() throws OperationException {
		// Checked exception whose user-facing text is looked up by UNSUPPORTED_OPERATION_MSG_KEY
		// in the current locale.
		throw new OperationException().setLocalizedUserMessage(getMessage(UNSUPPORTED_OPERATION_MSG_KEY));
	}

	protected void throwUnsupportedOperationException(DataEntry data) {
		// Unchecked exception whose message names both the requested mode and the data format.
		throw new UnsupportedOperationException("Operacja " + data.getMode() + " nie jest zaimplementowana dla: " + data.getFormat());
	}

	protected void throwIllegalArgumentException(SignTypeEnum type) {
		throw new IllegalArgumentException("Nieobsługiwany typ podpisu: " + type);
	}

	protected String getMessage(String key) {
		return handlerMessages.getMessage(key);
	}

	protected String getMessage(String key, Object... parameters) {
		return handlerMessages.getMessage(key, parameters);
	}

	/**
	 * Adds the format's extension to the file name only for XAdES and CAdES formats that don't
	 * already end with it. With an extension of "xades", "report.pdf" becomes "report.pdf.xades"
	 * and "report.XADES" stays as is. Only the file name is lowercased for the check. Other
	 * formats keep the name unchanged.
	 */
	protected JsonObject createSignatureResponse(byte[] signedDataBytes, DataEntry data) throws IOException {
		String fullFilename = data.getFileName();
		String newFileExtension = "." + data.getFormat().getExtension();
		boolean signatureExtension = fullFilename.toLowerCase().endsWith(newFileExtension);

		if (data.getFormat().isXAdES() && !signatureExtension) {
			fullFilename = fullFilename + newFileExtension;

		} else if (data.getFormat().isCAdES() && !signatureExtension) {
			fullFilename = fullFilename + newFileExtension;
		}

		return createSignatureResponse(signedDataBytes, data, fullFilename);
	}

	/**
	 * Builds the response with five fields: the signature as Base64 text, then the format, type
	 * and algorithm enum names, then the file name exactly as passed in.
	 */
	protected JsonObject createSignatureResponse(byte[] signedDataBytes, DataEntry data, String fileName) throws IOException {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("signature", Base64.encode(signedDataBytes));
		builder.add("format", data.getFormat().name());
		builder.add("type", data.getType().name());
		builder.add("signatureAlgorithm", data.getSignatureAlgorithm().name());
		builder.add("fileName", fileName);

		return builder.build();
	}

	/**
	 * Picks a classpath policy file by format. XAdES and XAdES_C share one XML policy, XAdES_T has
	 * its own, and CAdES and CAdES_T use separate .spol files. A resource that can't be found ends
	 * in a RuntimeException instead of a null stream.
	 */
	protected InputStream getPolicy(SignFormatEnum format) {
		String policyFile = null;
		if (format == SignFormatEnum.XAdES || format == SignFormatEnum.XAdES_C) {
			policyFile = "policy/xades.xml";

		} else if (format == SignFormatEnum.XAdES_T) {
			policyFile = "policy/xades_t.xml";

		} else if (format == SignFormatEnum.CAdES) {
			policyFile = "policy/cades.spol";

		} else if (format == SignFormatEnum.CAdES_T) {
			policyFile = "policy/cades_t.spol";
		}

		InputStream is = getClass().getClassLoader().getResourceAsStream(policyFile);
		if (is == null) {
			throw new RuntimeException("Błąd podczas wczytywania pliku polityki podpisu " + policyFile);
		}

		return is;
	}

	/**
	 * Copies every entry of the signing properties into a new verification properties object,
	 * using the key's toString as the name and keeping the value object as it is.
	 */
	protected VerifyProperties createVerifyProperties(SignProperties signProperties) {
		VerifyProperties verifyProperties = new VerifyProperties();
		Set<Map.Entry<Object, Object>> entrySet = signProperties.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			verifyProperties.set(entry.getKey().toString(), entry.getValue());
		}
		return verifyProperties;
	}

	/**
	 * These add methods leave the engine properties untouched when their argument is null, so
	 * optional settings can be passed straight through.
	 */
	protected void addSignCommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication, BaseProperties engineProperties) {
		if (null != commitmentTypeIndication) {
			engineProperties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", commitmentTypeIndication.toString());
		}
	}

	protected void addSignReason(String reason, BaseProperties engineProperties) {
		if (null != reason) {
			engineProperties.set("pl.pelritec.procertum.sign.signer.declaration", reason);
		}
	}

	protected void addContentDescription(String description, BaseProperties engineProperties) {
		if (null != description) {
			engineProperties.set("content.description", description);
		}
	}

	/**
	 * Always sets the TSA server address. The CLIDE client certificate and private key are added
	 * only when both could be read; if either is missing, neither is set and only a log line is
	 * written. Any failure while decoding or loading the store propagates to the caller.
	 */
	protected void addTimeStamp(TimeStampAuthority timeStampAuthority, BaseProperties engineProperties) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException {
		engineProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", timeStampAuthority.getAddress());
		KeyStore keyStore = getClideKeyStore(timeStampAuthority.getKeyStore(), timeStampAuthority.getPassword());
		X509Certificate clideCert = getTsaClideCertificate(keyStore);
		PrivateKey clideKey = getTsaClidePrivateKey(keyStore, timeStampAuthority.getPassword());

		if (clideCert != null && clideKey != null) {
			engineProperties.set("pl.pelritec.procertum.tst.clide.certificate", clideCert);
			engineProperties.set("pl.pelritec.procertum.tst.clide.privateKey", clideKey);
			log.info("Ustawiono certyfikat usługi CLIDE Client");

		} else {
			if (clideCert == null) {
				log.info("Brak certyfikatu usługi CLIDE Client");
			}
			if (clideKey == null) {
				log.info("Brak klucza prywatnego certyfikatu usługi CLIDE Client");
			}
		}

	}

	/**
	 * Returns null when no store is configured; the callers then also return null. Otherwise it
	 * decodes the Base64 text and loads it as a JKS store with the given password.
	 */
	private KeyStore getClideKeyStore(String basedKeyStore, String keyStorePassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		if (basedKeyStore == null) {
			log.debug("Nie ustawiono danych magazynu z certyfikatem usługi Clide plikowego");
			return null;
		}

		KeyStore store = null;
		// Picks the JKS provider from the JVM vendor name: IBMJCE for IBM VMs, SUN for Sun VMs,
		// and the default provider lookup otherwise.
		if (SystemUtils.JAVA_VM_VENDOR.toLowerCase().contains("ibm")) {
			store = KeyStore.getInstance("JKS", "IBMJCE");
		} else if (SystemUtils.JAVA_VM_VENDOR.toLowerCase().contains("sun")) {
			store = KeyStore.getInstance("JKS", "SUN");
		} else {
			store = KeyStore.getInstance("JKS");
		}
		byte[] keyStore = Base64.decode(basedKeyStore);

		InputStream keyStoreStream = new ByteArrayInputStream(keyStore);
		log.debug("Wczytywanie magazynu z certyfikatem usługi Clide");
		store.load(keyStoreStream, keyStorePassword.toCharArray());

		return store;
	}

	/**
	 * Uses only the first alias the store enumerates. Any further entries are ignored, and an
	 * empty store gives null.
	 */
	private X509Certificate getTsaClideCertificate(KeyStore clideKeyStore) throws KeyStoreException {
		if (clideKeyStore == null) {
			log.debug("Magazyn z certyfikatem usługi CLIDE Client jest null");
			return null;
		}

		Enumeration<String> aliases = clideKeyStore.aliases();
		if (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			log.info("Pobieranie certyfikatu usługi CLIDE Client z magazynu");
			return (X509Certificate) clideKeyStore.getCertificate(alias);
		}
		log.warn("Magazyn z certyfikatem usługi CLIDE Client jest pusty");
		return null;
	}

	/**
	 * Like the certificate lookup, reads the key stored under the first enumerated alias, using
	 * the same password that opened the store.
	 */
	private PrivateKey getTsaClidePrivateKey(KeyStore clideKeyStore, String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (clideKeyStore == null) {
			log.debug("Magazyn z certyfikatem usługi CLIDE Client jest null");
			return null;
		}

		Enumeration<String> aliases = clideKeyStore.aliases();
		if (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			log.info("Pobieranie klucza prywatnego certyfikatu usługi CLIDE Client z magazynu plikowego");
			return (PrivateKey) clideKeyStore.getKey(alias, keyStorePassword.toCharArray());
		}
		log.warn("Magazyn z certyfikatem usługi CLIDE Client jest pusty");
		return null;
	}

	/**
	 * Opens the preview only when the data asks for it, and never for PAdES formats.
	 */
	protected void showDocument(DataEntry dataSource) {
		if (dataSource.shouldShowDataBeforeSign() && !dataSource.getFormat().isPAdES()) {
			showSourceFile(null, dataSource);
		}
	}

	/**
	 * Gets a Dialog owner only when root is a Dialog; showDocument always passes null, so the
	 * dialog is created without an owner. It uses the messages' locale and is centred on the
	 * screen.
	 */
	private void showSourceFile(Component root, DataEntry source) {
		DataSourceDialog frame = null;

		Locale locale = handlerMessages.getLocale();
		if (root instanceof Dialog) {
			frame = new DataSourceDialog((Dialog) root, true, locale);
		} else {
			frame = new DataSourceDialog((Dialog) null, true, locale);
		}

		frame.setTitle(getMessage("operation.showSource.title"));
		frame.setData(source);
		frame.setSize(SOURCE_WINDOW_SIZE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

}
