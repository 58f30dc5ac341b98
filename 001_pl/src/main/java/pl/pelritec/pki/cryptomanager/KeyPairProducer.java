/*
 * Generates a key pair of a chosen algorithm and size through the IAIK provider and keeps it for
 * the getters. generate must run first; until then getKeyPair returns null and the key getters
 * throw NullPointerException.
 */
package pl.pelritec.pki.cryptomanager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairProducer
{
    private String algorithm;
    private KeyPair keyPair;
    private int primeLength;

    public KeyPairProducer(int primeLength,String algorithm)
    {
        this.algorithm = algorithm;
        this.primeLength = primeLength;
    }
    public void generate()
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        String provider = "IAIK";
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, provider);
        // Prints the provider description to standard output on every call.
        System.out.println(keyPairGenerator.getProvider().toString());
        keyPairGenerator.initialize(primeLength);
        keyPair = keyPairGenerator.generateKeyPair();
    }
    public KeyPair getKeyPair()
    {
        return keyPair;
    }
    public PrivateKey getPrivateKey()
    {
        return keyPair.getPrivate();
    }
    public PublicKey getPublicKey()
    {
        return keyPair.getPublic();
    }
}
