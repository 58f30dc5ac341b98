/*
 * A MemoryCRLStore variant that treats each key as a CRL URL and keeps at most one CRL per key. It
 * fetches the CRL when the entry is empty, when the cached CRL is not valid for the requested
 * date, or when its 60-second cache time has passed. Calling addCRL with a null CRL creates the
 * empty entry that triggers the first download. Reads and stores synchronize on the store, so a
 * download runs while that lock is held.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

/**
 * Magazyn list CRL, który je pobiera po URL, gdy nie ma w cache'u lub jest przeterminowana.
 */
class DownloadingCRLStore extends MemoryCRLStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadingCRLStore.class);

    public DownloadingCRLStore(String name) {
        super(name);
    }

	@Override
	public synchronized Set<X509CRL> getCRLs(String key, CRLSelector crlSelector, Date crlDate) throws UniCRLException {
		if (key == null || crlSelector == null)
			throw new IllegalArgumentException("key or crlSelector is null");

		Set<X509CRL> responses = new HashSet<X509CRL>();
		Set<CachedCRL> valuesList = null;
		X509CRL crl = null;
		if (crlsByKey.containsKey(key)) {
			valuesList = crlsByKey.get(key);
			// Only known keys are downloaded; an unknown key falls through and yields an empty
			// set.
			if (key != null && (valuesList == null || valuesList.isEmpty())) {
				downloadCRL(key);
				valuesList = crlsByKey.get(key);
			}
		}

		if (valuesList != null && valuesList.iterator().hasNext()) {
			// Taking only the first element is enough because storeCRL keeps a single entry per
			// key.
			CachedCRL cachedCrl = valuesList.iterator().next();
			crl = cachedCrl.getCrl();
			try {
				if (crlSelector.match(crl)) {
					// lista CRL przeterminowana lub minął czas przechowywania w cache'u - ponowne pobranie
					if (!CRLUtil.matchDate(crl, crlDate) || cachedCrl.getExpiresAt() < System.currentTimeMillis()) {
						// The refreshed CRL is checked again only for logging: it is added to the
						// result even if it no longer matches the selector or the date.
						crl = downloadCRL(key);
						if (!crlSelector.match(crl))
							LOGGER.info("Lista CRL z magazynu '" + toString()
									+ "' nie spełnia zadanych wymagań (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
									+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
						if (!CRLUtil.matchDate(crl, crlDate))
							LOGGER.info("Lista CRL z magazynu '" + toString()
									+ "' jest przeterminowana (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
									+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
					}
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("Lista CRL z magazynu '" + toString()
								+ "' spełnia wstępne wymagania (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
								+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
					responses.add(crl);
				} else {
					LOGGER.debug("Lista CRL pobierana z magazynu '" + toString()
							+ "' nie pasuje do weryfikowanego certyfikatu (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
							+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
				}
			} catch (CRLException e) {
				LOGGER.error("Błąd podczas przetwarzania listy CRL", e);
				throw new UniCRLException(e);
			}
		}

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Pobrano " + responses.size() + " CRLi z magazynu '" + toString() + "'");
		return responses;
	}

    /**
     * Unlike the parent, this empties an existing set before adding, so a refresh replaces the
     * previous CRL. A null CRL leaves an existing entry untouched and returns false, but for a new
     * key it still creates an empty entry and returns true.
     */
    @Override
    protected synchronized boolean storeCRL(String key, X509CRL crl) {
        if (crlsByKey.containsKey(key)
		&& crlsByKey.get(key) != null) {
            if (crl == null)
                return false;
			crlsByKey.get(key).clear();// dla klucza przechowywana jest tylko najnowsza lista
			return crlsByKey.get(key).add(new CachedCRL(crl, key));
		} else {
			Set<CachedCRL> set = new HashSet<CachedCRL>();
			if (crl != null)
				set.add(new CachedCRL(crl, key));
			crlsByKey.put(key, set);
			return true;
		}
	}

    /**
     * Pobiera listę CRL z podanego URL i zapisuje ją w cache'u jako przypisaną do tego URL.
     *
     */
    private X509CRL downloadCRL(String url) throws UniCRLException {
        X509CRL x509crl = null;
        try {
            java.security.cert.X509CRL crl = CRLUtil.download(new String[]{url});
            // Re-encoding turns the standard CRL into an IAIK X509CRL, the type the store keeps.
            x509crl = new X509CRL(crl.getEncoded());
            // Goes through addCRL, so a delta CRL is rejected there; that rejection, like any
            // network or parsing error, is rethrown as a download error naming the URL.
            addCRL(url, x509crl);
        } catch (Exception e) {
            LOGGER.error("Nie udało się zaktualizować listy CRL: {}", url, e);
            throw new UniCRLException(e, PKIErrorCode.UNI_CRL_DOWNLOAD_ERROR, url);
        }
        return x509crl;
    }

}
