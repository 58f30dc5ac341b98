// Stands in for IAIK's DefaultLoginManager: holds the login settings (prompts, PIN-pad use) of a PKCS#11 provider.
package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

public class DefaultLoginManager {

    private final Properties properties;

    public DefaultLoginManager(Properties properties) {
        this.properties = properties;
    }

    boolean useProtectedAuthenticationPath() {
        return Boolean.parseBoolean(properties.getProperty("USE_PROTECTED_AUTHENTICATION_PATH", "false"));
    }
}
