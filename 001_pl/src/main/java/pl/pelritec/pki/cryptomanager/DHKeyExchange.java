/*
 * Performs Diffie-Hellman key agreement through the IAIK provider. The generateDHKeys overloads
 * chain together: a random prime modulus with generator 2 becomes a (p, g) pair, and that pair
 * becomes a DHParameterSpec. The resulting key pair and parameters are kept in the instance.
 * generateSymmetricalKey combines that private key with a peer public key and keeps the shared
 * secret, so it must come after key generation. A static variant does the same with two supplied
 * keys and touches no state.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

/**
 * Klasa wykorzystywana do wymiany klucza.
 */
public class DHKeyExchange
{
    /**
     * These fields stay null until key generation or agreement fills them. Before then the getters
     * return null, and getPublicKey and getPrivateKey throw NullPointerException.
     */
    DHParameterSpec params = null;
    SecureRandom random = null;
    KeyPair keyPair = null;
    byte[] secret = null;

    /** Konstruktor klasy.
     */
    public DHKeyExchange()
    {
        // One SecRandom source is reused for every key pair this instance generates.
        random = SecRandom.getDefault();
    }
    
    /** Generacja kluczy DH.
     */
    public void generateDHKeys()
        throws CryptoManagerException
    {
        RandomByteString rBS=null;
        try
        {
            rBS = new RandomByteString(128,2);
        }
        catch(CryptoManagerException ex)
        {
            // If the random byte source cannot be created, the trace is printed and the method
            // returns without generating keys, leaving any earlier key pair in place.
            ex.printStackTrace();
            return;
        }
        // The random bytes seed the modulus and abs() keeps it non-negative; the modulus is the
        // next probable prime above that value.
        BigInteger p = new BigInteger (rBS.getRandomByteString());
        p = p.abs().nextProbablePrime();
        rBS.generate();
        // Generator 2 together with the freshly found prime forms the group parameters passed on
        // below.
        BigInteger g = BigInteger.valueOf(2);
        this.generateDHKeys(p,g);
    }
   
    /** Generacja kluczy DH.
     */
    public void generateDHKeys(BigInteger p,BigInteger g)
        throws CryptoManagerException
    {
        this.generateDHKeys(new DHParameterSpec(p,g));
    }
    
    /** Generacja kluczy DH.
     */
    public void generateDHKeys(DHParameterSpec params)
        throws CryptoManagerException
    {
        DHKeyPairGenerator keyGen;
        try
        {
            // The cast needs the IAIK provider to be registered and to return its own
            // DHKeyPairGenerator. A missing provider or algorithm, or parameters it rejects,
            // become a CryptoManagerException carrying the original exception's text.
            keyGen = (DHKeyPairGenerator) KeyPairGenerator.getInstance("DH", "IAIK");
            keyGen.initialize(params, random);
            this.keyPair = keyGen.generateKeyPair();
            // params is stored only after generateKeyPair succeeds, so a failed call keeps the
            // previous parameters.
            this.params = params;
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch (NoSuchProviderException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch(InvalidAlgorithmParameterException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
    }
    
    /** Generacja klucza symetrycznego.
     */
    public byte[] generateSymmetricalKey(Key publicKey)
        throws CryptoManagerException
    {
        KeyAgreement keyAgree=null;
        byte[] secretKey=null;
        try
        {
            keyAgree = KeyAgreement.getInstance("DH","IAIK");
            // Needs a key pair from generateDHKeys; before that keyPair is null and this line
            // throws NullPointerException. The peer key must belong to the same p and g.
            keyAgree.init(keyPair.getPrivate());
            // true marks this as the only phase, as in a two-party exchange.
            keyAgree.doPhase(publicKey, true);
            // The result is stored in secret, so getSymmetricalKey returns it, and is returned.
            secretKey = keyAgree.generateSecret();
            this.secret = secretKey;
            return secretKey;
        }
        catch (InvalidKeyException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch (NoSuchProviderException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
    }

    /** Generacja klucza symetrycznego.
     */
    public static byte[] generateSymmetricalKey(Key publicKey,Key privateKey)
        throws CryptoManagerException
    {
        KeyAgreement keyAgree=null;
        byte[] secretKey=null;
        try
        {
            keyAgree = KeyAgreement.getInstance("DH","IAIK");
            // Works only from its arguments and leaves no secret in any instance.
            keyAgree.init(privateKey);
            keyAgree.doPhase(publicKey, true);
            secretKey = keyAgree.generateSecret();
            return secretKey;
        }
        catch (InvalidKeyException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch (NoSuchProviderException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new CryptoManagerException(ex.toString());
        }
    }
    
    /** Metoda zwracajaca parze kluczy uzytych  dla wymiany klucza DH.
     */
    public KeyPair getKeyPair()
    {
        return this.keyPair;
    }
    
    /** Metoda zwracajaca klucz publiczny
     */
    public Key getPublicKey()
    {
        return this.keyPair.getPublic();
    }
    
    /** Metoda zwracajaca klucz prywatny
     */
    public Key getPrivateKey()
    {
        return this.keyPair.getPrivate();
    }
    
    /** Metoda zwracajaca parametry wymiany klucza DH.
     */
    public DHParameterSpec getDHParamiterSpec()
    {
        return this.params;
    }

    /** Metoda zwracajaca sekretny klucz 
     */
    public byte[] getSymmetricalKey()
    {
        return this.secret;
    }
}
