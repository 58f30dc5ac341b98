// Stands in for IAIK's PKCS#11 JCA provider: one slot of a PKCS#11 module (served sunpkcs11-wrapper), giving its key store and RSA signatures made on the token.
package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.security.Provider;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

public class IAIKPkcs11 extends Provider {

    private static final AtomicInteger COUNTER = new AtomicInteger();
    static final String[] SIGNATURES = { "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RawRSA/PKCS1" };

    private final TokenManager tokenManager;
    private DefaultLoginManager loginManager = new DefaultLoginManager(new Properties());
    private char[] userPIN;

    public IAIKPkcs11(Properties properties) {
        super("IAIKPKCS11_" + COUNTER.incrementAndGet(), "1.0", "PKCS#11 token provider for " + properties.getProperty("PKCS11_NATIVE_MODULE"));
        tokenManager = new TokenManager(this, getModule(properties), Long.parseLong(properties.getProperty("SLOT_ID", "-1")));
        for (String name : SIGNATURES) {
            putService(new Service(this, "Signature", name, TokenSignature.class.getName(), null,
                    Collections.singletonMap("SupportedKeyClasses", IAIKPKCS11Key.class.getName())) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new TokenSignature(getAlgorithm());
                }
            });
        }
    }

    /** The module of the given PKCS11_NATIVE_MODULE library. */
    public static Module getModule(Properties properties) {
        String path = properties.getProperty("PKCS11_NATIVE_MODULE");
        try {
            return Module.getInstance(path);
        } catch (IOException e) {
            throw new IAIKPkcs11Exception("Cannot load PKCS#11 module " + path, e);
        }
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /** The module is initialized on first use; an already initialized module is accepted in any case. */
    public void setModuleAlreadyInitialized(String behaviour) {
    }

    public void setLoginManager(DefaultLoginManager loginManager) {
        this.loginManager = loginManager;
    }

    DefaultLoginManager getLoginManager() {
        return loginManager;
    }

    public void setUserPIN(char[] pin) {
        this.userPIN = pin == null ? null : pin.clone();
    }

    char[] getUserPIN() {
        return userPIN;
    }
}
