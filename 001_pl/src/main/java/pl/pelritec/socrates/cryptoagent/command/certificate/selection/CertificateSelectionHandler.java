/*
 * Handles the "certificateSelection" command by showing a certificate selection dialog and
 * describing the chosen certificate and its card as JSON. processRequest reads the request
 * parameters, then lets the user pick an entry from the list loaded by KeyStoreManager. For the
 * chosen entry it builds certificateInfo (decimal serial number and qualified flag) and cardInfo
 * (token serial number and card type, Base64 public keys when readPublicKeys is set, and, for
 * qualified certificates only, the non-blank manufacturer ID as internalSerialNumber). Closing the
 * dialog without a choice ends in OperationCanceledException, an unsupported card gets a localized
 * message, and any other failure is wrapped in OperationException.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.KeyStoreManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Komenda wybierająca certyfikat.
 * 
 */
public class CertificateSelectionHandler extends AbstractHandler {

    /**
     * Command name passed to the base handler; the property names below are the JSON keys of the
     * response.
     */
    private static final String              COMMAND_NAME                      = "certificateSelection";
    private static final String              PROPERTY_CERTIFICATE_INFO         = "certificateInfo";
    private static final String              PROPERTY_QUALIFIED                = "qualified";
    private static final String              PROPERTY_SERIAL_NUMBER            = "serialNumber";

    private static final String              PROPERTY_CARD_INFO                = "cardInfo";
    private static final String              PROPERTY_INTERNAL_SERIAL_NUMBER   = "internalSerialNumber";
    private static final String              PROPERTY_PUBLIC_KEYS              = "publicKeys";

    private static final String              PROPERTY_CARD_TYPE                = "type";

    private final WindowContext              windowContext;
    private final KeyStoreManager            keyStoreManager;
    private final DriversManager             driversManager;

    /**
     * Konstruktor.
     */
    @Inject
    public CertificateSelectionHandler(WindowContext windowContext,
                                       KeyStoreManager keyStoreManager,
                                       DriversManager driversManager,
                                       Locale locale,
                                       Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.windowContext = windowContext;
        this.keyStoreManager = keyStoreManager;
        this.driversManager = driversManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonObject processRequest(JsonCommandObject commandObject) throws OperationException {
        // Parameters are parsed before the dialog opens, so a malformed request fails without
        // showing any UI.
        CertificateSelectionParams params = new CertificateSelectionParams(commandObject.getObject(), getHandlerMessages());
        try {
            CertificateEntry certificateEntry = chooseByDialog();

            JsonObjectBuilder certificateSelectionResponse = Json.createObjectBuilder();

            // A null entry means the dialog closed without a selection, and the request ends as a
            // user cancellation.
            if (certificateEntry == null) {
                throw new OperationCanceledException().setLocalizedUserMessage(getMessage("handler.general.operation.abortedByUser"));
            }

            certificateSelectionResponse.add(PROPERTY_CERTIFICATE_INFO, createCertificateInfo(certificateEntry));
            // The certificate type is computed again here because it picks the PKCS#11 driver for
            // reading public keys and decides whether the internal serial number is added.
            certificateSelectionResponse.add(PROPERTY_CARD_INFO, createCardInfo(certificateEntry, getCertificateType(certificateEntry.getCertificate()), params.getReadPublicKeys()));

            return certificateSelectionResponse.build();
        } catch (UnsupportedCardException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("unsupported.card"));
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("", e);
        }
    }

    CertificateEntry chooseByDialog() throws CertificateException, IOException, TokenException {
        // The dialog gets the entries loaded now plus a method reference to the same loader.
        CertificateSelectionDialog dialog = new CertificateSelectionDialog(windowContext.getMainWindow(), true, keyStoreManager.getCertificateEntries(), keyStoreManager::getCertificateEntries);

        // Passing null to setLocationRelativeTo centers the dialog on the screen, and
        // always-on-top with toFront keeps it above other windows.
        dialog.setLocationRelativeTo(null);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        dialog.toFront();

        // Read after setVisible returns; null is the no-selection case handled in processRequest.
        return dialog.getCertificateEntry();
    }

    private JsonObjectBuilder createCertificateInfo(CertificateEntry certificateEntry) throws CertificateException {
        X509Certificate certificate = certificateEntry.getCertificate();

        JsonObjectBuilder certificateInfoBuilder = Json.createObjectBuilder();
        // BigInteger.toString gives the serial number in decimal, so serial 0x1F is sent as "31".
        certificateInfoBuilder.add(PROPERTY_SERIAL_NUMBER, certificate.getSerialNumber().toString());
        certificateInfoBuilder.add(PROPERTY_QUALIFIED, getCertificateType(certificate) == CertificateType.qualified);

        return certificateInfoBuilder;
    }

    private JsonObjectBuilder createCardInfo(CertificateEntry certificateEntry, CertificateType certificateType, boolean readKeys)
            throws UniPkcs11Exception, IOException, TokenException, UnsupportedCardException {
        TokenInfo tokenInfo = certificateEntry.getTokenInfo();
        // Throws UnsupportedCardException for a token it cannot classify, which processRequest
        // turns into the "unsupported.card" message.
        CertumCardType cardType = driversManager.getCardType(tokenInfo);

        JsonObjectBuilder cardInfoBuilder = Json.createObjectBuilder();
        // The token serial number is both reported here and used to select the card whose public
        // keys are read.
        cardInfoBuilder.add(PROPERTY_SERIAL_NUMBER, tokenInfo.getSerialNumber());

        // The keys are read only on request, because reading them opens a separate PKCS#11 driver
        // instance for the card.
        if (readKeys) {
            cardInfoBuilder.add(PROPERTY_PUBLIC_KEYS, createPublicKeysList(cardType, certificateType, tokenInfo.getSerialNumber()));
        }

        cardInfoBuilder.add(PROPERTY_CARD_TYPE, cardType.toString());

        if (certificateType == CertificateType.qualified) {
            // trimToNull maps an empty or whitespace-only ID to null, so no blank property is
            // emitted; " ABC " becomes "ABC".
            String cardInternalSerialNumber = StringUtils.trimToNull(tokenInfo.getManufacturerID());
            if (cardInternalSerialNumber != null) {
                cardInfoBuilder.add(PROPERTY_INTERNAL_SERIAL_NUMBER, cardInternalSerialNumber);
            }
        }

        return cardInfoBuilder;
    }

    private JsonArrayBuilder createPublicKeysList(CertumCardType cardType, CertificateType certificateType, String serialNumber)
            throws UniPkcs11Exception, IOException, TokenException {
        JsonArrayBuilder publicKeysBuilder = Json.createArrayBuilder();
        // The driver comes from the card type and the certificate type together, so a qualified
        // and a non-qualified certificate on the same card type may use different drivers.
        List<String> publicKeys = getPublicKeys(driversManager.getDriver(cardType, certificateType), serialNumber);

        publicKeys.forEach(publicKeysBuilder::add);

        return publicKeysBuilder;
    }

    private List<String> getPublicKeys(String driver, String cardSerialNumber) throws UniPkcs11Exception, IOException, TokenException {
        List<PublicKey> publicKeys = keyStoreManager.getPublicKeys(driver, cardSerialNumber);

        List<String> encodedPublicKeyList = new ArrayList<>();

        for (PublicKey publicKey : publicKeys) {
            // Each key is sent as the Base64 of its encoded form; a card with no public keys gives
            // an empty JSON array.
            encodedPublicKeyList.add(Base64.encode(publicKey.getEncoded()));
        }

        return encodedPublicKeyList;
    }

    CertificateType getCertificateType(X509Certificate certificate) throws CertificateException {
        // Only two outcomes exist: qualified when CertificateUsage recognizes the certificate as
        // qualified, otherwise nonQualified.
        return CertificateUsage.isQualified(certificate) ? CertificateType.qualified : CertificateType.nonQualified;
    }

}
