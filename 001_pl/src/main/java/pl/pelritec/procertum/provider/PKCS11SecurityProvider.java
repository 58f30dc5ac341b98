package pl.pelritec.procertum.provider;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

/**
 * Provider bezpieczeństwa CMS dla kluczy jednego tokena PKCS#11: operacje kluczami tokena
 * wykonuje dostawca PKCS#11 tego tokena (zob. {@link UniSecurityProvider}).
 */
public class PKCS11SecurityProvider extends UniSecurityProvider {

    private final IAIKPkcs11 pkcs11Provider;

    public PKCS11SecurityProvider(IAIKPkcs11 pkcs11Provider) {
        this.pkcs11Provider = pkcs11Provider;
    }

    @Override
    public String getProviderName() {
        // The token provider's name is appended, so providers for different tokens are told apart.
        return super.getProviderName() + " (" + pkcs11Provider.getName() + ")";
    }
}
