package pl.pelritec.socrates.cryptoagent.command.crypto.base.model;

import iaik.pkcs.pkcs11.TokenInfo;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;

/**
 * Informacje o tokenie PKCS#11 dla paneli PIN, uzupełnione o profil z parametrów polecenia.
 *
 */
public class DefaultTokenInfo implements SimpleTokenInfo {

    private final TokenInfo tokenInfo;
    private final CardInfo cardInfo;
    private final Locale locale;

    public DefaultTokenInfo(TokenInfo tokenInfo, CardInfo cardInfo, Locale locale) {
        this.tokenInfo = tokenInfo;
        this.cardInfo = cardInfo;
        this.locale = locale;
    }

    @Override
    public boolean isUserPinCountLow() {
        // PIN state flags are read from the TokenInfo passed in; nothing here queries the card
        // again.
        return tokenInfo.isUserPinCountLow();
    }

    @Override
    public boolean isUserPinFinalTry() {
        return tokenInfo.isUserPinFinalTry();
    }

    @Override
    public boolean isUserPinLocked() {
        return tokenInfo.isUserPinLocked();
    }

    @Override
    public String getSerialNumber() {
        // PKCS#11 token text fields are fixed-length and padded with blanks, e.g. a 16-character
        // serial number, so each is trimmed.
        return tokenInfo.getSerialNumber().trim();
    }

    @Override
    public long getMinPinLen() {
        return tokenInfo.getMinPinLen();
    }

    @Override
    public long getMaxPinLen() {
        return tokenInfo.getMaxPinLen();
    }

    @Override
    public String getLabel() {
        return tokenInfo.getLabel().trim();
    }

    /** The token's model name. */
    @Override
    public String getType() {
        return tokenInfo.getModel().trim();
    }

    @Override
    public String getQualifiedProfile() {
        // The profile comes from the command parameters, not from the token, and is returned as a
        // localized name.
        return (cardInfo.isQualified() ? CertificateType.qualified : CertificateType.nonQualified).getMessage(locale);
    }

    @Override
    public String getManufacturerID() {
        return tokenInfo.getManufacturerID().trim();
    }
}
