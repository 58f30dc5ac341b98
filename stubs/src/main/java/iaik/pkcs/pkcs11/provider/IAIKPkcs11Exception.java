// Stands in for IAIK's IAIKPkcs11Exception: a failure of the PKCS#11 provider.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {

    public IAIKPkcs11Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
