package pl.pelritec.procertum.util.key;

import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Klasa dzieli metody wykorzystywane przy pracy z kluczami.
 *
 */
public class KeyUtils {



    /**
     * Metoda sprawdza czy klucze są takie same
     * (czy zawierają te same składniki).
     *
     * @param k1 - pierwszy klucz
     * @param k2 - drugi klucz
     * @return <code>true</code> jeśli klucze są takie same, <code>false</code> - jeśli nie są
     */
    public static boolean areSameKeys(Key k1, Key k2) {
        // Blank or null algorithm names never match, so such keys are never reported equal. A null
        // key throws here instead of returning false.
        if (!sameAlgorithm(k1.getAlgorithm(), k2.getAlgorithm())) {
            return false;
        }

        // Secret keys are compared by their encoded bytes. Every other branch compares components,
        // so the encodings of asymmetric keys play no part.
        if (k1 instanceof SecretKey) {
            if (!(k2 instanceof SecretKey)) {
                return false;
            }
            return Arrays.equals(k1.getEncoded(), k2.getEncoded());
        }

        // Only RSA public keys and RSA CRT private keys are handled. A plain RSA private key falls
        // through to false.
        if (k1 instanceof RSAPublicKey) {
            if (!(k2 instanceof RSAPublicKey)) {
                return false;
            }
            return sameRsaPublicKeys((RSAPublicKey) k1, (RSAPublicKey) k2);
        } else if (k1 instanceof RSAPrivateCrtKey) {
            if (!(k2 instanceof RSAPrivateCrtKey)) {
                return false;
            }
            return sameRsaPrivateCrtKeys((RSAPrivateCrtKey) k1, (RSAPrivateCrtKey) k2);
        }

        // For DSA the domain parameters g, p and q are compared together with the key value
        // (y for public keys, x for private keys).
        if (k1 instanceof DSAPublicKey) {
            if (!(k2 instanceof DSAPublicKey)) {
                return false;
            }
            return sameDsaParams(((DSAPublicKey) k1).getParams(), ((DSAPublicKey) k2).getParams())
                    && ((DSAPublicKey) k1).getY().equals(((DSAPublicKey) k2).getY());
        } else if (k1 instanceof DSAPrivateKey) {
            if (!(k2 instanceof DSAPrivateKey)) {
                return false;
            }
            return sameDsaParams(((DSAPrivateKey) k1).getParams(), ((DSAPrivateKey) k2).getParams())
                    && ((DSAPrivateKey) k1).getX().equals(((DSAPrivateKey) k2).getX());
        }
        // Any other key type, EC keys included, is reported as different.
        return false;
    }



    static boolean sameAlgorithm(String a1, String a2) {
        return !StringUtils.isBlank(a1) && !StringUtils.isBlank(a2) && a1.equals(a2);
    }

    /**
     * Only the modulus and public exponent are compared. The private exponent and CRT values are
     * ignored.
     */
    static boolean sameRsaPrivateCrtKeys(RSAPrivateCrtKey k1, RSAPrivateCrtKey k2) {
        if (k1 == null || k2 == null) {
            return false;
        }

        if (!k1.getModulus().equals(k2.getModulus())) {
            return false;
        }
        if (!k1.getPublicExponent().equals(k2.getPublicExponent())) {
            return false;
        }

        return true;
    }


    static boolean sameRsaPublicKeys(RSAPublicKey k1, RSAPublicKey k2) {
        if (k1 == null || k2 == null) {
            return false;
        }

        if (!k1.getModulus().equals(k2.getModulus())) {
            return false;
        }
        if (!k1.getPublicExponent().equals(k2.getPublicExponent())) {
            return false;
        }

        return true;
    }



    /**
     * Null parameters on either side give false, so keys without their own parameters never match.
     */
    static boolean sameDsaParams(DSAParams p1, DSAParams p2) {
        if (p1 == null || p2 == null) {
            return false;
        }

        if (!p1.getG().equals(p2.getG())) {
            return false;
        }
        if (!p1.getP().equals(p2.getP())) {
            return false;
        }
        if (!p1.getQ().equals(p2.getQ())) {
            return false;
        }

        return true;
    }

    /**
     * Metoda sprawdza czy klucze prywatny i publiczny tworzą parę.
     *
     * Czy dane klucze zawierają te same parametry.
     * Zakładając, że klucz publiczny zawiera się w kluczu prywatnym.
     *
     * UWAGA!: dla kluczy RSAPrivateKey metoda nie sprawdza kluczy PrivateExponent
     *
     * @param prk private key
     * @param puk puclic key
     *
     * @return <code>true</code> jeśli argumenty tworzą parę, <code>false</code> jeśli nie
     *
     * @see KeyUtils#isKeyPair(Key, Key, boolean)
     *
     */
    public static boolean isKeyPair(Key prk, Key puk) {
        return isKeyPair(prk, puk, true);
    }

    /**
     * Metoda sprawdza czy klucze prywatny i publiczny tworzą parę.
     *
     * Czy dane klucze zawierają te same parametry.
     * Zakładając, że klucz publiczny zawiera się w kluczu prywatnym.
     *
     * UWAGA!: dla kluczy RSAPrivateKey metoda nie sprawdza kluczy PrivateExponent
     *
     * @param prk private key
     * @param puk puclic key
     * @param checkKeysArePair - jeśli <code>true</code>, a klucz prywatny nie jest RSAPrivateCrtKey ani DSAPrivateKey,
     * sprawdzana jest właściwość 'pl.pelritec.procertum.crypto.checkKeysArePair'; gdy ma ona wartość 'false',
     * metoda zwraca <code>true</code> bez sprawdzania kluczy.
     *
     * @return <code>true</code> jeśli argumenty tworzą parę, <code>false</code> jeśli nie
     *
     */
    public static boolean isKeyPair(Key prk, Key puk, boolean checkKeysArePair) {
        // The property is read only when the check is requested and the private key type is
        // unsupported. With 'false' the pair is accepted unchecked. Otherwise a warning is printed
        // and the method goes on to return false.
        if(checkKeysArePair && !(prk instanceof RSAPrivateCrtKey) && !(prk instanceof DSAPrivateKey)) {
          // A missing property defaults to "true". BooleanUtils treats only true, on or yes (any
          // case) as true, so any other value disables the check.
          boolean check = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.crypto.checkKeysArePair", "true"));
          if(!check) {
            return true;
          }
          System.err.println("PrivateKey is not an instance of java.security.interfaces.RSAPrivateCrtKey or java.security.interfaces.DSAPrivateKey but is " + prk.getClass().getCanonicalName() + " which is not supported");
          System.err.println("To disable key checking set System property 'pl.pelritec.procertum.crypto.checkKeysArePair' to 'false'");
        }

        if (prk instanceof RSAPrivateCrtKey) {
            //sprawdz czy puk jest RSAPublicKey
            if (!(puk instanceof RSAPublicKey)) {
                return false;
            }
            // A CRT private key carries the public exponent, so matching modulus and exponent ties
            // it to the public key without touching the private exponent.
            if (!((RSAPrivateCrtKey) prk).getModulus().equals(((RSAPublicKey) puk).getModulus())) {
                return false;
            }
            if (!((RSAPrivateCrtKey) prk).getPublicExponent().equals(((RSAPublicKey) puk).getPublicExponent())) {
                return false;
            }
            return true;
        } else if (prk instanceof DSAPrivateKey) {
            if (!(puk instanceof DSAPublicKey)) {
                return false;
            }
            // DSA pairs are matched on g, p and q, and y is checked to equal g^x mod p.
            DSAParams params = ((DSAPrivateKey) prk).getParams();
            return sameDsaParams(params, ((DSAPublicKey) puk).getParams())
                    && params.getG().modPow(((DSAPrivateKey) prk).getX(), params.getP()).equals(((DSAPublicKey) puk).getY());
        }
        return false;
    }


}
