package pl.pelritec.procertum.provider.delegate;

import java.security.Provider;

/**
 * <p/>
 * Provider obsługujący tworzenie i weryfikację podpisów szczególnych typów kluczy.
 * <p/>
 * Sposób działania DelegateProvider polega na tym, ze delegowane są operacje tworzenia i weryfikacji
 * podpisów kryptograficznych tworzonych za pomocą kluczy obsługiwanych przez specyficzne providery.
 * Provider dobierany jest na podstawie typu przekazanego klucza.
 * <p/>
 * </p>
 */
public class DelegateProvider extends Provider {

    /**
     * Registers only SHA1withRSA; any other algorithm requested from this provider fails with
     * NoSuchAlgorithmException.
     */
    public DelegateProvider() {
        super("ProCertumDelegateProvider", 1.0, "ProCertum Java API delegate provider");

        // The value is the class name, so the JCA instantiates DelegateSignature.SHA1withRSA
        // reflectively through its public no-argument constructor for each Signature.getInstance
        // call.
        put("Signature.SHA1withRSA", DelegateSignature.SHA1withRSA.class.getName());
    }

}
