// Stands in for IAIK's IAIKPkcs11AuthenticationException: a failed login to the token.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

    public IAIKPkcs11AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
