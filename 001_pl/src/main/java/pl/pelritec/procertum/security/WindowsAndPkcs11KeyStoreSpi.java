/*
 * Presents private-key certificates from two sources as one KeyStoreSpi: PKCS#11 tokens reached
 * through a list of driver names, and the CryptoAPI MY and OTHER stores on Windows x86. The
 * constructor and the setCapiEnabled and setPkcs11Enabled switches open or release each backend.
 * engineLoad then copies each enabled backend's certificates into its own list and merges both
 * into allCertificates, which the alias, lookup and size methods read. Aliases are computed from
 * each certificate rather than stored. getPrivateKey uses the per-source lists to decide whether
 * to ask the token or the Windows stores for the key, and engineStore and logout only switch both
 * backends off.
 */
package pl.pelritec.procertum.security;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.MultiDriverUniPkcs11;
import pl.pelritec.procertum.pkcs11.Pkcs11Utils;
import pl.pelritec.procertum.provider.UniSecurityProvider;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Klucze prywatne przechowywane na karcie chipowej i w systemowym magazynie Windows
 */
public class WindowsAndPkcs11KeyStoreSpi extends KeyStoreSpi
{
	private static final Logger logger = LoggerFactory.getLogger(WindowsAndPkcs11KeyStoreSpi.class);
	
	/**
	 * Certificates found on tokens at the last engineLoad. getPrivateKey sends an entry to the
	 * PKCS#11 store when it is in this list.
	 */
	private List<CertificateEntry> cardCertificates = new ArrayList<CertificateEntry>();
	/**
	 * Certificates from both Windows stores at the last engineLoad; membership sends the key
	 * lookup to the CryptoAPI stores.
	 */
	private List<CertificateEntry> windowsCertificates = new ArrayList<CertificateEntry>();
	/**
	 * Union of both lists, rebuilt at the end of engineLoad. As a HashSet it keeps one copy of
	 * entries that CertificateEntry.equals treats as equal, so engineSize can be lower than the
	 * two list sizes added together.
	 */
	private Set<CertificateEntry> allCertificates = new HashSet<CertificateEntry>();
	
	/**
	 * These flags record whether each backend is actually open, not just requested. initCapi sets
	 * capiEnabled only after both Windows stores load.
	 */
	private boolean capiEnabled = false;
    private boolean pkcs11Enabled = false;
    /**
     * Candidate PKCS#11 module names; enablePkcs11 keeps only those that Pkcs11Utils reports as
     * existing.
     */
    private List<String> driverNames = new ArrayList<String>();
    private MultiDriverUniPkcs11 pkcs11Store;
    /**
     * Assigned only on Windows, which is also the only case in which initCapi uses it.
     */
    private Provider cryptoApiProvider;
    private KeyStore windowsMyStore;
    private KeyStore windowsOtherStore;
	
	public WindowsAndPkcs11KeyStoreSpi( String... driverNames )
	{
		this(true, true, driverNames);
	}
	
	/**
	 * Order matters: the providers are prepared before the enable switches run, because initCapi
	 * needs cryptoApiProvider.
	 */
	public WindowsAndPkcs11KeyStoreSpi( boolean enablePkcs11, boolean enableCapi, String... driverNames )
	{
        this.driverNames.addAll(Arrays.asList(driverNames));
		// Installs UniSecurityProvider through the static IAIK setter unless one is already in
		// place, so the change is visible to other IAIK CMS code in the JVM.
		if ( !(SecurityProvider.getSecurityProvider() instanceof UniSecurityProvider)) {
			SecurityProvider.setSecurityProvider(new UniSecurityProvider());
		}
		
		if (SystemUtils.IS_OS_WINDOWS) {
		    // Reuses a provider already registered under this name; otherwise a new
		    // CryptoAPIProvider is created and used by this object without being registered.
		    cryptoApiProvider = Security.getProvider("MicrosoftCryptoAPIBridge");
		    if (cryptoApiProvider == null) {
		        cryptoApiProvider = new CryptoAPIProvider();
            }
        }

		
		this.setCapiEnabled(enableCapi);
		this.setPkcs11Enabled(enablePkcs11);
	}
	
   public boolean isCapiEnabled() {
        return capiEnabled;
    }

    public void setCapiEnabled(boolean capiEnabled)
    {
        // kod tylko dla windows x86
        if (!SystemUtils.OS_ARCH.equals("x86")) {
            // capiEnabled here is the parameter, not the field. On any architecture other than x86
            // the request is turned into disableCapi, whatever the caller passed.
            capiEnabled = false;
        }
        if (capiEnabled) {
            initCapi();
        } else {
            disableCapi();
        }
        
    }

    public boolean isPkcs11Enabled() {
        return pkcs11Enabled;
    }
	
	/**
	 * Enabling a backend that is already enabled, or disabling one that is off, does nothing,
	 * because of the guards in enablePkcs11 and disablePkcs11.
	 */
	public void setPkcs11Enabled(boolean pkcs11Enabled) {
        if (pkcs11Enabled) {
            enablePkcs11();   
        } else {
            disablePkcs11();
        }
    }

	public Collection<CertificateEntry> getCertificates() throws CertificateException, TokenException, IOException
	{
		// Returns the live allCertificates set, not a copy, and the next engineLoad changes it.
		// The lock only covers reading the reference.
		synchronized (WindowsAndPkcs11KeyStoreSpi.class)
		{
			return allCertificates;
		}
	}

	public PrivateKey getPrivateKey(X509Certificate certificate, char[] pin)
			throws Exception {
		// Wraps the certificate with a null second argument; the list lookups below succeed only
		// if this wrapper equals the entry that engineLoad stored.
		return getPrivateKey(new CertificateEntry(certificate, null), pin);
	}

	
	/**
	 * Pobiera referencję do prywatnego klucza skojarzonego z certyfikatem.
     * @param certificateEntry wpis certyfikatu
	 * @param pin PIN do karty
	 * @return klucz prywatny lub null, jeśli nie odnaleziono klucza skojarzonego z certyfikatem
	 */
	public PrivateKey getPrivateKey(CertificateEntry certificateEntry, char[] pin)
			throws Exception
	{
		// Locks on the class object, which is shared by every instance.
		synchronized (WindowsAndPkcs11KeyStoreSpi.class)
		{
			logger.info("Pobieranie referencji do klucza prywatnego dla certyfikatu "
					+ certificateEntry.getCertificate().getSubjectDN().toString());
			PrivateKey result = null;
			
			boolean cardEntry = false;
			boolean windowsEntry = false;
			
			//sprawdzenie pierw czy jest obecnie na liscie
			if (pkcs11Enabled) {
	            cardEntry = cardCertificates.contains(certificateEntry);
			}
			if (capiEnabled) {
			    windowsEntry = windowsCertificates.contains(certificateEntry);
			}
			
			//sprawdzenie, gdzie znaleziono wpis
			if ( cardEntry )
			{
				logger.debug("Pobieranie referencji do klucza prywatnego z karty");
				result = pkcs11Store.getPrivateKey(
						certificateEntry.getCertificate(), pin );
			}
			else if ( windowsEntry)
			{
			    logger.debug("Pobieranie referencji do klucza prywatnego z magazynu Windows");
			    
                logger.debug("Wyszukiwanie klusza prywatnego w magazynie Windows-MY");
				// Windows keys are fetched with a null password. Only PrivateKey results are
				// accepted; anything else leaves result null.
				if (result == null && windowsMyStore != null) {
				    String alias = windowsMyStore.getCertificateAlias(certificateEntry.getCertificate());
				    if (StringUtils.isNotBlank(alias)) {
				        Key key = windowsMyStore.getKey(alias, null);
				        if (key instanceof PrivateKey) {
				            result = (PrivateKey)key;
				        }
				    }
				}
				
                logger.debug("Wyszukiwanie klusza prywatnego w magazynie Windows-OTHER");
				// OTHER is searched only when MY yielded no key.
				if (result == null && windowsOtherStore != null) {
				    String alias = windowsOtherStore.getCertificateAlias(certificateEntry.getCertificate());
				    if (StringUtils.isNotBlank(alias)) {
				        Key key = windowsOtherStore.getKey(alias, null);
				        if (key instanceof PrivateKey) {
				            result = (PrivateKey)key;
				        }
				    }
				}
			} else {
			    logger.error("Certyfikat nie został odnaleziony w magazynach" + certificateEntry.getCertificate());
			}
			
			if ( result == null )
				logger.debug("Klucz prywatny skojarzony z tym certyfikatem nie został odnaleziony: " 
						+ certificateEntry.getCertificate());
			
			return result;
		}
	}

	private void initCapi() {
	    // reinit prevents reloading stores that are already open. The CryptoAPI keystore receives
	    // the store name as the content of the load stream: MY first, then OTHER.
	    boolean reinit = !capiEnabled;
	    
	    
	    if (SystemUtils.IS_OS_WINDOWS && reinit) {
            try {
                
                logger.debug("Inicjowanie magazynu Windows-MY");
                windowsMyStore = KeyStore.getInstance("CryptoAPI", cryptoApiProvider);
                windowsMyStore.load(new ByteArrayInputStream("MY".getBytes()), null);
                
                logger.debug("Inicjowanie magazynu Windows-OTHER");
                windowsOtherStore = KeyStore.getInstance("CryptoAPI", cryptoApiProvider);
                windowsOtherStore.load(new ByteArrayInputStream("OTHER".getBytes()), null);
            
                // Set only after both loads succeed. Any exception is logged and leaves the flag
                // false, and the caller is not told.
                capiEnabled = true;
            } catch (CertificateException e) {
                logger.error("Nie mozna wczytac certyfikatow", e);
            } catch (NoSuchAlgorithmException e) {
                logger.error("Nie mozna odnalezc wymaganych algorytmow", e);
            } catch (KeyStoreException e) {
                logger.error("Nie mozna wczytac certyfikatow z magazynu", e);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    private void disableCapi() {
        // Releasing CAPI means dropping both store references; getPrivateKey then skips the
        // Windows list.
        if (SystemUtils.IS_OS_WINDOWS && capiEnabled) {
            windowsMyStore = null;
            windowsOtherStore = null;
            capiEnabled = false;
        }
    }

    private void enablePkcs11() {
        // The driver list is filtered again on every enable, not once at construction.
        boolean reinit = !pkcs11Enabled;
        if (reinit) {
            List<String> existDrivers = Pkcs11Utils.getOnlyExistingDrivers(driverNames);
            this.pkcs11Store = new MultiDriverUniPkcs11(existDrivers.toArray(new String[0]));
            this.pkcs11Store.setCachePkcs11Instances(true);
            pkcs11Enabled = true;
        }
    }

    private void disablePkcs11() {
        // Releases the token store through its finalize(null) and clears the reference, so a later
        // enable builds a fresh MultiDriverUniPkcs11.
        boolean finalize = pkcs11Enabled;
        if (finalize) {
            pkcs11Store.finalize(null);
            pkcs11Store = null;
            pkcs11Enabled = false;
        }
    }
	
    @Override
    public Enumeration<String> engineAliases() {
		// An array snapshot of the set fixes the order in which aliases are handed out during the
		// iteration.
		final CertificateEntry[] tempEntries = allCertificates.toArray(new CertificateEntry[0]);
        // A raw Enumeration; nextElement returns String aliases built by buildAlias.
        return new Enumeration() {
            int index = 0;
            
            @Override
            public boolean hasMoreElements() {
                return index < allCertificates.size();
            }
            
            public String nextAlias() {
                synchronized (WindowsAndPkcs11KeyStoreSpi.this) {
                    if (index < allCertificates.size()) {
                        // return alias
                        return buildAlias(tempEntries[index++].getCertificate());
                    }
                }
                // Past the end the usual Enumeration contract applies, and NoSuchElementException
                // is thrown.
                throw new NoSuchElementException("WindowsAndPkcs11KeyStoreSpi enumeration");
            }
            
            @Override
            public Object nextElement() {
                return nextAlias();
            }
        };
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return false;
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
    }
    
    @Override
    public java.security.cert.Certificate engineGetCertificate(String alias) {
        // Linear scan comparing built aliases case-insensitively. The first match wins, and null
        // means no match.
        for (CertificateEntry entry : allCertificates) {
            if (buildAlias(entry.getCertificate()).equalsIgnoreCase(alias))
                return entry.getCertificate();
        }
        return null;
    }

    @Override
    public String engineGetCertificateAlias(java.security.cert.Certificate certificate) {
        // Matches by Certificate.equals and then rebuilds the alias, so the result is a value that
        // engineGetCertificate accepts.
        for (CertificateEntry entry : allCertificates) {
            if (entry.getCertificate().equals(certificate))
                return buildAlias(entry.getCertificate());
        }
        return null;
    }

    @Override
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }


    @Override
    public Key engineGetKey(String alias, char[] pin) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // The pin reaches getPrivateKey as the card PIN; the Windows lookups do not use it. A
        // missing key comes back as null, not as an exception.
        Key key = null;
        X509Certificate certificate = (X509Certificate) engineGetCertificate(alias);
        try {
            // An unknown alias gives a null certificate here. Every exception from the lookup is
            // rethrown as UnrecoverableKeyException with the FaultUtils text.
            key = getPrivateKey(new CertificateEntry(certificate, null), pin);
        } catch (Exception e) {
            throw new UnrecoverableKeyException(FaultUtils.getFaultString(e));
        }
        return key;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }


    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
		// The stream and password are not read. Loading means querying the enabled backends now.
		logger.debug("Pobieranie certyfikatow");
		
		//certyfikaty z kart
		cardCertificates.clear();
		// A token error is rethrown as IOException here, before the Windows stores are read and
		// before allCertificates is rebuilt.
		if (pkcs11Enabled) {
			try {
				logger.debug("Pobieranie certyfikatów z kart...");
				cardCertificates.addAll( pkcs11Store.getCertificatesExt() );
			} catch (TokenException e) {
				logger.error("Błąd podczas pobierania caertyfikatów z kart",e);
				throw new IOException(FaultUtils.getFaultString(e));
			}
			
			if ( logger.isDebugEnabled() )
			{
				for ( CertificateEntry entry : cardCertificates )
					logger.debug( entry.getCertificate().getSubjectDN().toString() );
				
				logger.debug("Pobrano "+cardCertificates.size()+" certyfikatow z kart" );
			}
		}
		
		//certyfikaty z Windows
		windowsCertificates.clear();
		if (this.capiEnabled) {
			try {
				
				logger.debug("Pobieranie certyfikatów z magazynu Windows-MY");
				if (windowsMyStore != null) {
				    Enumeration enumeration = windowsMyStore.aliases();
	                while (enumeration.hasMoreElements()) {
	                    Certificate cert = windowsMyStore.getCertificate((String)enumeration.nextElement());
	                    // Only X509Certificate values are kept, each wrapped with a null second
	                    // argument like the other lookups.
	                    if (cert instanceof X509Certificate) {
	                        windowsCertificates.add(new CertificateEntry((X509Certificate) cert, null));
	                    }
	                }
				}
				
                logger.debug("Pobieranie certyfikatów z magazynu Windows-OTHER");
				if (windowsOtherStore != null) {
				    Enumeration enumeration = windowsOtherStore.aliases();
	                while (enumeration.hasMoreElements()) {
	                    Certificate cert = windowsOtherStore.getCertificate((String)enumeration.nextElement());
	                    if (cert instanceof X509Certificate) {
	                        windowsCertificates.add(new CertificateEntry((X509Certificate) cert, null));
	                    }
	                }
				}
				
				
				if ( logger.isDebugEnabled() )
				{
					for ( CertificateEntry entry : windowsCertificates )
						logger.debug( entry.getCertificate().getSubjectDN().toString() );
					
					logger.debug("Pobrano " + windowsCertificates.size()
							+ " certyfikatow z magazynów Windows'a" );
				}
			} catch (Exception e) {
				// Windows errors are only logged, so the load continues with whatever certificates
				// were collected before the failure.
				logger.error("Błąd podczas pobierania certyfikatów z magazynu Windows", e);
			}			
		}
		
		// Rebuilt last, with card entries added first. When a Windows entry equals a card entry,
		// the card entry already in the set is kept.
		allCertificates.clear();
		allCertificates.addAll(cardCertificates);
		allCertificates.addAll(windowsCertificates);
    }

    @Override
    public void engineSetCertificateEntry(String alias,
            java.security.cert.Certificate certificate) throws KeyStoreException {
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
    }

    @Override
    public int engineSize() {
        // Counts the distinct entries of the merged set from the last engineLoad.
        return allCertificates.size();
    }


    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Nothing is written; store is used as the way to close both backends.
        logout();
    }
    
    private String buildAlias(X509Certificate certificate) {
        // Aliases are recomputed from the certificate on every call and never stored, so
        // engineGetCertificate and engineGetCertificateAlias rely on the same certificate always
        // giving the same string.
        return CertificateInfoUtil.getSubjectAndSerialNumberString(certificate);
    }
    
    public void logout() {
        // Turns off CAPI, then PKCS#11. allCertificates keeps its contents until the next
        // engineLoad, but getPrivateKey finds no source for them.
        this.setCapiEnabled(false);
        this.setPkcs11Enabled(false);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter parameter) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Same as the stream variant: the parameter is ignored and both backends are closed.
        logout();
        
    }
    
}
