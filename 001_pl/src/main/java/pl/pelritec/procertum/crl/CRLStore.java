package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.Set;

/**
 * Magazyn list CRL na potrzeby weryfikatora certyfikatów.
 * Pozwala przechowywać 0 lub więcej {@link X509CRL CRLi} dla każdego {@link String klucza}.
 *
 */
interface CRLStore {

    /**
     * Dodaje listę CRL do magazynu z podanym kluczem.
     *
     * @param key
     *          klucz, pod którym ma być przechowywana lista CRL
     * @param crl
     *          lista CRL do zapisania w magazynie. Jeżeli null, dla klucza tworzony jest tylko pusty wpis (o ile jeszcze go nie ma).
     * @return true - jeżeli lista CRL została dodana lub utworzono nowy wpis dla klucza
     * @throws UniCRLException - jeżeli lista CRL jest listą delta lub wystąpił błąd podczas jej przetwarzania
     */
	public boolean addCRL(String key, X509CRL crl) throws UniCRLException;

	/**
	 * Pobiera ze wszystkich kluczy wszystkie {@link X509CRL CRLe},
	 * które spełniają wymagania podane w parametrze crlSelector
	 *
	 * @param crlSelector
	 * 		Wymagania stawiane pobieranym listom CRL
	 * @param crlDate
	 *          Data, na którą lista CRL ma być ważna.
	 * @return zbiór list CRL ze wszystkich kluczy pasujących do crlSelector
	 * @throws pl.pelritec.procertum.crl.UniCRLException
	 */
	public Set<X509CRL> getCRLs(CRLSelector crlSelector, Date crlDate) throws UniCRLException;
	/**
	 * Pobiera wszystkie {@link X509CRL CRLe} z podanego klucza w magazynie,
	 * które spełniają wymagania podane w parametrze crlSelector
	 * 
	 * @param key - klucz, dla którego pobierane są listy CRL
	 * @param crlSelector - wymagania stawiane pobieranym listom CRL
	 * @param crlDate - data, na którą lista CRL ma być ważna
	 * @return zbiór list CRL, mogący być pusty (jeżeli żadna lista CRL nie spełnia wymagań)
	 */
	public Set<X509CRL> getCRLs(String key, CRLSelector crlSelector, Date crlDate) throws UniCRLException;

	/**
	 * Czyści magazyn ze wcześniej zapisanych list CRL.
	 */
	public void clear();

	/**
	 * Pobiera listę kluczy, dla których są listy CRL w magazynie.
	 * @return zbiór kluczy, ewentualnie pusty
	 */
	public Set<String> getKeys();

	/**
	 * Pobiera najnowszą listę CRL dla podanego klucza
	 *
	 * @param key
	 * @param crlSelector
	 * @param crlDate
	 *          Data, na którą lista CRL ma być ważna.
	 * @return najnowsza lista CRL lub null, gdy nie ma listy dla klucza lub żadne z list nie spełniają wymagań z crlSelector lub crlDate
	 * @throws pl.pelritec.procertum.crl.UniCRLException
	 */
	public X509CRL getLatestCRL(String key, CRLSelector crlSelector, Date crlDate) throws UniCRLException;
	/**
	 * Pobiera najnowszą listę CRL z magazynu
	 *
	 * @param crlSelector
	 * @param crlDate
	 *          Data, na którą lista CRL ma być ważna.
	 * @return najnowsza lista CRL lub null, gdy nie ma żadnych list w magazynie spełniających crlSelector i crlDate
	 * @throws pl.pelritec.procertum.crl.UniCRLException
	 */
	public X509CRL getLatestCRL(CRLSelector crlSelector, Date crlDate) throws UniCRLException;
	
}
