/*
 * Keeps CRLs in memory under string keys and never fetches anything; it answers selector- and
 * date-filtered lookups and newest-CRL queries. Keys keep insertion order through a synchronized
 * LinkedHashMap, and each key holds a HashSet of CachedCRL wrappers. Every write goes through
 * addCRL, which rejects delta CRLs and then calls the overridable storeCRL. Subclasses replace
 * storage and the per-key lookup, and the all-keys lookups and getLatestCRL reuse those overrides.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

/**
 * Magazyn, który nigdy nie pobiera list CRL - korzysta wyłącznie z tych, które zostały
 * do niego dodane metodą {@link MemoryCRLStore#addCRL(String, iaik.x509.X509CRL)}.
 *
 * Jest bezpieczny pod kątem wielowątkowości.
 */
class MemoryCRLStore implements CRLStore {
    ///< Mapa przechowująca listy dla poszczególnych kluczy.
    protected Map<String, Set<CachedCRL>> crlsByKey;
    private String name;
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryCRLStore.class);

    public MemoryCRLStore(String name) {
    	crlsByKey = Collections.synchronizedMap(new LinkedHashMap<String, Set<CachedCRL>>());
    	this.name = name;
    }
    
	@Override
	public String toString() {
    	return (name == null) ? super.toString() : name;
    }

	@Override
	public boolean addCRL(String key, X509CRL crl) throws UniCRLException {
		boolean stored;
		// A null CRL passes this check and only registers the key; the delta check runs before
		// storing, so a rejected CRL never reaches the map.
		if (crl != null && CRLUtil.isDelta(crl))
			throw new UniCRLException(PKIErrorCode.UNI_CRL_DELTA_CRL_NOT_SUPPORTED, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		stored = storeCRL(key, crl);
		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("Dodano listę CRL do magazynu '" + toString() + "'" + "(CRL: "
		    		+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + "; key: "+ key+")");
		return stored;

	}

	/**
	 * Zapisuje listę CRL pod podanym kluczem; wywoływana z {@link MemoryCRLStore#addCRL(String, X509CRL)}
	 * i nadpisywana w klasach dziedziczących.
	 */
    protected synchronized boolean storeCRL(String key, X509CRL crl) {
        if (crlsByKey.containsKey(key)
		&& crlsByKey.get(key) != null) {
            if (crl == null)
            	return false;
			// CachedCRL does not override equals, so each call adds a new entry and returns true,
			// even for a CRL already stored under the key.
			return crlsByKey.get(key).add(new CachedCRL(crl, key));
		} else {
			Set<CachedCRL> set = new HashSet<CachedCRL>();
			if (crl != null)
				set.add(new CachedCRL(crl, key));
			crlsByKey.put(key, set);
			return true;
		}
	}

	@Override
	public Set<X509CRL> getCRLs(CRLSelector crlSelector, Date crlDate) throws UniCRLException {
		if (crlSelector == null)
			throw new IllegalArgumentException("crlSelector is null");

		Set<X509CRL> responses = new HashSet<X509CRL>();
		Set<String> keys;
		// The key snapshot is taken under the map's own lock, as iterating a synchronized map's
		// views requires; the per-key calls then run without holding that lock.
		synchronized (crlsByKey) {
			keys = new LinkedHashSet<String>(crlsByKey.keySet());
		}
		// Each key goes through the overridable per-key getCRLs, so in a downloading subclass this
		// loop may fetch CRLs.
		for (String key : keys) {
			responses.addAll(getCRLs(key, crlSelector, crlDate));
		}
		
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Pobrano " + responses.size() + " CRLi z magazynu '" + toString() + "'");
		return responses;
	}

	@Override
	public synchronized Set<X509CRL> getCRLs(String key, CRLSelector crlSelector, Date crlDate) throws UniCRLException {
		if (key == null || crlSelector == null)
			throw new IllegalArgumentException("key or crlSelectore is null");

		Set<X509CRL> responses = new HashSet<X509CRL>();
		Set<CachedCRL> valuesList = null;

		if (crlsByKey.containsKey(key)) {
			valuesList = crlsByKey.get(key);
		}

		if (valuesList != null) {
			for (CachedCRL cachedCrl : valuesList) {
				X509CRL crl = cachedCrl.getCrl();
				try {
					// Entries that fail the selector are skipped without logging, and entries
					// failing only the date check are logged at info and also left out.
					if (crlSelector.match(crl)) {
						if (CRLUtil.matchDate(crl, crlDate)) {
							LOGGER.debug("Lista CRL pobierana z magazynu '" + toString()
									+ "' ma prawidłową datę ważności (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
									+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
							responses.add(cachedCrl.getCrl());
						} else {
							LOGGER.info("Lista CRL pobierana z magazynu '" + toString()
									+ "' jest przeterminowana (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)
									+ "; data weryfikacji: " + crlDate + "; klucz: '" + key + "')");
						}
					}
				} catch (CRLException e) {
					LOGGER.error("Błąd podczas przetwarzania listy CRL", e);
					throw new UniCRLException(e);
				}
			}
		}

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Pobrano " + responses.size() + " CRLi z magazynu '" + toString() + "'");
		return responses;
	}

	@Override
	public synchronized void clear() {
		// Also removes empty entries, so keys registered only for a later download are forgotten.
		crlsByKey.clear();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Wyczyszczono magazyn CRL '" + toString() + "'");
	}

    /**
     * Picks the CRL with the latest thisUpdate; on equal times the first one iterated wins, and an
     * empty set gives null. For thisUpdate values of day 1 and day 5, the day-5 CRL is returned.
     */
    private static X509CRL findLatest(Set<X509CRL> crls) {
		if (crls == null)
			throw new IllegalArgumentException("crls is null");

		X509CRL latestCRL = null;
		for (X509CRL crl : crls) {
			if (latestCRL == null || latestCRL.getThisUpdate().before(crl.getThisUpdate())) {
				latestCRL = crl;
			}
		}

		return latestCRL; 
	}

	@Override
	public X509CRL getLatestCRL(String key, CRLSelector crlSelector, Date crlDate) throws UniCRLException {
		if (key == null || crlSelector == null)
			throw new IllegalArgumentException("key or crlSelector is null");

		Set<X509CRL> crls = getCRLs(key, crlSelector, crlDate);

		if (crls != null && !crls.isEmpty())
			return findLatest(crls);

		return null;
	}

	@Override
	public X509CRL getLatestCRL(CRLSelector crlSelector, Date crlDate) throws UniCRLException {
		if (crlSelector == null)
			throw new IllegalArgumentException("crlSelector is null");

		Set<X509CRL> crls = getCRLs(crlSelector, crlDate);

		// getCRLs always returns a set, so when nothing matches the set is empty and findLatest
		// yields null, as in the keyed variant.
		if (crls == null)
			return null;

		return findLatest(crls);
	}

	/**
	 * Returns a copy, so callers can iterate it while the store changes.
	 */
	@Override
	public synchronized Set<String> getKeys() {
		Set<String> keys = new LinkedHashSet<String>();

		for (String key : crlsByKey.keySet()) {
			keys.add(key);
		}

		return keys;
	}

}
