// Stands in for IAIK's IAIKPKCS11PublicKey: an RSA public key object of a PKCS#11 token, read into a JCA key.
package iaik.pkcs.pkcs11.provider.keys;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements RSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger modulus;
    private final BigInteger exponent;

    protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey keyObject) {
        super(tokenManager, keyObject);
        modulus = new BigInteger(1, keyObject.getModulus().getByteArrayValue());
        exponent = new BigInteger(1, keyObject.getPublicExponent().getByteArrayValue());
    }

    public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
        // Non-RSA keys are refused here; the library gives a subclass per key type.
        if (!(keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)) {
            throw new IllegalArgumentException("Only RSA public keys are supported: " + keyObject.getClass().getSimpleName());
        }
        return new IAIKPKCS11PublicKey(tokenManager, (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject);
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return exponent;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /** The SubjectPublicKeyInfo encoding. */
    @Override
    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(modulus, exponent)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
