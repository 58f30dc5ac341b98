/*
 * Decodes a base64 X.509 SubjectPublicKeyInfo public key during construction by trying each
 * algorithm in the list, by default EC then RSA, and keeps the first key whose algorithm matches.
 * If no algorithm accepts the key, the constructor throws InvalidKeySpecException.
 */
package pl.pelritec.socrates.cryptoagent.command.a.a.c;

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

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicKeyParser {


    private static final List<String> DEFAULT_ALGORITHMS = Arrays.asList("EC", "RSA");

    private final Logger log = LoggerFactory.getLogger(PublicKeyParser.class);

    private final PublicKey publicKey;

    private final List<String> algorithms;


    public PublicKeyParser(String encodedKey) {
        this(encodedKey, DEFAULT_ALGORITHMS);
    }

    public PublicKeyParser(String encodedKey, List<String> algorithms) {
        // Copied into an unmodifiable list so later changes to the caller's list cannot change the
        // order tried; it must be assigned before guessKeyFormat is called, because that method
        // reads it.
        this.algorithms = Collections.unmodifiableList(new ArrayList<>(algorithms));
        this.publicKey = guessKeyFormat(encodedKey);
    }

    // Klucz w base64 (SubjectPublicKeyInfo) jest dekodowany kolejno algorytmami z listy,
    // zwracany jest pierwszy klucz zgodny z algorytmem
    @SneakyThrows
    protected PublicKey guessKeyFormat(String encodedKey) {
        // Invalid base64 makes the Base64 decoder throw IllegalArgumentException here, before any
        // algorithm is tried.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey));
        for (String algorithm : algorithms) {
            try {
                // For example, with an RSA key the EC factory rejects the spec with
                // InvalidKeySpecException, which is only logged at trace level, and the loop goes
                // on to RSA, which succeeds.
                PublicKey key = KeyFactory.getInstance(algorithm).generatePublic(keySpec);
                // A factory that accepts the bytes but produces a key of another algorithm is
                // skipped as well.
                if (!algorithm.equals(key.getAlgorithm())) {
                    continue;
                }
                return key;
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                log.trace("Błąd dekodowania klucza RSA", e);
            }
        }
        // Also reached with an empty algorithm list; @SneakyThrows lets this checked exception
        // leave the method without a throws clause.
        throw new InvalidKeySpecException("Klucz o nie obsługiwanym formacie");
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
