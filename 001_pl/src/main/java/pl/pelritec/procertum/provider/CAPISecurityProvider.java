/*
 * Chooses the JCA Signature engine for a key during IAIK CMS processing. A key whose runtime class
 * is exactly the SunMSCAPI RSA private key gets its engine from SunMSCAPI. A key whose class is
 * exactly CryptoAPIPrivateKey gets it from the MicrosoftCryptoAPIBridge provider. Any other key is
 * handed to the inherited IaikProvider lookup. The AlgorithmID overload reduces to the String
 * overload, so both follow the same routing.
 */
package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IaikProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * This class is a provider being an facade for security provided
 */
@Deprecated
public class CAPISecurityProvider extends IaikProvider {
    public CAPISecurityProvider() {
        super();
    }

    /**
     * Keys are told apart by their exact runtime class name, so a subclass of either key class
     * falls through to the inherited lookup in the last branch.
     */
    public Signature getSignature(String algName, int operationMode, Key key)
            throws NoSuchAlgorithmException,
            InvalidKeyException {
        Signature signature = null;

        if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {

            signature = null;

            try {
                // The alias SHAwithRSA, in any letter case, is rewritten to SHA1withRSA before
                // lookup; every other name is passed through unchanged.
                if (algName.equalsIgnoreCase("SHAwithRSA")) {
                    signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
                } else {
                    signature = Signature.getInstance(algName, "SunMSCAPI");
                }
            } catch (NoSuchProviderException e) {
                // A missing provider is rethrown as NoSuchAlgorithmException, because that is the
                // only lookup failure this method declares.
                throw new NoSuchAlgorithmException(e);
            }

            // 1 = sign, 2 = verify
            if (operationMode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (operationMode == 2) {
                signature.initVerify((PublicKey) key);
            }
        } else if (key.getClass().getName().equals("be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey")) {

            signature = null;

            // This is the same alias handling and mode selection as the SunMSCAPI branch, but the
            // engine comes from the bridge provider.
            try {
                if (algName.equalsIgnoreCase("SHAwithRSA")) {
                    signature = Signature.getInstance("SHA1withRSA", "MicrosoftCryptoAPIBridge");
                } else {
                    signature = Signature.getInstance(algName, "MicrosoftCryptoAPIBridge");
                }
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }

            if (operationMode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (operationMode == 2) {
                signature.initVerify((PublicKey) key);
            }
        } else {
            signature = super.getSignature(algName, operationMode, key);
        }
        return signature;

    }

    public Signature getSignature(AlgorithmID algID, int operationMode, Key key)
            throws NoSuchAlgorithmException,
            InvalidKeyException {
        // Delegates using the ID's implementation name, so an AlgorithmID goes through exactly the
        // same key-based routing as a plain name.
        return getSignature(algID.getImplementationName(), operationMode, key);
    }


}
