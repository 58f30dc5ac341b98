// Stands in for IAIK's IAIKPKCS11Key: a JCA key that refers to a key object on a PKCS#11 token.
package iaik.pkcs.pkcs11.provider.keys;

import java.security.Key;

import iaik.pkcs.pkcs11.provider.TokenManager;

public abstract class IAIKPKCS11Key implements Key {

    private static final long serialVersionUID = 1L;

    protected final transient TokenManager tokenManager;
    protected final transient iaik.pkcs.pkcs11.objects.Key keyObject;

    protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
        this.tokenManager = tokenManager;
        this.keyObject = keyObject;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
        return keyObject;
    }

    /** The key's CKA_ID. */
    public byte[] getKeyID() {
        return keyObject.getId().getByteArrayValue();
    }

    /**
     * Always RSA here; the library reports the key's type.
     */
    @Override
    public String getAlgorithm() {
        return "RSA";
    }
}
