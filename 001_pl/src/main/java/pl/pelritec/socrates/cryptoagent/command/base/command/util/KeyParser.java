package pl.pelritec.socrates.cryptoagent.command.base.command.util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key is parsed once, in the constructor. An instance therefore always holds a decoded public
 * key; if decoding fails, the constructor throws and no instance is created.
 */
public class KeyParser {

    /**
     * Algorithms are tried in list order, so EC is attempted before RSA.
     */
    private static final List<String> DEFAULT_ALGORITHMS = Arrays.asList("EC", "RSA");

    private final Logger log = LoggerFactory.getLogger(KeyParser.class);

    private final PublicKey publicKey;
    private final List<String> supportedAlgorithms;

    /**
     * Tworzy nowy parser klucza publicznego
     *
     * @param rawKey klucz publiczny zakodowany w formacie x.509 i zakodowany Base64
     * @throws InvalidKeySpecException jeśli niepoprawnie zakodowano klucz publiczny - niewłaściwie zakodowano (musi być base64 z x.509)
     *                                 lub zwrócony algorytm nie znajduje się na liście algorytmów wspieranych
     */
    public KeyParser(String rawKey) throws InvalidKeySpecException {
        this(rawKey, DEFAULT_ALGORITHMS);
    }

    /**
     * Tworzy nowy parser klucza publicznego
     *
     * @param rawKey              klucz publiczny zakodowany w formacie x.509 i zakodowany Base64
     * @param supportedAlgorithms wspierane algorytmy przez danego konsumenta
     * @throws InvalidKeySpecException jeśli niepoprawnie zakodowano klucz publiczny - niewłaściwie zakodowano (musi być base64 z x.509)
     *                                 lub zwrócony algorytm nie znajduje się na liście algorytmów wspieranych
     */
    public KeyParser(String rawKey, List<String> supportedAlgorithms) throws InvalidKeySpecException {
        // The list is copied and wrapped, so later changes to the caller's list do not affect this
        // parser. A null list causes a NullPointerException.
        this.supportedAlgorithms = Collections.unmodifiableList(new ArrayList<>(supportedAlgorithms));
        this.publicKey = guessKeyFormat(rawKey);
    }

    /**
     * Próbuje odgadnąć algorytm klucza publicznego z dostępnych
     *
     * @param key klucz publiczny zakodowany w formacie x.509 i zakodowany Base64
     * @return klucz publiczny
     * @throws InvalidKeySpecException jeśli wszystkie algorytmy zakończyły się błędem lub algorytm podany przez konstruktor nie
     *                                 zgadza się algorytmem (np. zakodowano EC, a podano RSA)
     */
    protected PublicKey guessKeyFormat(String key) throws InvalidKeySpecException {
        // Base64 decoding happens outside the loop, so malformed Base64 throws
        // IllegalArgumentException, not InvalidKeySpecException. A null key throws before any
        // algorithm is tried.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(key));
        for (String algorithm : supportedAlgorithms) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                PublicKey generatedPublicKey = keyFactory.generatePublic(keySpec);

                // A factory can accept the encoding and still report a different algorithm name.
                // Such a result is skipped so that only a key whose algorithm matches the
                // requested name is returned.
                if (!algorithm.equals(generatedPublicKey.getAlgorithm())) {
                    continue;
                }

                return generatedPublicKey;
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                // A failure for one algorithm is only traced. The loop then moves on to the next
                // algorithm.
                log.trace("Błąd dekodowania klucza RSA", e);
            }
        }
        // This is reached when every algorithm failed or did not match, and it is always reached
        // when the list is empty.
        throw new InvalidKeySpecException("Klucz o nie obsługiwanym formacie");
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
