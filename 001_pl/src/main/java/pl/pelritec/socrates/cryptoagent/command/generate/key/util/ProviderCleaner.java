/*
 * Static utility that unregisters each installed JCA security provider whose name starts with the
 * IAIK PKCS#11 prefix.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.util;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public final class ProviderCleaner {

    private ProviderCleaner() {}

    public static void removeProviders() {
        Provider[] providers = Security.getProviders();
        // Names are collected first and removed afterwards. Security.removeProvider returns
        // quietly for a name that is not installed.
        List<String> providerNamesToRemove = new ArrayList<>();
        for (Provider p : providers) {
            String name = p.getName();
            if (name.startsWith("IAIK PKCS#11"))
                providerNamesToRemove.add(name);
        }
        for (String providerName : providerNamesToRemove)
            Security.removeProvider(providerName);
    }
}
