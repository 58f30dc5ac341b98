package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

/**
 * Dodatkowe informacje potrzebne przy cache'owaniu list CRL.
 *
 */
class CachedCRL {

    /**
     * Immutable entry; expiresAt is fixed at construction, so re-adding the same CRL gives a fresh
     * expiry.
     */
    final X509CRL crl;
    final String key;
    final long expiresAt;

    /**
     * One minute; DownloadingCRLStore fetches the list again once this passes.
     */
    static final long DEFAULT_TTL_MILLIS = 60 * 1000;

    /**
     * Tworzy obiekt CachedCRL zawierający daną listę CRL i ustawiający jej
     * datę odświeżenia na chwilę teraźniejszą + TTL ({@value #DEFAULT_TTL_MILLIS}).
     *
     * @param crl
     *          właściwa lista CRL
     * @param key
     *          klucz powiązany z listą CRL, w którego obrębie jest przechowywana
     */
    public CachedCRL(X509CRL crl, String key) {
        super();
        this.crl = crl;
        this.key = key;
        // E.g. created at t=1,000,000 ms it expires at 1,060,000 ms.
        expiresAt = System.currentTimeMillis() + DEFAULT_TTL_MILLIS;
    }

    public X509CRL getCrl() {
        return crl;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getKey() {
        return key;
    }

}
