/*
 * Handles the addCertificate command: it parses the request into AddCertificateParams, finds the
 * target token, obtains a PIN, writes the certificate onto the card through a UniPkcs11 driver and
 * optionally caches the PIN. The PIN comes from the request first, then from PinCacheService, then
 * from a dialog in WindowContext; a null from the dialog ends the command as cancelled. Each
 * upload opens its own UniPkcs11 instance in loadCertificate and closes it in a finally block. The
 * PIN is cleared after use whether the upload succeeds or not.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.DefaultTokenInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

public class AddCertificateHandler extends AbstractHandler {

	private final static String COMMAND_NAME = "addCertificate";
	private final Logger log = LoggerFactory.getLogger(AddCertificateHandler.class);

	private final WindowContext windowContext;
	private final DriversManager driversManager;
	private final TokenInfoService tokenInfoService;
	private final PinCacheService pinCacheService;

	@Inject
	public AddCertificateHandler(DriversManager driversManager, TokenInfoService tokenInfoService, PinCacheService pinCacheService,
	                             WindowContext windowContext, Locale locale, Options options) {
		super(COMMAND_NAME, locale, windowContext, options);
		this.windowContext = windowContext;
		this.driversManager = driversManager;
		this.tokenInfoService = tokenInfoService;
		this.pinCacheService = pinCacheService;
	}

	@Override
	protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
		// Parsing and validation happen in the params constructor, so an invalid request fails
		// here with a ParameterException before any token is touched.
		AddCertificateParams params = new AddCertificateParams(commandObject.getObject(), getHandlerMessages());
		X509Certificate certificate = params.getCertificate();
		CertumCardType cardType = params.getCardInfo().getType();
		// The qualified flag selects the token profile, the PIN cache entry and the PKCS#11 driver
		// used below.
		boolean uploadToQualifiedProfile = params.getCardInfo().isQualified();
		TokenInfo tokenInfo = null;
		
		try {
			// An absent serial number is passed as an empty Optional; any lookup failure is
			// rewrapped as an OperationException with an empty message, keeping the cause.
			tokenInfo = tokenInfoService.getTokenInfo(Optional.ofNullable(params.getCardInfo().getSerialNumber()), cardType, uploadToQualifiedProfile, getHandlerMessages());
		} catch (Exception e) {
			throw new OperationException("", e);
		}
		
		SecureCode pin;
		if(params.getPin().isPresent()){
			pin = params.getPin().get();
		} else{
			pin = getPin(tokenInfo,  params.getCardInfo(), uploadToQualifiedProfile);
		}

		// A null can only arrive from the PIN dialog here, and it is treated as the user aborting.
		if (pin == null) {
			throw new OperationCanceledException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
		}
		
		// The PIN is cached only after the certificate is loaded, so a failed upload leaves the
		// cache unchanged; the finally block clears the PIN in every case.
		try{
			loadCertificate(certificate, pin, tokenInfo.getSerialNumber(), cardType, uploadToQualifiedProfile);
			addPinToCache(params.getPinCache(), pin, tokenInfo.getSerialNumber(), uploadToQualifiedProfile);
		}finally{
			pin.clear();
		}
		// No JSON body is returned for this command.
		return null;
	}

	/**
	 * The cache lookup uses the card serial number together with the profile flag, so the
	 * qualified and non-qualified PINs of one card are looked up separately.
	 */
	private SecureCode getPin(TokenInfo tokenInfo, CardInfo cardInfo, boolean qualifiedProfile){
		SecureCode pin = pinCacheService.get(tokenInfo.getSerialNumber(), qualifiedProfile);
		if (pin == null) {
			pin = windowContext.showEnterPin(new DefaultTokenInfo(tokenInfo, cardInfo, getHandlerMessages().getLocale()));
		}
		return pin;
	}
	
	private void addPinToCache(PinCache pinCache, SecureCode pin, String cardSerialNumber, boolean qualifiedProfile){
		// Caching is opt-in: without a pinCache parameter nothing is stored, and the timeout and
		// invocation count come straight from the request.
		if (pinCache != null) {
			pinCacheService.add(cardSerialNumber, qualifiedProfile, pin, pinCache.getTimeout(), pinCache.getInvocations());
		}
	}
	
	protected void loadCertificate(X509Certificate certificate, SecureCode pin, String cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile) throws OperationException {
		UniPkcs11 uniPkcs11 = null;
		try {
			// The driver depends on card type and profile; for example, a qualified upload asks
			// DriversManager for CertificateType.qualified.
			uniPkcs11 = getUniPkcs11(driversManager.getDriver(cardType, qualifiedProfile ? CertificateType.qualified : CertificateType.nonQualified));
			uniPkcs11.addCertificateToKey(certificate, pin.getPin(), cardSerialNumber);
		} catch (Exception e) {
			// Every failure, from driver lookup to the card write, is reported with the same
			// localized message and the original exception as its cause.
			throw new OperationException(e).setLocalizedUserMessage(getHandlerMessages().getMessage("card.uploadingCertificateFailed"));
		} finally {
			closeQuietly(uniPkcs11);
		}
	}

	
	/**
	 * Protected so that a subclass can supply a different UniPkcs11 instance.
	 */
	protected UniPkcs11 getUniPkcs11(String driver) throws IOException, TokenException{
		return UniPkcs11.getInstance(driver);
	}
	/**
	 * Errors from finalize are logged at debug level and swallowed, so a failure while closing in
	 * loadCertificate's finally block does not replace the exception already being thrown.
	 */
	protected void closeQuietly(UniPkcs11 uniPkcs11) {
		try {
			if (uniPkcs11 != null) {
				uniPkcs11.finalize(null);
			}
		} catch (TokenException e) {
			log.debug("Błąd finalizacji uniPkcs11", e);
		}
	}
}
