// Stands in for IAIK's IAIKPKCS11PrivateKey: an RSA private key kept on a PKCS#11 token; only its modulus and public exponent are read from it.
package iaik.pkcs.pkcs11.provider.keys;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger modulus;
    private final BigInteger publicExponent;

    protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        super(tokenManager, keyObject);
        iaik.pkcs.pkcs11.objects.RSAPrivateKey rsa = keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey ? (iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject : null;
        modulus = rsa == null ? null : unsigned(rsa.getModulus().getByteArrayValue());
        publicExponent = rsa == null ? null : unsigned(rsa.getPublicExponent().getByteArrayValue());
    }

    private static BigInteger unsigned(byte[] value) {
        return value == null ? null : new BigInteger(1, value);
    }

    /**
     * This stub always returns this class, so non-RSA keys get a null modulus; the library returns
     * a subclass per key type.
     */
    public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        return new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getPrivateExponent() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getPrimeP() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getPrimeQ() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getPrimeExponentP() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getCrtCoefficient() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
