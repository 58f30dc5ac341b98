/*
 * Generates an RSA key pair on a PKCS#11 card and returns its public key in Base64.
 * generateRSAKeyPair picks a driver by card type and profile, then takes the PIN from the request,
 * the PIN cache or an entry dialog, in that order. A dialog that yields no PIN aborts with
 * OperationCanceledException. After generation, the PIN may be added to the cache and the
 * SecureCode is then cleared. Each PKCS#11 session, for the dialog or the generation, opens its
 * own UniPkcs11 instance and finalizes it in a finally block.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.DefaultTokenInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Generowanie kluczy na karcie RSA
 */
class GenerateKeyOnCard {

    private static final Logger LOG = LoggerFactory.getLogger(GenerateKeyOnCard.class);

    /**
     * Source of localized user messages and of the locale passed to the PIN dialog's token info.
     */
    private final HandlerMessages messages;
    private DriversManager driversManager;
	private WindowContext windowContext;
	private PinCacheService pinCacheService;

	public GenerateKeyOnCard(DriversManager driversManager, WindowContext windowContext, PinCacheService pinCacheService, HandlerMessages messages) {
		this.driversManager = driversManager;
		this.windowContext = windowContext;
		this.pinCacheService = pinCacheService;
		this.messages = messages;
        }


	/**
	 * Orchestrates PIN resolution, generation, optional PIN caching and encoding. serialNumber
	 * must already identify the token, because it is used for both the cache key and the token
	 * lookup.
	 */
	public String generateRSAKeyPair(CardInfo cardInfo, PinCache pinCache, SecureCode pin, int keySize, String serialNumber) throws UniPkcs11Exception, IOException, TokenException, ParameterException, OperationException {

		final String driver = driversManager.getDriver(cardInfo.getType(), getCertificateProfile(cardInfo.isQualified()));
		// orElse evaluates its argument first, so the cache is queried even when a PIN came with
		// the request; the request PIN still wins whenever it is non-null.
		SecureCode secureCode = Optional.ofNullable(pin).orElse(pinCacheService.get(serialNumber, cardInfo.isQualified()));


		if(secureCode == null) {
			secureCode = showEnterPinDialog(driver, serialNumber, cardInfo);
		}

		// A null after the dialog is treated as the user cancelling.
		if(secureCode == null) {
			LOG.info("Operacja zmiany PIN-u została anulowana");
			throw new OperationCanceledException().setLocalizedUserMessage(messages.getMessage("handler.general.operation.abortedByUser"));
		}

		// Generation runs before caching, so a PIN is cached only after a key pair was created
		// with it.
		KeyPair pair = generateRSAKeyPair(driver, serialNumber, secureCode, keySize);

		try {

			// With no pinCache parameter nothing is cached; otherwise the timeout and invocation
			// count from the request bound the cache entry.
			if(pinCache != null) {
				pinCacheService.add(serialNumber, cardInfo.isQualified(), secureCode, pinCache.getTimeout(), pinCache.getInvocations());
			}

			return Base64.encode(pair.getPublic().getEncoded());
		} finally {
			// Clears the code after caching and encoding, whether or not they succeed.
			secureCode.clear();
		}
	}

	private CertificateType getCertificateProfile(boolean isQualified) {
		return isQualified ? CertificateType.qualified : CertificateType.nonQualified;
	}


	/**
	 * Opens the driver, finds the token by serial, removes corrupted objects using the PIN, and
	 * then generates the pair of the requested size.
	 */
	public KeyPair generateRSAKeyPair(final String driver, final String cardSerialNumber, final SecureCode secureCode, final int keySize) throws IOException, TokenException, UniPkcs11Exception {

		LOG.debug("Generowanie pary kluczy na karcie: {}", cardSerialNumber);
		UniPkcs11 singlePkcs11 = null;
		try {
			singlePkcs11 = UniPkcs11.getInstance(driver);
			Token token = singlePkcs11.getToken(cardSerialNumber);
			LOG.debug("Usuwanie śmieci z karty...");
			singlePkcs11.destroyCorruptedObjects(token, secureCode.getPin());
			LOG.debug("Przystępowanie do generowania pary kluczy...");
			KeyPair keyPair = singlePkcs11.generateRSAKeyPair(cardSerialNumber, secureCode.getPin(), null, keySize);
			LOG.info("Wygenerowano parę kluczy RSA {} na karcie: {}", keySize, cardSerialNumber);
			return keyPair;
		} finally {
			// Finalizes only when getInstance succeeded, so the driver instance is released even
			// if token lookup, cleanup or generation throws.
			if (singlePkcs11 != null) {
				singlePkcs11.finalize(null);
			}
		}
	}

	/**
	 * Opens the driver only to read the token's info for the PIN dialog and releases it in
	 * finally; the dialog's result is returned as is, and the caller treats null as cancellation.
	 */
	public SecureCode showEnterPinDialog(String driver, String cardSerialNumber, CardInfo cardInfo) throws IOException, TokenException, UniPkcs11Exception {

		UniPkcs11 singlePkcs11 = null;
		try {
			singlePkcs11 = UniPkcs11.getInstance(driver);
			Token token = singlePkcs11.getToken(cardSerialNumber);
			return windowContext.showEnterPin(new DefaultTokenInfo(token.getTokenInfo(), cardInfo, messages.getLocale()));
		} finally {
			if (singlePkcs11 != null) {
				singlePkcs11.finalize(null);
			}
		}
	}


}
