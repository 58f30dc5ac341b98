/*
 * Signs and verifies by forwarding every SPI call to a real Signature from a provider chosen by
 * the key's type. engineInitSign and engineInitVerify pick the provider through
 * getDelegatedProvider, create a delegate for the algorithm set by a subclass, and initialise it.
 * All later update, sign, verify and parameter calls go to that delegate, so an init call must
 * come first. Each new init replaces the delegate, possibly with one from another provider.
 */
package pl.pelritec.procertum.provider.delegate;

import be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey;
import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.security.provider.IAIK;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa bazowa implementacji tworzenia i weryfikacji podpisów potrafiąca integrować z sobą security providery.
 */
public abstract class DelegateSignature extends SignatureSpi {

    protected static final Logger log = LoggerFactory.getLogger(DelegateSignature.class);

    /**
     * Standard algorithm name, set by each subclass in its constructor and used for every delegate
     * lookup.
     */
    protected String algorithm;
    /**
     * Delegate created by the latest init call; it stays null until then.
     */
    protected Signature signature;

    /**
     * Tests in order: CryptoAPIPrivateKey goes to the provider registered under
     * CryptoAPIProvider's name, IAIKPKCS11Key goes to the provider of its token manager, and any
     * other key goes to the provider registered under IAIK's name.
     */
    protected static Provider getDelegatedProvider(Key key) {
        log.debug("Szukanie dedykowanego security providera dla klucza typu: " + key.getClass().getName());

        if (key instanceof CryptoAPIPrivateKey) {
            String provider = new CryptoAPIProvider().getName();
            log.debug("Znaleziono provider: " + provider);
            return Security.getProvider(provider);
        } else
        if (key instanceof IAIKPKCS11Key) {
            // The token's own provider instance is returned without a name lookup in Security.
            Provider proxy = ((IAIKPKCS11Key) key).getTokenManager().getProvider();
            String provider = proxy.getName();
            log.debug("Znaleziono provider: " + provider);
            return proxy;
        } else {
            String provider = new IAIK().getName();
            log.debug("Nie znaleziono providera. Zwracamy provider domyślny: " + provider);
            // Security.getProvider returns null when no provider with that name is registered.
            return Security.getProvider(new IAIK().getName());
        }
    }


    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        log.debug("Wywołanie metody setParameter SPI");
        // Like every forwarding method below, this needs a prior initSign or initVerify, because
        // signature is assigned only there.
        signature.setParameter(param, value);
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        log.debug("Wywołanie metody getParameter SPI");
        return signature.getParameter(param);
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        log.debug("Wywołanie metody engineInitSign SPI");

        try {
            log.debug("Szukamy security providera dla przekazanego klucza");
            Provider provider = getDelegatedProvider(key);

            // A fresh delegate on every init, so re-initialising with a key of another type
            // switches the provider.
            signature = Signature.getInstance(algorithm, provider);
            signature.initSign(key);
        } catch (NoSuchAlgorithmException e) {
            // engineInitSign may only throw InvalidKeyException, so a provider lacking the
            // algorithm is reported as a key problem.
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        log.debug("Wywołanie metody engineInitVerify SPI");

        try {
            log.debug("Szukamy security providera dla przekazanego klucza");
            Provider provider = getDelegatedProvider(key);

            signature = Signature.getInstance(algorithm, provider);
            signature.initVerify(key);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        log.debug("Wywołanie metody engineUpdate(byte) SPI");
        signature.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int i, int i1) throws SignatureException {
        log.debug("Wywołanie metody engineUpdate(byte[] int, int) SPI");
        signature.update(bytes, i, i1);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        log.debug("Wywołanie metody engineSign SPI");
        return signature.sign();
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        log.debug("Wywołanie metody engineVerify(byte[]) SPI");
        return signature.verify(bytes);
    }


    /**
     * DelegateProvider maps Signature.SHA1withRSA to this class, so Signature.getInstance with
     * that provider builds it through this no-argument constructor.
     */
    public static class SHA1withRSA extends DelegateSignature {

        public SHA1withRSA() {
            super();
            log.debug("Tworzenie instancji DelegateSignature realizującej tworzenie i weryfikacje podpisu SHA1withRSA");
            algorithm = "SHA1withRSA";
        }
    }


}
