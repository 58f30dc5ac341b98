package pl.pelritec.procertum.pkcs11;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.key.KeyUtils;

/**
 * <p>
 * Klasa UniPkcs11 pozwala zainicjowac i zdeinicjowac zadany sterownik
 * PKCS#11. Umozliwia wyszukanie certyfikatow na karcie oraz klucza prywatnego
 * do nich pasującego.
 * </p>
 * 
 */

public class UniPkcs11
{
	
    /**
     * Messages are looked up by key, and many keys are full Polish sentences while others are
     * short keys such as ckrPinIncorrect. ResourceBundle.getString throws MissingResourceException
     * for a key the bundle lacks, so every key passed to messages.getString below must exist in
     * the Messages bundle, or the error path itself fails with that exception.
     */
    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

    /**
   * Logger dla tej klasy.
   **/
    private static final Logger log = LoggerFactory.getLogger(UniPkcs11.class);
    
    /**
     * The IAIK Module created in initialize. A deep deinitialize finalizes it and sets it back to
     * null. listSlots and every session opened below depend on it, so it must be set before any
     * slot is touched; ensureInitialized is what guarantees that for most entry points.
     */
    private Module module = null;
    
    /**
     * One JCA provider per slot. createProviders fills it during initialize and
     * getOrCreateProvider adds entries for slots seen later. Lookups go by the Slot object
     * returned from listSlots, so a slot only reuses its provider when the new Slot key equals the
     * stored one. removeProviders unregisters every provider in it and then clears it.
     */
    private Map<Slot, IAIKPkcs11> providersBySlot = new HashMap<Slot, IAIKPkcs11>();
    
    /** Nazwa pliku dynamicznej biblioteki sterownika PKCS#11. **/
    private String driverPath = null;
    
    /** Domyślna pozycja providera PKCS#11 na liście dostępnych providerów. **/
    protected static int defaultProviderPosition = SystemUtils.IS_JAVA_VENDOR_IBM ? -1 : 2;
    
    /**
     * Sentinel value -1 for selectedSlot. While selectedSlot still holds it, listSlots keeps every
     * slot the module reports with a token instead of filtering by slot ID.
     */
    public static long NO_SLOT_SELECTED = -1;
    
    /** Slot wybrany do używania. **/
    private long selectedSlot = NO_SLOT_SELECTED;
    
    /**
     * Wspólne właściwości providerów PKCS#11.
     */
    private Properties providerProperties = null;
    
    /**
     * Slot list captured once in initialize and read only by createProviders. Every other method
     * calls listSlots again, so it sees the cards present at the moment of the call rather than at
     * initialization.
     */
    private List<Slot> slotList;
    
    /**
     * Maps a driver path to its shared instance and is only filled when useSingleInstance is true.
     * getInstance adds entries under the class lock and a deep deinitialize removes the entry for
     * this instance's path.
     */
    private static Map<String, UniPkcs11> instances = new HashMap<String, UniPkcs11>();
    
    /**
     * Set to true in initialize once the module is up and cleared at the start of deinitialize.
     * ensureInitialized and the explicit isInitialized checks read it to decide whether initialize
     * has to run first.
     */
    private boolean initialized = false;
    
    /**
     * Reference count consulted by deinitialize. getInstance sets it to 1 for a new or reused
     * object, and deinitialize returns early while it is above 1 and lowers it after a deep
     * finalization.
     */
    private int instanceCount = 0;
    
    /** Parametr wskazujący, czy używać cache sesji **/
    private boolean cacheSession = false;
    
    /**
     * Holds at most one session per Token. openSession fills it when cacheSession is true and
     * hands the same session back on later calls. deinitialize closes and clears every entry, and
     * addCertificateToKey drops a token's entry after closing all of that token's sessions.
     */
    private Map<Token, Session> sessionCache = new HashMap<Token, Session>();
    
    /**
     * Static switch read by getInstance and deinitialize. It is false by default, so each
     * getInstance call builds a separate object unless setUseSingleInstance(true) was called
     * before.
     */
    private static boolean useSingleInstance = false;
    
  /**
   * Uzyskuje instancję UniPkcs11 - w trybie jednej instancji zwracana jest
   * instancja utworzona wcześniej dla tej samej biblioteki PKCS11. Jeśli nie
   * ma instancji dla zadanego sterownika, zwracana jest nowa instancja.
   * Instancje są używane do czasu aż zostaną jawnie zdeinicjowane przez
   * wywołanie metody {@link UniPkcs11#deinitialize(boolean)}
   * 
   * @param driver
   * 
   * nazwa sterownika PKCS#11.
   * 
   * @return Zwraca obiekt {@link UniPkcs11}.
   * 
   * @throws IOException
   * @throws TokenException
   **/
     public static UniPkcs11 getInstance(String driver) throws IOException, TokenException
     {
         UniPkcs11 dev;
         // The whole lookup, creation and map update run under the class lock, so two threads
         // asking for the same driver path in single-instance mode cannot both create and register
         // an object.
         synchronized (UniPkcs11.class)
         {
             dev = null;
             if (useSingleInstance)
             {
                 boolean alreadyInstantiated = instances.containsKey(driver);
    
                 dev = instances.get(driver);
    
                 // The first request for a path creates and stores a new object; later requests
                 // get that same object back. The constructor does not load the driver, so the
                 // returned object is not yet initialized unless an earlier user of it called
                 // initialize.
                 if (!alreadyInstantiated)
                 {
                     log.info("Tworzenie nowej instancji dla sterownika {}", driver);
    
                     dev = new UniPkcs11(driver);
    
                     instances.put(driver, dev);
                 }
                 else
                 {
                     log.debug("Instancja dla sterownika {} jest już utworzona", driver);
                 }
                 
                 // jedna instancja utworzona
                 dev.instanceCount = 1;
             }
             else
             {
                 log.info("Tworzenie nowej instancji dla sterownika {}", driver);
                 
                 dev = new UniPkcs11(driver);
                 // A fresh object starts with a count of 0, so the increment sets it to 1, which
                 // lets a later deinitialize go on to finalization instead of only decrementing.
                 dev.instanceCount++;
             }
         }
         
         return dev;
     }
         
    private boolean isInitialized()
     {
         return initialized;
     }

     /**
      * Returns null before initialize has run and again after a deep deinitialize has finalized
      * the module.
      */
     public Module getModule()
     {
         return module;
     }
     
    /**
     * <p>
     * Konstruktor.
     * </p>
     * 
     * @param driver
     *            nazwa sterownika PKCS#11.
     */
    private UniPkcs11(String driver)
    {
        // A null path or one made only of whitespace is rejected at construction. The path is not
        // opened or checked for existence here; that happens in initialize through
        // IAIKPkcs11.getModule.
        if (driver == null || driver.trim().equals(""))
        {
            throw new IllegalArgumentException("driver is null or empty");
        }
        this.driverPath = driver;
        
        // The caching flag comes from the shared CommonProperties under a fixed key.
        // BooleanUtils.toBoolean returns true for values such as true, on or yes in any case and
        // false for everything else, including the default false. setCacheSession can still change
        // it later for this instance.
        cacheSession = BooleanUtils.toBoolean(
        		CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.cacheSession", "false"));
    
    }
    
    /**
     * <p>
     * Inicjalizuje sterownik PKCS#11.
     * </p>
     * 
     * @throws IOException
     * @throws TokenException 
     * 
     * gdy sterownik pkcs#11 nie zainicjalizowal sie poprawnie.
     */
    public void initialize() throws IOException, TokenException
    {
        // Takes only the class lock, the same lock that other methods hold when they call
        // initialize(). No instance lock is taken inside it, so getCertificates(), which holds
        // the instance lock and then the class lock, cannot deadlock with it.
        synchronized (UniPkcs11.class)
        {
            log.info("Inicjalizacja dla sterownika: {}", driverPath);

            log.debug("Tworzenie obiektu Module");
            
            // Parameters handed to IAIKPkcs11.getModule: the native library path and
            // MODULE_ALREADY_INITIALIZED set to ignore, so a library that is already initialized
            // in this process is accepted rather than treated as an error.
            Properties params = new Properties();
            params.put("PKCS11_NATIVE_MODULE", driverPath);
            params.put("MODULE_ALREADY_INITIALIZED", "ignore");
            
            // A softokn3 library needs initialization parameters naming its configuration
            // directory. The directory comes from a property with a fixed default; for example a
            // configured directory c:/store turns into configdir='c:/store' certPrefix=''
            // keyPrefix='' secmod='secmod.db'.
            if (isSoftokenModule(driverPath))
            {
              String configdir = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.mozilla.store",
                "c:/firefox-certstore");
    
              params.put("MODULE_INITIALIZATION_PARAMETERS", String.format("configdir='%s' certPrefix='' keyPrefix='' secmod='secmod.db'",configdir));
            }

            // The module field is assigned before module.initialize runs, so if that call throws,
            // the field is already set while initialized stays false.
            module = IAIKPkcs11.getModule(params);
            
            
            try
            {
                log.debug("Inicjalizacja modułu PKCS#11");
                // A null argument initializes with default arguments. Error code 401, the
                // already-initialized case named in the comment below, is swallowed so that a
                // second object on the same library still succeeds; any other PKCS11Exception
                // propagates and initialized stays false.
                module.initialize(null);
                log.debug("Inicjalizacja modułu PKCS#11 zakończona");
            }
            catch (PKCS11Exception ex)
            {
                // jesli kod bledu to CKR_CRYPTOKI_ALREADY_INITIALIZED
              // to ignoruj
              if (ex.getErrorCode() != 401L) throw ex;
            }

            // The flag must be set before listSlots, because listSlots calls ensureInitialized;
            // with the flag still false that call would re-enter initialize and recurse without
            // end.
            initialized = true;
            
            // This snapshot of slots is used only to create one provider per slot in
            // createProviders.
            slotList = listSlots();
    
            // inicjalizacja providerów Javy i konfiguracja ich dla aktualnie
            // używanego sterownika PKCS#11
            createProviders();
        }
    }
    
    /**
     * Tests only the start of the path string in lower case, so softokn3.dll or SOFTOKN3.DLL
     * match, while a path with a directory prefix such as lib/softokn3.dll does not and is treated
     * as an ordinary card driver.
     */
    private boolean isSoftokenModule(String driverPath)
    {
      return (driverPath.toLowerCase().startsWith("softokn3"));
    }

    /**
     * Creates and registers one provider per slot in slotList. An exception from createProvider
     * ends the loop, and providers created before it stay registered and in the map.
     */
    private void createProviders() throws TokenException {
    	
    	log.debug("Inicjalizacja providerów dla wszystkich znalezionych slotów");
    	
    	for (Slot slot : slotList) {
    		IAIKPkcs11 provider = createProvider(slot);
        	providersBySlot .put(slot, provider);
        }

    	log.debug("Inicjalizacja zakończona");
    }
    
    private IAIKPkcs11 createProvider(Slot slot) {
    	
    	// The Properties object is built once per instance on first use and reused afterwards;
    	// only SLOT_ID is overwritten before each provider is constructed. It carries the native
    	// module path, IAIK as key store support provider, mechanism checking, a session pool of
    	// at most 100 sessions and multi-threaded initialization.
    	if (null == providerProperties) {
    		providerProperties = new Properties();
			providerProperties.setProperty("PKCS11_NATIVE_MODULE", driverPath);
			providerProperties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
			providerProperties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
			providerProperties.setProperty("SESSION_POOL_MAX_SIZE", "100");
			providerProperties.setProperty("MULTI_THREAD_INIT", "true");
			providerProperties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");	
    	}
    	
    	// The slot ID is written as a decimal string, for example slot 3 gives SLOT_ID=3, which is
    	// how this provider is tied to one slot of the module.
    	String slotId = Long.toString(slot.getSlotID());
    	providerProperties.setProperty("SLOT_ID", slotId);
        
        log.debug("Tworzenie providera dla slotu {}", slot.getSlotID());
        
		IAIKPkcs11 provider = new IAIKPkcs11(providerProperties);
		
		log.debug("Tworzenie providera dla slotu {} zakończone", slot.getSlotID());
		// The provider is told to accept a module that initialize has already set up, matching the
		// MODULE_ALREADY_INITIALIZED setting used when the module was loaded.
		provider.setModuleAlreadyInitialized("ignore");

		/*
		 * Set our own login manager
		 */
		Properties props = new Properties();

		// Settings for the provider's DefaultLoginManager: a passphrase dialog class, Polish
		// prompt and wrong-PIN texts where the wrong-PIN text holds a $(TRIALS_LEFT) placeholder,
		// and protected authentication path both unused and not forced, so PIN entry through this
		// provider goes through the login manager.
		props.put("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseDialog");
		props.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Proszę podać PIN");	
		props.put("WRONG_PIN_WARNING", "Błędny PIN! Pozostało $(TRIALS_LEFT) prób");
		props.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");
		props.put("FORCE_PROTECTED_AUTHENTICATION_PATH", "false");

		provider.setLoginManager(new DefaultLoginManager(props));
    	
        // The registration position starts at the static default, -1 on an IBM Java vendor and 2
        // otherwise, and is overridden by the defaultProviderPosition property when that property
        // is not blank. A value that does not parse as an integer, such as two, is logged and the
        // default is used instead.
        int pos = defaultProviderPosition;
        if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim().equals(""))
        {
        	try
        	{
        		pos = Integer.parseInt(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim());
        	}
        	catch(Exception e)
        	{
        		log.error("zła wartość parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
        		pos = defaultProviderPosition;
        	}
        }
        
        log.info("Rejestrowanie providera {} na pozycji {}", provider.getName(), pos);
        // Security.insertProviderAt uses 1-based positions and, per the JCA API, leaves the list
        // unchanged and returns -1 when a provider of the same name is already installed. A
        // negative position appends the provider at the end with addProvider, so it is consulted
        // after all others. With position 2 the provider is placed right after the first installed
        // provider.
        if (pos >= 0)
        {
        	Security.insertProviderAt(provider, pos);
        }
        else
        {
            Security.addProvider(provider);
        }
        
        return provider;
    }
    
    /**
     * Ignores its argument and performs a deep deinitialize. It is an overload taking a
     * PKCS11Object, not Object.finalize(), so the garbage collector does not call it.
     */
    public void finalize(iaik.pkcs.pkcs11.objects.PKCS11Object key) throws TokenException
    {
        deinitialize(true);
    }
    
    
    /**
     * <p>
     * Deinicjalizuje sterownik PKCS#11 i zamyka sesje z cache.
     * </p>
     * 
     * @throws TokenException
     */
    public void deinitialize(boolean deepDeinit) throws TokenException
    {
        // An object that is not initialized has nothing to release, so a repeated call returns at
        // once without touching the count or the maps.
        if (false == initialized) 
        {
            return;
        }
        
        // In single-instance mode a count above 1 only lowers the count, leaving sessions,
        // providers and the module in place for the remaining users.
        if (isUseSingleInstance() && instanceCount > 1)
        {
            instanceCount--;
            return;
        }

        synchronized (UniPkcs11.class)
        {
            // Cleared first, so any method called after this point goes back through initialize
            // instead of using the providers and sessions being torn down.
            initialized = false;

            // zamknij wszystkie sesje i zwolnij zasoby
            Iterator<Map.Entry<Token, Session>> iter = sessionCache.entrySet().iterator();
            // Each session is closed on its own, and failures are only logged, so one bad session
            // does not keep the others open. The map is cleared after the loop.
            while (iter.hasNext())
            {
                Map.Entry<Token, Session> entry = iter.next();
                Session s = entry.getValue();
    
                try
                {
                    if (s == null)
                    {
                        continue;
                    }
                    
                    s.closeSession();
                }
                catch (Exception e)
                {
                    log.error("", e);
                }
            }
    
            sessionCache.clear();

            // usuń providery
            removeProviders();
            
            // finalizuj moduł
            if (deepDeinit && instanceCount <= 1)
            {
                // Only a deep call with a count of at most 1 finalizes the module; a shallow call
                // closes sessions and removes providers but keeps the module loaded and the map
                // entry, so initialize can set things up again. Error code 400, the
                // not-initialized case, is logged as a warning; other PKCS11Exception codes inside
                // the TokenException are passed over without logging, and other causes are logged
                // as errors. None of these failures leave this method.
                try
                {
                  // jesli module object istnieje
                  // to jawnie
                  // finalizuj moduł PKCS#11 i null'uj obiekt
                  if (null != module)
                  {
                    module.finalize(null);
                    module = null;
                  }
                }
                catch (TokenException tex)
                {
                  // CKR_CRYPTOKI_NOT_INITIALIZED - moduł nie był zainicjalizowany,
                  // zapisywane jest tylko ostrzeżenie
                  if ((tex.getEncapsulatedException() instanceof PKCS11Exception))
                  {
                    PKCS11Exception pex = (PKCS11Exception)tex.getEncapsulatedException();
                    if (pex.getErrorCode() == 400L)
                    {
                      log.warn("", tex);
                    }
                  }
                  else
                  {
                    log.error("", tex);
                  }
                }
                catch (Exception ex)
                {
                    // swallow
                    log.error("", ex);
                }
        
                // Removing the path lets the next getInstance call in single-instance mode build a
                // new object, and the count is lowered, normally from 1 to 0.
                instances.remove(this.driverPath);
        
                instanceCount--;
            }
        }
    }

    private void removeProviders() {
		log.debug("Usuwanie providerów");
    	
    	for(IAIKPkcs11 provider : providersBySlot.values()) {
    		// Each provider's session pool is cleared before the provider is unregistered; true is
    		// passed through to clearSessionPool. Security.removeProvider works by provider name
    		// and does nothing when no provider of that name is installed. The map is emptied
    		// afterwards, so getOrCreateProvider will build new providers.
    		provider.getTokenManager().clearSessionPool(true);
    		log.info("Usuwanie providera {}", provider.getName());
    		Security.removeProvider(provider.getName());
    	}

    	providersBySlot.clear();
    	
		log.debug("Usuwanie providerów zakończone");
    }

	private List<Slot> listSlots() {

		log.debug("Pobieranie listy slotów");
		
         List<Slot> result = new ArrayList<Slot>();
         try
        {
        	// Calling ensureInitialized here lets listSlots be the first call on a fresh object;
        	// when reached from inside initialize it does nothing because initialized is already
        	// true there.
        	ensureInitialized();
            
            Slot[] slots = null;
		        
            // getSlotList(true) asks only for slots with a token present, so empty readers never
            // appear in the result and every caller below works only on inserted cards.
            slots = module.getSlotList(true);
        	
            for (int i = 0; i < slots.length; i++) {
            	Slot slot = slots[i];
            	// With a selected slot only the slot whose ID equals it is kept. For example
            	// selectedSlot 2 over slots 0, 1 and 2 yields a one-element list, and an ID that
            	// matches no present slot yields an empty list.
            	if (selectedSlot != NO_SLOT_SELECTED) {
            		if (slot.getSlotID() == selectedSlot) {
            			log.debug("Znaleziono slot: {}", slot.getSlotID());
            			result.add(slot);
            		} else {
            			log.debug("Slot: {} pominięty", slot.getSlotID());
            		}
            	} else {
	            	log.debug("Znaleziono slot: {}", slot.getSlotID());
	            	result.add(slot);
            	}
            }
        }
        catch (TokenException e)
        {
            // A TokenException is logged and not rethrown, so callers receive an empty or partial
            // list. Methods that need at least one card then report that no card was detected,
            // while others simply find nothing.
            log.error("Błąd podczas pobierania listy slotów", e);
        }
        
        log.debug("Pobieranie listy slotów zakończone. Liczba slotów: {}", result.size());
        
        return result;
    }
    
    /**
     * <p>
     * Zwraca certyfikaty X509 znajdujące się na karcie.
     * </p>
     * 
     * @return lista znalezionych certyfikatów.
     * @throws TokenException
     * @throws CertificateException 
     */
    public synchronized List<X509Certificate> getCertificates() throws TokenException, CertificateException
    {
        // Picks the reader by driver type and keeps only the certificate from each entry, dropping
        // the token details. This method holds the instance lock, and the readers it calls take
        // the class lock inside it.
        List<X509Certificate> result = new ArrayList<X509Certificate>();
    
        List<CertificateEntry> certs = null;
        
        if(isSoftokenModule(driverPath))
        {
          certs = getCertificatesExt2();
        }
        else
        {
          certs = getCertificatesExt();
        }
        
        for (CertificateEntry ce : certs)
        {
          result.add(ce.getCertificate());
        }
        
        return result;
    }
    
    /**
     * Reads certificates through each slot's JCA TokenKeyStore rather than through raw object
     * searches; it is the path used for softokn3 modules. Each slot is loaded, enumerated and
     * logged out in turn, and an exception anywhere aborts the whole search.
     */
    public List<CertificateEntry> getCertificatesExt2() throws TokenException
    {
       log.debug("Wyszukiwanie certyfikatów");

       synchronized (UniPkcs11.class)
       {
         ensureInitialized();

         List<CertificateEntry> result = new ArrayList<CertificateEntry>();
         
         try
         {

            // Providers are looked up by Slot. A slot that appeared after initialize() gets its
            // provider created here.
            Slot[] slots = listSlots().toArray(new Slot[0]);

           for (int i = 0; i < slots.length; ++i)
           {
              Slot slot = slots[i];
              // The key store is loaded with a stream holding the provider name in UTF-8 and a
              // null PIN, so no user login is performed for this listing.
              IAIKPkcs11 provider = getOrCreateProvider(slot);
              TokenKeyStore tks = provider.getTokenManager().getKeyStore();
              String utf8PassStr = provider.getName();
              tks.load(new ByteArrayInputStream(utf8PassStr.getBytes("UTF-8")), null);
              
              for (Enumeration<String> en = tks.aliases(); en.hasMoreElements();)
              {           
                Object certObj = tks.getCertificate(en.nextElement());

                // Aliases whose entries are not X509Certificate objects are skipped;
                // KeyStore.getCertificate returns null for an alias without a certificate, and
                // null fails the instanceof test.
                if (certObj instanceof X509Certificate)
                {
                 
                  X509Certificate tmp = (X509Certificate)certObj;
                  CertificateEntry ce = new CertificateEntry(tmp, slot.getToken().getTokenInfo());
                  result.add(ce);
                }
              }
              
              // Logged out after each slot. An exception from any slot, including one from a
              // single damaged entry, is logged and rethrown wrapped in a TokenException, so no
              // partial list is returned.
              tks.logout();
           }
       
        }
         catch (Exception ex)
         {
            log.error("",ex);
            
            throw new TokenException(ex);
         }
         log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", result.size());

         return result;
       }
    }
    
    public List<CertificateEntry> getCertificatesExt2(int slotId) throws TokenException
    {
       log.debug("Wyszukiwanie certyfikatów");

       synchronized (UniPkcs11.class)
       {
         ensureInitialized();

         List<CertificateEntry> result = new ArrayList<CertificateEntry>();
         
         try
         {
            // slotId is a position in the listSlots result, not a PKCS#11 slot ID. For example
            // with slot IDs 5 and 7 present, slotId 1 picks slot 7. A position past the end throws
            // ArrayIndexOutOfBoundsException, which the catch block below wraps in a
            // TokenException.
            Slot[] slots = listSlots().toArray(new Slot[0]);

 
           if (slots[slotId] == null)
           {
              throw new TokenException("Brak slotu o zadanym ID: " + slotId);
           }
           
           Slot slot = slots[slotId];
           IAIKPkcs11 provider = getOrCreateProvider(slot);
           TokenKeyStore tks = provider.getTokenManager().getKeyStore();
           String utf8PassStr = provider.getName();
           tks.load(new ByteArrayInputStream(utf8PassStr.getBytes("UTF-8")), null);
           
           for (Enumeration<String> en = tks.aliases(); en.hasMoreElements();)
           {           
             Object certObj = tks.getCertificate(en.nextElement());

             if (certObj instanceof X509Certificate)
             {
              
               X509Certificate tmp = (X509Certificate)certObj;
               CertificateEntry ce = new CertificateEntry(tmp, slot.getToken().getTokenInfo());
               result.add(ce);
             }
           }
           
           tks.logout();
       
        }
         catch (Exception ex)
         {
            log.error("",ex);
            
            throw new TokenException(ex);
         }
         log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", result.size());

         return result;
       }
    }
    
    public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException
    {
      // softokn3 modules are sent to the key-store reader even when this method is called directly
      // rather than through getCertificates.
      if (isSoftokenModule(driverPath))
      {
        return getCertificatesExt2();
      }

        log.debug("Wyszukiwanie certyfikatów");

        synchronized (UniPkcs11.class)
        {
		    ensureInitialized();

            List<CertificateEntry> result = new ArrayList<CertificateEntry>();
    
            Slot[] slots = listSlots().toArray(new Slot[0]);
            
            // Each slot gets a read-only session. Tokens that report not recognized or not present
            // are skipped, and any other error while opening the session aborts the whole call.
            for (int i = 0; i < slots.length; ++i)
            {

                Token token = slots[i].getToken();
                if (null == token)
                {
                    continue;
                }
                
                Session s = null;
                // otwórz sesję tylko do odczytu
                try
                {
                	s = getSession(token);
                }
                catch (PKCS11Exception ex)
                {
                	// 0xe1 and 0xe1's neighbour 0xe0 are CKR_TOKEN_NOT_RECOGNIZED and
                	// CKR_TOKEN_NOT_PRESENT in PKCS#11, and the class treats this pair as
                	// skip-this-token in every slot loop.
                	if (ex.getErrorCode() == 0xe1L)
                	{
						log.debug("Nierozpoznany token: {}", token.toString());
                		continue;
                	}
                	else if (ex.getErrorCode() == 0xe0L)
                	{
						log.debug("Nieobecny token: {}", token.toString());
                		continue;
                	}
                	else
                	{
						log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                        throw ex;
                	}
                }

                // initiate a search for certificate objects
                X509PublicKeyCertificate tmpCert = new X509PublicKeyCertificate();
                // An empty X509PublicKeyCertificate template matches every X.509 certificate
                // object the session can see. Objects are then fetched one at a time until
                // findObjects returns an empty array.
                s.findObjectsInit(tmpCert);
                
                // get the next object
                iaik.pkcs.pkcs11.objects.PKCS11Object[] tmpObjects = s.findObjects(1);
                while (tmpObjects.length > 0)
                {
                    // iterate through the matching object(s)
                    for (int j = 0; j < tmpObjects.length; j++)
                    {
                        // The stored DER value is parsed with the IAIK X509Certificate class; a
                        // value that does not parse throws CertificateException out of this
                        // method.
                        tmpCert = (X509PublicKeyCertificate) tmpObjects[j];
                        byte[] tmp = tmpCert.getValue().getByteArrayValue();
                        // convert the found ASN.1 encoded certificate to an
                        // X509Certificate
                        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(tmp);
                        // and store it in the returned list
                        
                        CertificateEntry ce = new CertificateEntry(cert, token, token.getTokenInfo());
                        result.add(ce);
                    }
                    // get the next object
                    tmpObjects = s.findObjects(1);
                }

                // findObjectsFinal ends the find operation so the session, which may be cached,
                // can start another search later. Failures here and in releaseSession are only
                // logged, so one slot's cleanup does not stop the loop over the others.
                try
                {
                    // finish the search operation!
                    s.findObjectsFinal();
                }
                catch (Exception e)
                {
                    log.error("Błąd podczas zamykania sesji", e);
                }
    
                try
                {
                    releaseSession(s);
                }
                catch (Exception e)
                {
                    log.error("Błąd podczas zamykania sesji", e);
                }
                
            }
            log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", result.size());
    
            return result;
        }
    }
    
    public List<CertificateEntry> getCertificatesExt( int slotId) throws TokenException, CertificateException
    {
      if (isSoftokenModule(driverPath))
      {
        return getCertificatesExt2(slotId);
      }

      log.debug("Wyszukiwanie certyfikatów");
      
      synchronized (UniPkcs11.class)
      {
		    ensureInitialized();

            List<CertificateEntry> result = new ArrayList<CertificateEntry>();
    
            // As in getCertificatesExt2(int), slotId indexes the listSlots result. Unlike the
            // all-slots variant, an unrecognized or absent token here is an error and becomes a
            // TokenException carrying the token's text.
            Slot[] slots = listSlots().toArray(new Slot[0]);

			Token token = slots[slotId].getToken();
			if (null == token) throw new TokenException("brak tokenu dla slotu: " + slotId);
           
        Session s = null;
        // otwórz sesję tylko do odczytu
        try
        {			  
            s = getSession(token);
        }
        catch (PKCS11Exception ex)
        {
        	if (ex.getErrorCode() == 0xe1L)
        	{
				log.debug("Nierozpoznany token: {}", token.toString());
            throw new TokenException("Nierozpoznany token: " + token.toString());
        	}
        	else if (ex.getErrorCode() == 0xe0L)
        	{
				log.debug("Nieobecny token: {}", token.toString());
            throw new TokenException("Nieobecny token: " +  token.toString());
        	}
        	else
        	{
				log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
            throw ex;
        	}
        }

        // initiate a search for certificate objects
        X509PublicKeyCertificate tmpCert = new X509PublicKeyCertificate();
        s.findObjectsInit(tmpCert);
        
        // get the next object
        iaik.pkcs.pkcs11.objects.PKCS11Object[] tmpObjects = s.findObjects(1);
        while (tmpObjects.length > 0)
        {
            // iterate through the matching object(s)
            for (int j = 0; j < tmpObjects.length; j++)
            {
                tmpCert = (X509PublicKeyCertificate) tmpObjects[j];
                byte[] tmp = tmpCert.getValue().getByteArrayValue();
                // convert the found ASN.1 encoded certificate to an
                // X509Certificate
                iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(tmp);
                // and store it in the returned list
                
                CertificateEntry ce = new CertificateEntry(cert, token, token.getTokenInfo());
                result.add(ce);
            }
            // get the next object
            tmpObjects = s.findObjects(1);
        }

        try
        {
            // finish the search operation!
            s.findObjectsFinal();
        }
        catch (Exception e)
        {
            log.error("Błąd podczas zamykania sesji", e);
        }

        try
        {
            releaseSession(s);
        }
        catch (Exception e)
        {
            log.error("Błąd podczas zamykania sesji", e);
        }

			log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", result.size());
    
            return result;
        }
    }

    /**
     * Any failure from initialize, IOException or TokenException, is wrapped in a new
     * TokenException with the original as its cause, so callers of this helper deal with one
     * exception type.
     */
    private void ensureInitialized() throws TokenException {
		if (!isInitialized())
		{
		    try
            {
                initialize();
            }
            catch (Exception e)
            {
                log.error("Błąd podczas inicjowania UniPkcs11", e);
                throw new TokenException(e);
            }
		}
	}

	/**
	 * With caching on the session stays open in sessionCache for the next openSession on the same
	 * token; with caching off it is closed here, so the caller must not use it afterwards.
	 */
	private void releaseSession(Session session) throws TokenException {
		if (false == cacheSession)
		{
			session.closeSession();
		}
	}

	/**
	 * Read-only variant of openSession, used by every lookup method that only reads objects.
	 */
	private Session getSession(Token token) throws TokenException {
		return openSession(token, false);
	}
	
	private Session openSession(Token token, boolean writable) throws TokenException 
	{
		Session ses = null;
		
		log.debug("Pobieranie sesji");
		
		// A cached session is returned unless a writable one is requested and the cached one is
		// read-only. In that case a read-write session is opened and cached instead.
		if (cacheSession && sessionCache.containsKey(token)
				&& (!writable || sessionCache.get(token).getSessionInfo().isRwSession()))
		{
			log.debug("Sesja pobrana z cache");
			ses = sessionCache.get(token);
		}
		else
		{
			log.debug("Otwieranie sesji tokenu: {}", token.toString());
			
			// Both calls ask for a serial session; the second argument selects a read-write
			// session. No application object or notify callback is passed to the token.
			if (writable) {
		    	ses = token.openSession(true, true, null, null);
		    } else {
		    	ses = token.openSession(true, false, null, null);
		    }
			
			log.debug("Otwieranie sesji zakończone");
			
			// A newly opened session replaces the map entry for its token, so after a read-write
			// upgrade later read-only requests also get the read-write session.
			if (cacheSession)
			{
				sessionCache.put(token, ses);
			}
		}
		return ses;
	}

	/**
     * Wyszukuje klucz prywatny pasujący do zadanego klucza publicznego (public
     * key).
     * 
     * @param key
     *            instancja klucza publicznego,
     * 
     * @return zwraca znaleziony klucz prywatny (private key) lub null.
     * 
     */
    public PrivateKey getPrivateKey(PublicKey key, char[] pin) throws TokenException, Exception
    {
        if (key == null)
        {
            throw new IllegalArgumentException("publicKey is null");
        }

        synchronized (UniPkcs11.class)
        {
            ensureInitialized();
    
            log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", key.getAlgorithm());
            
            // Slots are tried in listSlots order and the first key found is returned; a slot
            // without a match moves on, and null is returned only after every slot has been
            // searched.
            List<Slot> slots = listSlots();
            for (Slot slot : slots) {
                Token token = null;
                Session s = null;
                try
                {
                    token = slot.getToken();
                    // otwórz sesję tylko do odczytu
                    try
                    {	
                    	s = getSession(token);
                    }
                    catch (PKCS11Exception ex)
                    {
                    	if (ex.getErrorCode() == 0xe1L)
                    	{
							log.debug("Nierozpoznany token: {}", token.toString());
                    		continue;
                    	}
                    	else if (ex.getErrorCode() == 0xe0L)
                    	{
							log.debug("Nieobecny token: {}", token.toString());
                    		continue;
                    	}
                    	else
                    	{
							log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                            throw ex;
                    	}
                    }
                }
                catch (TokenException e)
                {
    			    log.error("", e);
                    throw e;
                }
                    
                // The session is handed to releaseSession in finally, whether a key was found,
                // nothing was found or an error was thrown. The returned key is created through
                // the provider's token manager rather than held by this session object.
                try
                {
					PrivateKey pk = findPrivateKeyByPublicKey(token, s, slot, key, pin);
					if (pk != null)
					{
						return pk;
					}
                }
                catch (TokenException e)
                {
    			    log.error("", e);
                    throw e;
                }
                catch (Exception e)
                {
					log.error("", e);
    				throw e;
                }
                finally
                {
    	            try
    	            {
            		    releaseSession(s);
    	            }
    	            catch (TokenException e)
    	            {
		    			log.error("Błąd podczas zamykania sesji", e);
    	            }
                }
            }
            return null;
        }
    }
    
    public PrivateKey getPrivateKey(PublicKey key, String cardNo, char[] pin) throws Exception 
    {
    	if(StringUtils.isBlank(cardNo))
    	{
    		throw new IllegalArgumentException("card serial number cannot be empty or null");
    	}
    	
        if (key == null)
        {
            throw new IllegalArgumentException("publicKey is null");
        }

        synchronized (UniPkcs11.class)
        {
        	ensureInitialized();
    		
        	log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", key.getAlgorithm());
            
	        List<Slot> slots = listSlots();
	        for (Slot slot : slots)
	        {
	            Token token = null;
	            Session s = null;
		        try
		        {
		                token = slot.getToken();
		                // Slots whose token serial differs from cardNo are skipped before any
		                // session is opened. serialNumbersMatch is stricter than cardNumberEquals:
		                // leading zeros, inner spaces and case all count, so card 0012 does not
		                // match a token serial 12 here.
		                if (false == serialNumbersMatch(cardNo, token.getTokenInfo().getSerialNumber()))
		                {
		                	continue;
		                }
	                    // otwórz sesję tylko do odczytu
	                    try
	                    {	
	                    	s = getSession(token);
	                    }
	                    catch (PKCS11Exception ex)
	                    {
	                    	if (ex.getErrorCode() == 0xe1L)
	                    	{
								log.debug("Nierozpoznany token: {}", token.toString());
	                    		continue;
	                    	}
	                    	else if (ex.getErrorCode() == 0xe0L)
	                    	{
								log.debug("Nieobecny token: {}", token.toString());
	                    		continue;
	                    	}
	                    	else
	                    	{
								log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
	                            throw ex;
	                    	}
	                    }
		        }
		        catch (TokenException e)
                {
			        log.error("", e);
	                throw e;
                }
	                    
                try
                {
	            	PrivateKey pk = findPrivateKeyByPublicKey(token, s, slot, key, pin);
					if (pk != null)
					{
						return pk;
					}
                }
		        catch (TokenException e)
                {
			        log.error("", e);
	                throw e;
                }
                catch (Exception e)
                {
					log.error("", e);
                    throw e;
                }
                finally
                {
    	            try
    	            {
            		    releaseSession(s);
    	            }
    	            catch (TokenException e)
    	            {
		    			log.error("Błąd podczas zamykania sesji", e);
    	            }
                }
	        }

	        return null;
        }
    }

    
    /**
     * cardNo is trimmed to an empty string and the token serial trimmed to null, so a blank token
     * serial becomes null and never matches, not even a blank cardNo. The comparison is exact and
     * case-sensitive.
     */
    private boolean serialNumbersMatch(String cardNo, String tokenSerialNo) throws TokenException
    {
		cardNo = StringUtils.trimToEmpty(cardNo);
		tokenSerialNo = StringUtils.trimToNull(tokenSerialNo);
		
		return cardNo.equals(tokenSerialNo);
    }
    
	/**
	 * Two-stage search in one session. First every public key object on the token is compared by
	 * encoding with the wanted key, and a match's CKA_ID is used to fetch, after login, the
	 * private key with the same ID. If that finds nothing and the checkAllPrivateKeys property is
	 * true, every private key is tested against the public key instead.
	 */
	private PrivateKey findPrivateKeyByPublicKey(Token token, Session s, Slot slot, PublicKey key, char[] pin) throws NoSuchAlgorithmException, TokenException, CertificateException, RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException, IOException, UnrecoverableKeyException, InvalidKeySpecException
	{
    	
		// Tracks whether a find operation is open on the session. PKCS#11 allows one find
		// operation per session at a time, so each new findObjectsInit has to be preceded by
		// findObjectsFinal, and finally uses this flag to close whatever is still open.
		boolean findActive = false;
		// Makes loginToken run at most once per call, even if several public keys match or the
		// second stage runs after the first.
		boolean logged = false;
		try
		{
			IAIKPkcs11 provider = getOrCreateProvider(slot);
			
			// An empty PublicKey template matches every public key object the session can see.
			iaik.pkcs.pkcs11.objects.PublicKey pk = new iaik.pkcs.pkcs11.objects.PublicKey();
			s.findObjectsInit(pk);
			findActive = true;
			
			log.debug("Wyszukiwanie klucza publicznego {} w slocie {}", key.getAlgorithm(), slot.getSlotID());
		    
			while (true)
			{
                // get the next object(s)
                iaik.pkcs.pkcs11.objects.PKCS11Object[] tmpObjects = s.findObjects(1);
                if (tmpObjects.length <= 0)
                {
                    break;
                }
                
                // An object that is not a PublicKey ends the scan instead of being skipped.
                if (! (tmpObjects[0] instanceof iaik.pkcs.pkcs11.objects.PublicKey))
                {
                	break;
                }
    			
        		iaik.pkcs.pkcs11.objects.PublicKey pkcs11PublicKey = (iaik.pkcs.pkcs11.objects.PublicKey) tmpObjects[0];
        		
        		log.debug("Znaleziono klucz publiczny o CKA_ID {}", pkcs11PublicKey.getId());
        		
                
                // porównaj zakodowany klucz z poszukiwanym
                IAIKPKCS11PublicKey pkcs11Key = IAIKPKCS11PublicKey.create(provider.getTokenManager(), pkcs11PublicKey);
                
                // Byte-for-byte comparison of the encoded forms, so the key from the token and the
                // given key must encode in the same format, as both JCA public keys do with X.509
                // SubjectPublicKeyInfo, for a match to be found.
                if (Arrays.equals(pkcs11Key.getEncoded(), key.getEncoded()))
                {
            		log.debug("Klucz publiczny jest taki sam jak poszukiwany klucz");
            		
            		// The public-key search is closed before the private-key search is opened on
            		// the same session.
            		if (findActive)
            		{
            			s.findObjectsFinal();
            			findActive = false;
            		}

            		log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", pkcs11PublicKey.getId());
            		
            		// szukamy klucza prywatnego po tym samym atrybucie CKA_ID
	        		iaik.pkcs.pkcs11.objects.PrivateKey privateKey = new iaik.pkcs.pkcs11.objects.PrivateKey();

	        		// The template's CKA_ID is copied from the matching public key, so only
	        		// private keys with exactly that ID match; a public key with ID 01 02 only
	        		// finds a private key with ID 01 02.
	        		privateKey.getId().setByteArrayValue(pkcs11PublicKey.getId().getByteArrayValue());
	        		
	                if (!logged)
	                {
	                    // Login happens just before the private-key search because private objects
	                    // in PKCS#11 are visible only after the user has logged in.
	                    loginToken(provider, s, pin);
	                    logged = true;
	                }
	                
		        	s.findObjectsInit(privateKey);
	                findActive = true;

	                // wyszukaj klucz prywatny po atrybucie CKA_ID
	        		iaik.pkcs.pkcs11.objects.PKCS11Object[] objects = s.findObjects(1);
	        		
	        		if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey)
	        		{
	        			iaik.pkcs.pkcs11.objects.PrivateKey pkcs11PrivateKey = (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0];
	        			
	        			IAIKPKCS11PrivateKey pkcs11PrivateKeyIncarn = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), pkcs11PrivateKey);
	        			
	        			byte[] ckaId = pkcs11PrivateKeyIncarn.getKeyID();
	        			
	        	        // A shared CKA_ID is not trusted on its own: KeyUtils.isKeyPair must
	        	        // confirm the pair before the key is returned; otherwise the mismatch is
	        	        // logged and scanning goes on.
	        	        if (KeyUtils.isKeyPair(pkcs11PrivateKeyIncarn, key))
	        	        {
	        	        	log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego. CKA_ID = {}", HexUtil.bytesToHex(ckaId));
	        	        	return pkcs11PrivateKeyIncarn;
	        	        }
	        	        else
	        	        {
	        	        	log.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(ckaId));
	        	        }
	        		}
	        		else
	        		{
            			log.warn("Klucz prywatny odpowiadający kluczowi publicznemu o CKA_ID {} nie został odnaleziony", HexUtil.bytesToHex(pkcs11PublicKey.getId().getByteArrayValue()));
	        		}
                }
                else
                {
            		log.debug("Klucz publiczny nie jest taki sam jak poszukiwany klucz");
                }
            }

    		if (findActive)
    		{
    			s.findObjectsFinal();
                findActive = false;
    		}
			
			// checkAllPrivateKeys defaults to false, so by default a private key whose public half
			// is not stored as an object on the token is not found by this method.
			boolean check = BooleanUtils.toBoolean(
					CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.find.checkAllPrivateKeys", "false"));
			
			if (check)
			{
                if (!logged)
                {
                    loginToken(provider, s, pin);
                    logged = true;
                }
                
				// Empty template over all private keys: each is turned into a provider key and
				// tested, and the first one that KeyUtils.isKeyPair accepts is returned.
				iaik.pkcs.pkcs11.objects.PrivateKey pk2 = new iaik.pkcs.pkcs11.objects.PrivateKey();
				s.findObjectsInit(pk2);
                findActive = true;
			    
			    log.debug("Przeszukiwanie wszytkich kluczy prywatnych odpowiadajcych kluczowi publicznemu {} w slocie {}", key.getAlgorithm(), slot.getSlotID());

			    while (true)
			    {
	                // get the next object(s)
	                iaik.pkcs.pkcs11.objects.PKCS11Object[] tmpObjects = s.findObjects(1);
	                if (tmpObjects.length <= 0)
	                {
	                    break;
	                }
	            	
	                if (!(tmpObjects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey))
	                {
	                	break;
	                }
	                
                	iaik.pkcs.pkcs11.objects.PKCS11Object obj = tmpObjects[0];

                	IAIKPKCS11PrivateKey pkcs11PrivateKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) obj);
                	
                	byte[] ckaId = pkcs11PrivateKey.getKeyID();
                	
                	if (KeyUtils.isKeyPair(pkcs11PrivateKey, key))
                	{
                    	log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego. CKA_ID = {}", HexUtil.bytesToHex(ckaId));
                		return pkcs11PrivateKey;
                	}
			    }
			}
			    
			log.debug("Klucz prywatny odpowiadając kluczowi publicznemu {} nie został odnaleziony w slocie {}", key.getAlgorithm(), slot.getSlotID());
		}
		finally
		{
			// Closes any search left open by an early return or an exception. A failure here is
			// only logged, so it does not replace the result or the exception already on its way
			// out.
			if (findActive)
			{
	            // finish the search operation!
				try
				{
    	            s.findObjectsFinal();
				}
			    catch (TokenException e)
				{
					log.error("Błąd podczas wywołania findObjectsFinal()", e);
				}
	            findActive = false;
			}
		}
		return null;
	}

    public PrivateKey getPrivateKey(X509Certificate cert, String slotLabel, char[] pin) throws TokenException, Exception
    {
    
        if (cert == null)
        {
            throw new IllegalArgumentException("cert is null");
        }

        // A null or empty label is rejected, while a label made only of spaces passes this check
        // and then matches no trimmed token label.
        if (slotLabel == null || slotLabel.equals(""))
        {
            throw new IllegalArgumentException("label is null");
        }

        synchronized (UniPkcs11.class)
        {
            ensureInitialized();
    
            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}, oraz slotu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slotLabel);
            
            List<Slot> slots = listSlots();
            // An empty slot list is reported as IllegalArgumentException here, whereas the other
            // private-key lookups simply return null.
            if (CollectionUtils.isEmpty(slots))
            {
                throw new IllegalArgumentException("slot list is empty");
            }
           
            PrivateKey result;
            // iteruj slot-y i znajdz slot o etykiecie slotLabel
            for (int i = 0; i < slots.size(); i++)
            {
                result = null;
                Slot slot = slots.get(i);
                // PKCS#11 token labels are blank-padded, so the label is trimmed before an exact,
                // case-sensitive comparison. The first slot with that label decides the result:
                // its key, or null if no key is found there, without looking at later slots.
                if (slot.getToken().getTokenInfo().getLabel().trim().equals(slotLabel))
                {
                	log.debug("Znaleziono pasujacy slot, Label: {}", slotLabel);

                	result = findPrivateKeyInSlot(slot, cert, pin);
                	return result;
                }
            }
            return null;
            
        }
    }
    
    public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws TokenException, Exception
    {
    	if (cert == null)
    	{
            throw new IllegalArgumentException("cert is null");
    	}
       
        synchronized (UniPkcs11.class)
        {
            ensureInitialized();
        
            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
    		
            List<Slot> slots = listSlots();
            PrivateKey result;
            // Each slot goes through findPrivateKeyInSlot in listSlots order, and the first
            // non-null key is returned.
            for (Slot slot : slots)
            {
            	result = null;
            	
            	result = findPrivateKeyInSlot(slot, cert, pin);
            	if(null != result)
            	{
            		return result;
            	}
            }
            
            return null;
        }
    }
    
	/**
	 * Returns null without an error when the token is unrecognized or absent, so the calling loop
	 * moves on to the next slot; other failures are logged and rethrown.
	 */
	private PrivateKey findPrivateKeyInSlot(Slot slot, X509Certificate cert, char[] pin) throws Exception {
		Token token = null;
		Session s = null;
	    try
	    {
	            token = slot.getToken();
                // otwórz sesję tylko do odczytu
                try
                {	
                	s = getSession(token);
                }
                catch (PKCS11Exception ex)
                {
                	if (ex.getErrorCode() == 0xe1L)
                	{
    					log.debug("Nierozpoznany token: {}", token.toString());
                		return null;
                	}
                	else if (ex.getErrorCode() == 0xe0L)
                	{
    					log.debug("Nieobecny token: {}", token.toString());
                		return null;
                	}
                	else
                	{
    					log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                        throw ex;
                	}
                }
	    }
	    catch (TokenException e)
        {
	        log.error("", e);
            throw e;
        }
                
        try
        {
	        PrivateKey pk = findPrivateKeyForCertificate(token, s, slot, cert, pin);
	        if (pk != null)
	        {
	        	return pk;
	        }
        }
	    catch (TokenException e)
        {
	        log.error("", e);
            throw e;
        }
        catch (Exception e)
        {
			log.error("", e);
            throw e;
        }
        finally
        {
	        try
	        {
        		releaseSession(s);
	        }
	        catch (TokenException e)
	        {
				log.error("Błąd podczas zamykania sesji", e);
	        }
        }
   	    return null;
	}

	/**
	 * Looks up the certificate object by issuer and serial number, fetches the private key sharing
	 * that certificate's CKA_ID and confirms the pair with KeyUtils.isKeyPair. If that yields no
	 * key it falls back to findPrivateKeyByPublicKey with the certificate's public key in the same
	 * session.
	 */
	private PrivateKey findPrivateKeyForCertificate(Token token, Session s, Slot slot, X509Certificate cert, char[] pin) throws NoSuchAlgorithmException, TokenException, CertificateException, RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException, IOException, UnrecoverableKeyException, InvalidKeySpecException
	{
    	
		boolean findActive = false, logged = false;
		try
		{			
			IAIKPkcs11 provider = getOrCreateProvider(slot);
	
			// initiate a search for certificate objects
			X509PublicKeyCertificate tmpCert = new X509PublicKeyCertificate();
			
			Name issuer = null;
		    try
            {
                // The issuer is passed through the IAIK Name class so CKA_ISSUER holds the DER
                // form IAIK produces; a decoding error becomes a TokenException.
                issuer = new Name(cert.getIssuerX500Principal().getEncoded());
            }
            catch (CodingException e)
            {
				log.error("Błąd dekodowania certyfikatu", e);
            
                throw new TokenException(e);
            }
			tmpCert.getIssuer().setByteArrayValue(issuer.getEncoded());
			// BigInteger.toByteArray gives the minimal two's-complement bytes, so serial 128
			// becomes 00 80 and serial 1 becomes 01.
			tmpCert.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());
	
			// dla tego wystawcy wyszukuj bez atrybutu CKA_ISSUER
			if (cert.getIssuerX500Principal().getName().contains("Polska Wytwórnia Papierów Wartościowych S.A."))
				tmpCert.getIssuer().setPresent(false);
			
			// For a certificate whose issuer name contains one fixed organisation string, the
			// CKA_ISSUER attribute was marked absent just above, so the template matches on serial
			// number alone; for all other issuers both issuer and serial must match.
			s.findObjectsInit(tmpCert);
			findActive = true;
			log.debug("Wyszukiwanie certyfikatu {} w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());
	
			// get any certs in this session.
			iaik.pkcs.pkcs11.objects.PKCS11Object[] tmpObjects = s.findObjects(1);
			// Only the first object returned by the search is examined, even if several
			// certificate objects match the template.
			if (tmpObjects.length > 0 && tmpObjects[0] instanceof X509PublicKeyCertificate)
			{
				// check if the issuer and serial match
				
		        X509PublicKeyCertificate x509Cert = (X509PublicKeyCertificate) tmpObjects[0];
		        
		        byte[] tmpBytes = x509Cert.getValue().getByteArrayValue();
		        
		        iaik.x509.X509Certificate clientCert = new iaik.x509.X509Certificate(tmpBytes);

		        // The match is checked again in Java by comparing the RFC 2253 text of both issuer
		        // names and the raw serial bytes, before the certificate's CKA_ID is trusted.
		        String s1 = new Name(clientCert.getIssuerX500Principal().getEncoded()).getRFC2253String();
		        byte[] b1 = clientCert.getSerialNumber().toByteArray();
		        String s2 = new Name(tmpCert.getIssuer().getByteArrayValue()).getRFC2253String();
		        byte[] b2 = tmpCert.getSerialNumber().getByteArrayValue();
		        
		        if (s1.equals(s2) && Arrays.equals(b1, b2))
		        {
		    		if (findActive)
		    		{
		    			s.findObjectsFinal();
		    			findActive = false;
		    		}

		    		log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", x509Cert.getId());
		    		
		    		// szukamy klucza prywatnego po tym samym atrybucie CKA_ID
		    		iaik.pkcs.pkcs11.objects.PrivateKey privateKey = new iaik.pkcs.pkcs11.objects.PrivateKey();
		
		    		privateKey.getId().setByteArrayValue(x509Cert.getId().getByteArrayValue());
		    		
		            if (! logged)
		            {
		                loginToken(provider, s, pin);
		                logged = true;
		            }
		            
		        	s.findObjectsInit(privateKey);
		            findActive = true;
		        	iaik.pkcs.pkcs11.objects.PKCS11Object[] objects = s.findObjects(1);
		            
		        	if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey)
		        	{
		        		iaik.pkcs.pkcs11.objects.PrivateKey pkcs11PrivateKey = (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0];
		        		
		        		IAIKPKCS11PrivateKey pkcs11PrivateKeyIncarn = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), pkcs11PrivateKey);
		        		
		        		byte[] ckaId = pkcs11PrivateKeyIncarn.getKeyID();
		        		
		        		if (KeyUtils.isKeyPair(pkcs11PrivateKeyIncarn, cert.getPublicKey()))
		        		{
		        	    	log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego certyfikatu. CKA_ID = {}", HexUtil.bytesToHex(ckaId));

		        			return pkcs11PrivateKeyIncarn;
		        		}
		        		else
		        	    {
		        			log.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(ckaId));
		        	    }
		        	}
		        	else
		        	{
		        		log.warn("Klucz prywatny odpowiadający certyfikatowi o CKA_ID {} nie został odnaleziony", HexUtil.bytesToHex(x509Cert.getId().getByteArrayValue()));
		        	}
		        }
			}
			else
			{
				log.debug("Certyfikat {} nie został odnaleziony w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());
			}
			
			// Any search still open is closed before the fallback, because
			// findPrivateKeyByPublicKey starts its own search on the same session.
			if (findActive)
			{
		        // finish the search operation!
				s.findObjectsFinal();
				
				findActive = false;
			}
			
			// The fallback gets the same session and PIN; its own logged flag starts false, so
			// loginToken can run a second time within one call.
			PrivateKey pk = findPrivateKeyByPublicKey(token, s, slot, cert.getPublicKey(), pin);
			if (pk != null)
			{
				return pk;
			}
			
		    log.debug("Klucz prywatny odpowiadając certyfikatowi {} nie został odnaleziony w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());
		}
		finally
		{	
			if (findActive)
			{
	            // finish the search operation!
				try
		        {
	            	s.findObjectsFinal();
	        	}
		        catch (TokenException e)
		    	{
		    		log.error("Błąd podczas wywołania findObjectsFinal()", e);
		    	}
		    }
		}
		return null;
	}
    
    /**
     * With the usePinPad property true, its default, and a token that both has a protected
     * authentication path and requires login, the session logs in as user with a null PIN so the
     * PIN is collected by the reader. Otherwise the PIN is given to the provider and the
     * provider's key store is loaded with it, which performs the login through the provider.
     */
    private void loginToken(IAIKPkcs11 provider, Session s, char[] pin) throws NoSuchAlgorithmException, CertificateException, TokenException, IOException
    {
		log.debug("Login to token: {}, slot: {}", s.getToken().getTokenID(), s.getToken().getSlot().getSlotID());
		
    	if(BooleanUtils.toBoolean(
            				CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.usePinPad", "true")) &&
            				s.getToken().getTokenInfo().isProtectedAuthenticationPath() &&
            				s.getToken().getTokenInfo().isLoginRequired())
    	{
    		s.login(true, null);
    	}
    	else
    	{
        	TokenKeyStore ks = provider.getTokenManager().getKeyStore();
            String utf8PassStr = provider.getName();
            
            // jawne zalogowanie z kodem uzytkownika
            provider.setUserPIN(pin);
            ks.load(new ByteArrayInputStream(utf8PassStr.getBytes("UTF-8")), pin);
    	}
    }

	/**
	 * Creates and registers a provider for a slot missing from the map, for example a card
	 * inserted after initialize, and stores it so later calls for that slot reuse it.
	 */
	private IAIKPkcs11 getOrCreateProvider(Slot slot) {
		IAIKPkcs11 provider = providersBySlot.get(slot);
        if (provider == null) {
        	provider = createProvider(slot);
        	providersBySlot.put(slot, provider);
        }
		return provider;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller affect later lookups and
	 * removeProviders.
	 */
	public Map<Slot, IAIKPkcs11> getPkcs11Providers() {
		return providersBySlot;
	}

    public static void printListOfProviders()
    {
        System.out.println("----------------------------------------------------");     
      
        // Prints every installed JCA provider in preference order, index 0 being the most
        // preferred, which shows where createProvider placed this module's providers.
        Provider[] list = Security.getProviders();
        for(int i = 0; i < list.length; i++)
        {
          System.out.println("Provider #" + i + " -> " + list[i].getInfo());
        }
        
        System.out.println("----------------------------------------------------");     
    }
    
	public boolean isCacheSession() {
		return cacheSession;
	}

	public void setCacheSession(boolean cacheSession) {
		this.cacheSession = cacheSession;
	}

    /**
     * Returns the clock of the first token that reports one, or null when no token does; tokens
     * without a clock are logged and passed over.
     */
    public Date getTime() throws TokenException
    {
		List<Slot> slots = listSlots();
		Iterator<Slot> it = slots.iterator();
		
		Slot slot = null;
		
		while (it.hasNext())
		{
			slot = it.next();
			if (slot == null) continue;
			
			Token token = slot.getToken();
			
			if (token == null) continue;
			
			if (token.getTokenInfo().isClockOnToken())
			{
				return token.getTokenInfo().getTime();
			}
			else
			{
				log.info("Brak zegara na urządzeniu PKCS#11");
			}
		}

		return null;
    }
    
    public List<iaik.pkcs.pkcs11.objects.PKCS11Object> getPkcs11Objects() throws TokenException, IOException
    {

    	List<iaik.pkcs.pkcs11.objects.PKCS11Object> result = new ArrayList<iaik.pkcs.pkcs11.objects.PKCS11Object>();
    	
    	// Concatenates the objects of every token in slot order; an unrecognized or absent token
    	// adds nothing and does not stop the loop.
    	synchronized (UniPkcs11.class)
    	{
    		
    	    ensureInitialized();
    		
    	    List<Slot> slots = listSlots();
    	    for (Slot slot : slots) {
    	    	
    	    	List<iaik.pkcs.pkcs11.objects.PKCS11Object> objs = getPkcs11Objects(slot.getToken());
    	    	result.addAll(objs);
    	    }
    	}
    	return result;
    }
    
    public List<PublicKey> getPublicKeys(String cardNo) throws TokenException, UniPkcs11Exception, IOException
    {
    	log.debug("Pobieranie listy kluczy publicznych z karty: {}", cardNo);
    	
        ensureInitialized();

    	Slot[] slots = listSlots().toArray(new Slot[0]);
    	List<PublicKey> result = new ArrayList<PublicKey>();
    	boolean found = false;
    	
        for (int i = 0; i < slots.length; ++i)
        {
        	Slot slot = slots[i];
        	Token token = slot.getToken();
            if (token != null)
            {
                TokenInfo tokenInfo = null;
                try
                {
                	tokenInfo = token.getTokenInfo();
                }
                catch (PKCS11Exception e)
                {
                	if (e.getErrorCode() == 0xe1L)
                	{
    					log.debug("Nierozpoznany token: {}", token.toString());
                		continue;
                	}
                	else if (e.getErrorCode() == 0xe0L)
                	{
    					log.debug("Nieobecny token: {}", token.toString());
                		continue;
                	}
                	else
                	{
    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                		throw e;
                	}
                }
                
                // cardNumberEquals ignores spaces, leading zeros and case, so card 00A1 matches a
                // token serial a1. A blank cardNo or token serial makes it throw
                // IllegalArgumentException.
                if(tokenInfo != null)
                {
                	// porównuj ignorując wiodące zera uzyskanego numeru
                	if (!cardNumberEquals(cardNo, tokenInfo.getSerialNumber()))
                	{
                		continue;
                	}
                	
                	found = true;
                	
                	// Created on demand if this slot has no provider yet.
                	TokenManager tm = getOrCreateProvider(slot).getTokenManager();
                	// All objects of the token are read and only public key objects are kept; each
                	// becomes a JCA PublicKey created through this slot's token manager.
                	List<iaik.pkcs.pkcs11.objects.PKCS11Object> objs = getPkcs11Objects(token);
                	for(iaik.pkcs.pkcs11.objects.PKCS11Object obj : objs)
                	{
                		if(obj instanceof iaik.pkcs.pkcs11.objects.PublicKey)
                		{
                			IAIKPKCS11PublicKey pubKey = IAIKPKCS11PublicKey.create(tm, (iaik.pkcs.pkcs11.objects.PublicKey)obj);
                			result.add(pubKey);
                		}
                	}
                }
            }
        }
        
        // found is set by the first matching card, so a matching card holding no public keys
        // yields an empty list rather than an error.
        if(!found)
		{
			log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardNo);
			
			throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
		}
        
        return result;
    }
    
    public List<iaik.pkcs.pkcs11.objects.PKCS11Object> getPkcs11Objects(Token token) throws TokenException, IOException
    {

    	List<iaik.pkcs.pkcs11.objects.PKCS11Object> result = new ArrayList<iaik.pkcs.pkcs11.objects.PKCS11Object>();
    	
    	// Takes the class lock, which Java monitors allow to be taken again by the same thread, so
    	// calls from methods already holding it go ahead without blocking.
    	synchronized (UniPkcs11.class)
    	{
    		
    	    ensureInitialized();
    	    
    	    Session s = null;
            // otwórz sesję tylko do odczytu
            try
            {	
            	s = getSession(token);
            }
            catch (PKCS11Exception ex)
            {
            	if (ex.getErrorCode() == 0xe1L)
            	{
					log.debug("Nierozpoznany token: {}", token.toString());
            		return Collections.emptyList();
            	}
            	else if (ex.getErrorCode() == 0xe0L)
            	{
					log.debug("Nieobecny token: {}", token.toString());
            		return Collections.emptyList();
            	}
            	else
            	{
					log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                    throw ex;
            	}
            }
            catch (TokenException e)
            {
            	log.error("", e);
            	throw e;
            }
            
    	    try
    	    {
    	    	// A null template starts a search over every object the session can see; private
    	    	// objects are included only when the user is logged in.
    	    	s.findObjectsInit(null);
    	    	
        		// Handles are fetched one at a time through the low-level C_FindObjects instead of
        		// Session.findObjects, so an object that cannot be turned into an IAIK object is
        		// skipped with a warning instead of ending the listing.
        		long[] handles = s.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(s.getSessionHandle(), 1);
        		
        		while (handles.length > 0)
        		{
            		try
            		{
            			iaik.pkcs.pkcs11.objects.PKCS11Object obj = iaik.pkcs.pkcs11.objects.PKCS11Object.getInstance(s, handles[0]);
            			
            			result.add(obj);
            		}
            		catch(Exception e)
            		{
            			// nie udalo się odczytać obiektu - pomijamy
            			log.warn("Błąd podczas odczytu obiektu. Obiekt zostanie pominięty", e);
            		}
            		
            		handles = s.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(s.getSessionHandle(), 1);
        		}
    	    }
    	    catch(TokenException e)
    	    {
            	log.error("", e);
    	    	throw e;
            }
    		catch(Exception e)
    		{
            	log.error("", e);
    			// Exceptions other than TokenException are rethrown as IOException carrying only
    			// the message text; the full stack trace is logged just before.
    			throw new IOException(e.getMessage());
    		}
    	    finally
    	    {
    	    	// The search is closed and the session released even after an error, each step
    	    	// catching its own failure so the second still runs.
    	    	try
    	        {
    	    		if(s != null) s.findObjectsFinal();
    	        }
    	        catch (TokenException e)
    	        {
    				log.error("Błąd podczas zamykania sesji", e);
    	        }

    	        try
    	        {
                	if(s != null) releaseSession(s);
    	        }
    	        catch (TokenException e)
    	        {
    				log.error("Błąd podczas zamykania sesji", e);
    	        }
    	    }
    	}
    	return result;
    }
    
    public int destroyCorruptedObjects(char[] pin) throws TokenException, IOException
    {
    	int result = 0;
    	
    	synchronized (UniPkcs11.class)
    	{
    		
    	    ensureInitialized();
    	
    		List<Slot> slots = listSlots();
    	    // Adds up the number of destroyed objects over all tokens in slot order; with no slots
    	    // the result is 0.
    	    for (Slot slot : slots) {
    	    	result += destroyCorruptedObjects(slot.getToken(), pin);
    	    }
    	}
    	return result;
    }
    
    public int destroyCorruptedObjects(Token token, char[] pin) throws TokenException, IOException
    {
    	int count = 0;
    	
    	synchronized (UniPkcs11.class)
    	{
    		
    	    ensureInitialized();
    	
    	    Session s = null;
            // otwórz sesję w trybie RW
            try
            {	
            	// A read-write session is needed because objects may be destroyed below.
            	s = openSession(token, true);
            }
            catch (PKCS11Exception ex)
            {
            	if (ex.getErrorCode() == 0xe1L)
            	{
					log.debug("Nierozpoznany token: {}", token.toString());
            		return 0;
            	}
            	else if (ex.getErrorCode() == 0xe0L)
            	{
					log.debug("Nieobecny token: {}", token.toString());
            		return 0;
            	}
            	else
            	{
					log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                    throw ex;
            	}
            }
            catch (TokenException e)
            {
            	log.error("", e);
            	throw e;
            }
            
            try
            {
        		IAIKPkcs11 p = getOrCreateProvider(token.getSlot());
        		// Logs in through the provider's token manager. CKR_USER_ALREADY_LOGGED_IN is
        		// accepted, since in PKCS#11 the login state is shared by all sessions of an
        		// application on a token.
        		p.getTokenManager().loginUser(s, pin);
            }
            catch (PKCS11Exception ex)
            {
            	if (ex.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
            	{
            		// użytkownik jest już zalogowany
            	}
            	else
            	{
                    throw ex;
            	}
            }
            
    	    try
    	    {
    	    	s.findObjectsInit(null);
    	    	
        		long[] handles = s.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(s.getSessionHandle(), 1);
        		
        		while (handles.length > 0)
        		{
            		try
            		{
            			// Reading the object serves only as a probe and the built object is
            			// discarded; an object that reads without error is left untouched.
            			iaik.pkcs.pkcs11.objects.PKCS11Object obj = iaik.pkcs.pkcs11.objects.PKCS11Object.getInstance(s, handles[0]);
            		}
            		catch (PKCS11Exception ex)
            		{
            			// nie udalo się odczytać obiektu
            			log.warn("Błąd podczas odczytu obiektu", ex);
            			
            			// Only error code 6 can lead to deletion, and only when the low 16 bits of
            			// the session's device error are below 0x9000. For example device error
            			// 0x1234 gives 0x1234 and the object is destroyed, while 0x00019000 masks
            			// to 0x9000 and keeps it. Any other error code aborts the scan.
            			if (ex.getErrorCode() == 6L)
            			{
            				// może być uszkodzony obiekt
            				long errno = s.getSessionInfo().getDeviceError();
            				if ((errno & 0x0000ffffL) < 0x00009000L)
            				{
    	            			log.warn("Obiekt jest uszkodzony i zostanie usunięty");
            					s.getToken().getSlot().getModule().getPKCS11Module()
            							.C_DestroyObject(s.getSessionHandle(), handles[0]);
            					count++;
            				}
            			}
            			else
            			{
                            throw ex;
            			}
            		}
            		
            		// The next handle is fetched after a deletion as well, continuing the same
            		// find operation.
            		handles = s.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(s.getSessionHandle(), 1);
        		}
    	    }
    	    catch(TokenException e)
    	    {
            	log.error("", e);
    	    	throw e;
            }
    		catch(Exception e)
    		{
            	log.error("", e);
    			throw new IOException(e.getMessage());
    		}
    	    finally
    	    {
    	    	try
    	        {
    	    		if(s != null) s.findObjectsFinal();
    	        }
    	        catch (TokenException e)
    	        {
    				log.error("Błąd podczas zamykania sesji", e);
    	        }

    	        try
    	        {
                	if(s != null) releaseSession(s);
    	        }
    	        catch (TokenException e)
    	        {
    				log.error("Błąd podczas zamykania sesji", e);
    	        }
    	    }
    	}
    	return count;
    }
    
    public List<TokenInfo> getTokenInfoList() throws TokenException, UniPkcs11Exception
    {

		// ---------------------------------------------------------------------  
		// Inicjalizacja sterownika karty
    	
		if (!isInitialized())
		{
		    // Only an IOException from initialize becomes a UniPkcs11Exception; a TokenException
		    // passes through unchanged.
		    try
		    {
		    	initialize();
		    }
		    catch (IOException e)
		    {
				log.error("Błąd podczas inicjowania modułu PKCS#11", e);
		        throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
		    }
			
		}

        List<TokenInfo> result = new ArrayList<TokenInfo>();
        TokenInfo tokenInfo = null;

        // ---------------------------------------------------------------------
        // Pobieranie informacji o tokenach
        Slot[] slots = listSlots().toArray(new Slot[0]);
        // An empty slot list is reported as a TokenException with the bundle's text for the
        // no-cards key.
        if (slots.length == 0)
        {
            throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
        }

        for (int i = 0; i < slots.length; ++i)
        {

          Slot slot = slots[i];

          Token token;
          try
          {
              token = slot.getToken();
              try
              {
            	  // Unrecognized or absent tokens are logged and left out, so the list can be
            	  // shorter than the slot count.
            	  tokenInfo = token.getTokenInfo();
	              result.add(tokenInfo);
              }
              catch (PKCS11Exception e)
              {
              	if (e.getErrorCode() == 0xe1L)
              	{
  					log.debug("Nierozpoznany token w slocie {}", token.toString());
              	}
              	else if (e.getErrorCode() == 0xe0L)
              	{
  					log.debug("Nieobecny token: {}", token.toString());
              	}
              	else
              	{
  					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                      throw e;
              	}
              }
          }
          catch (TokenException e)
          {
  	        log.error("", e);
              throw e;
          }
        }
        
        return result;
    }
    
    public List<Token> getTokens() throws TokenException, UniPkcs11Exception
    {

        List<Token> result = new ArrayList<Token>();
        Token token = null;

    	ensureInitialized();
    	
        Slot[] slots = listSlots().toArray(new Slot[0]);
        if (slots.length == 0)
        {
            throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
        }

        // Tokens are returned without reading their info, so an unrecognized token is included as
        // it is.
        for (int i = 0; i < slots.length; ++i)
        {
        	token = slots[i].getToken();
        	result.add(token);
        }
        
        return result;
    }

	public Token getToken(String cardNo) throws PKCS11Exception,
			TokenException, UniPkcs11Exception {

		if (StringUtils.isBlank(cardNo)) {
			throw new IllegalArgumentException("cardSerialNumber is empty");
		}

		ensureInitialized();

		Slot[] slots = listSlots().toArray(new Slot[0]);
		if (slots.length == 0)
			throw new TokenException(
					messages.getString("Nie wykryto żadnych kart"));

		// Returns the first token whose serial matches cardNo under the cardNumberEquals rules; no
		// match ends in a UniPkcs11Exception rather than null.
		for (int i = 0; i < slots.length; ++i) {
			Slot slot = slots[i];

			try {
				Token token = slot.getToken();
				try {
					TokenInfo tokenInfo = token.getTokenInfo();
					if (!cardNumberEquals(cardNo, tokenInfo.getSerialNumber())) {
						continue;
					}
					return token;
				} catch (PKCS11Exception e) {
					if (e.getErrorCode() == 0xe1L) {
						log.debug("Nierozpoznany token w slocie {}",
								token.toString());
						continue;
					} else if (e.getErrorCode() == 0xe0L) {
						log.debug("Nieobecny token: {}", token.toString());
						continue;
					} else {
						log.error(
								"Błąd podczas pobierania informacji o tokenie. Token: {}",
								token.toString(), e);
						throw e;
					}
				}
			} catch (TokenException e) {
				log.error("", e);
				throw e;
			}
		}
		log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardNo);

		throw new UniPkcs11Exception(
				PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
	}
    
    /**
     * Sprawdza, czy kod PIN karty o podanym numerze seryjnym
     * <code>cardSerialNumber</code> jest zainicjalizowany (nie jest zablokowany).
     * 
     * @return PIN na karcie został zainicjalizowany, czy nie.
     * 
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public boolean isPinInitialized(String cardSerialNumber) throws TokenException, UniPkcs11Exception
    {
        // ---------------------------------------------------------------------  
        // Inicjalizacja sterownika karty
		if (!isInitialized())
		{
		    try
		    {
                initialize();
            }
            catch (IOException e)
            {
				log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

      
        // --------------------------------------------------------------------- 
        // Wyszukiwanie karty
        Slot[] slots = listSlots().toArray(new Slot[0]);
        if (slots.length == 0)
		{
			throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
        }
        
        for (int i = 0; i < slots.length; ++i)
        {

          Slot slot = slots[i];

          Token token = slot.getToken();
          TokenInfo tokenInfo = null;
          try
          {
          	tokenInfo = token.getTokenInfo();
          }
          catch (PKCS11Exception e)
          {
          	if (e.getErrorCode() == 0xe1L)
          	{
					log.debug("Nierozpoznany token: {}", token.toString());
          		continue;
          	}
          	else if (e.getErrorCode() == 0xe0L)
          	{
					log.debug("Nieobecny token: {}", token.toString());
          		continue;
          	}
          	else
          	{
					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                  throw e;
          	}
          }
          
          if (tokenInfo == null) continue;
            
          // A token whose serial is blank makes cardNumberEquals throw IllegalArgumentException,
          // which ends the whole search.
          String serial = tokenInfo.getSerialNumber().trim();
          if (!cardNumberEquals(serial, cardSerialNumber))
          {
            log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {},  Znaleziona: {}",cardSerialNumber, serial);
            continue;
          }
          else
          {
	        // The answer is the negation of the user-PIN-locked flag, so a locked user PIN is
	        // reported as not initialized.
	        return !tokenInfo.isUserPinLocked();
          }
          
        }

       
       
		// --------------------------------------------------------------------- 
		// nie wykryto karty o numerze cardSerialNumber
		log.error("Karta o podanym numerze seryjnym nie została odnaleziona");
		
		throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
   }
    
    /**
     * Ustala nowy kod PIN dla wybranej karty.
     * 
     * @param pin
     *            kod, którym następuje logowanie (PUK)
     * @param newPin
     *            PIN ktory ma zostac ustawiony
     * @param cardSerialNumber
     *            numer seryjny karty
     * @throws TokenException 
     * @throws UniPkcs11Exception
     */
    public void initPin(char[] pin, char[] newPin, String cardSerialNumber) throws TokenException, UniPkcs11Exception
    {
        initPin(pin, newPin, cardSerialNumber, false);
    }
    
    /**
     * Ustala nowy kod PIN dla wybranej karty.
     * 
     * @param pin
     *            kod, którym następuje logowanie (PUK)
     * @param newPin
     *            PIN ktory ma zostac ustawiony
     * @param cardSerialNumber
     *            numer seryjny karty
     * @param force
     *            flaga zmiany kodu bez względu na jego stan, domylnie false
     * @throws TokenException 
     * @throws UniPkcs11Exception
     */
    public void initPin(char[] pin, char[] newPin, String cardSerialNumber, boolean force) throws TokenException, UniPkcs11Exception
    {
        log.info("Ustalanie nowego kodu PIN");
        // A null serial number throws NullPointerException here, before any token is accessed.
        cardSerialNumber = cardSerialNumber.trim();
        
		synchronized (UniPkcs11.class)
		{
            if (!isInitialized())
    		{
    		    try
    		    {
    				initialize();
                }
                catch (IOException e)
                {
    				log.error("Błąd podczas inicjowania modułu PKCS#11", e);
    	            throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
    	        }
    			
    		}
    
            // ---------------------------------------------------------------------
            // Otwieranie sesji
            Slot[] slots = listSlots().toArray(new Slot[0]);
            if (slots.length == 0)
            {
                throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
            }

		    boolean found = false;
		    
            for (int i = 0; i < slots.length; ++i)
            {

                Token token = slots[i].getToken();
                Session s = null;
                TokenInfo tokenInfo = null;
                try 
                {
                	tokenInfo = token.getTokenInfo();
                }
                catch (PKCS11Exception e)
                {
                	if (e.getErrorCode() == 0xe1L)
                	{
    					log.debug("Nierozpoznany token: {}", token.toString());
                		continue;
                	}
                	else if (e.getErrorCode() == 0xe0L)
                	{
    					log.debug("Nieobecny token: {}", token.toString());
                		continue;
                	}
                	else
                	{
    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                	}
                }
                
                if (tokenInfo != null)
                {
                    String serial = tokenInfo.getSerialNumber().trim();
                    if (!cardNumberEquals(serial, cardSerialNumber))
                    {
                    	log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                        continue;
                    }

			        found = true;

			        // Without force, a card whose user PIN is not locked is refused, so the PUK
			        // route is only taken for a blocked PIN unless force is true.
			        if(!force && !tokenInfo.isUserPinLocked())
		    		{
		    			log.error("Kod PIN jest już zainicjowany");
		    			throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_PIN_ALREADY_INITIALIZED);
		    		}
		    		
                    try
                    {
                        
                    	// A read-write session is opened directly on the token instead of through
                    	// openSession, so it is neither taken from nor stored in sessionCache.
                    	s = token.openSession(true, true, null, null);
        
                        try
                        {
                        	// Logs in as security officer, the false argument, using the PUK;
                        	// 0xa0, CKR_PIN_INCORRECT in PKCS#11, gets its own message key.
                        	s.login(false, pin);
                        }
                        catch (PKCS11Exception e)
                        {
						log.error("", e);

						if (e.getErrorCode() == 0xa0L)
						{
							throw new TokenException(messages.getString("ckrPukIncorrect"), e);
                        }
                        else
                        {
							throw new TokenException(messages.getString("Błąd logowania do karty"), e);
                        }
                        }
                        
                        try
                        {
                        	// Pkcs11Utils.initPIN receives the driver path besides the session.
                        	// 0xa1, CKR_PIN_INVALID, means the token refused the new PIN, and the
                        	// message names it as PIN.
                        	Pkcs11Utils.initPIN(driverPath, s, newPin);
                        }
                        catch (PKCS11Exception e)
                        {
							log.error("", e);

							if (e.getErrorCode() == 0xa1L)
							{
								throw new TokenException(MessageFormat.format(messages.getString("ckrPinPukInvalid"), codeName(true)), e);
                            }
                            else
                            {
								throw new TokenException(MessageFormat.format(messages.getString("Błąd podczas nadawania nowego kodu {0}"), codeName(true)), e);
                            }
                        }
                    }
                    finally
                    {
                        // Logout and release each catch their own failure, so both are attempted
                        // and neither replaces an exception thrown by the body.
                        if (s != null)
                        {
			        		try
			        		{
                            	s.logout();
          			        }
			        		catch(TokenException tex)
			        		{
                            	log.debug("Nie udało się wylogować", tex);
			        		}
                            try
                            {
                            	releaseSession(s);
                            }
                            catch (TokenException ignore)
                            {
                            	log.debug("Nie udało się zamknąć sesji", ignore);
                            }
                        }
                    }    
                }
            }
            
            // The loop does not stop at the first match, so every slot whose token matches the
            // serial gets the new PIN.
            if (!found)
    		{
    			log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
    			
    			throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
    		}
		}
		
		log.info("Ustalanie kodu PIN zakończone");
	}
		
	public void addCertificateToKey(X509Certificate cert, char[] pin, String cardSerialNumber) throws TokenException, UniPkcs11Exception
    {
		log.info("Wgrywanie na kartę certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		
		synchronized (UniPkcs11.class) {
			
			if (!isInitialized())
	        {
	            try
	            {
	            	initialize();
	            }
	            catch (IOException e)
	            {
					log.error("Błąd podczas inicjowania modułu PKCS#11", e);
	                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
	            }
	        }
			
			Slot[] slots = listSlots().toArray(new Slot[0]);
	        if (slots.length == 0)
	        {
	            throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
	        }

			boolean found = false;
			
	        for (int i = 0; i < slots.length; ++i)
	        {
				Slot slot = slots[i];
				TokenKeyStore tks = null;
				
				try
				{
					Token token  = slot.getToken();
	                
	                TokenInfo tokenInfo = null;
	                try
	                {
	                	tokenInfo = token.getTokenInfo();
	                }
	                catch (PKCS11Exception e)
	                {
	                	if (e.getErrorCode() == 0xe1L)
	                	{
	    					log.debug("Nierozpoznany token: {}", token.toString());
	                		continue;
	                	}
	                	else if (e.getErrorCode() == 0xe0L)
	                	{
	    					log.debug("Nieobecny token: {}", token.toString());
	                		continue;
	                	}
	                	else
	                	{
	    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
	                        throw e;
	                	}
	                }
	                
	                if (tokenInfo == null) continue;
	                  
	                String serial = tokenInfo.getSerialNumber().trim();
	                // cardNumberEquals is used, so spaces, leading zeros and case in either serial
	                // do not matter.
	                if (!cardNumberEquals(serial, cardSerialNumber))
	                {
	                	log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
	                	continue;
	                }
					
	                found = true;
	                
					// Created on demand if this slot has no provider yet.
					IAIKPkcs11 provider = getOrCreateProvider(slot);
	
					// Work goes through the provider's JCA key store: loading it with the PIN logs
					// in, duplicates of the certificate are removed, the private key matching the
					// certificate is found by alias and that entry is written again with the new
					// certificate as its chain.
					tks = provider.getTokenManager().getKeyStore();
					
					String utf8PassStr = provider.getName();
					
					log.info("Wczytywanie magazynu kluczy");
					
					ByteArrayInputStream stream;
					try
					{
						// UTF-8 is a charset every Java platform must support, so the
						// RuntimeException branch only exists to satisfy the checked exception.
						stream = new ByteArrayInputStream(utf8PassStr.getBytes("UTF-8"));
					}
					catch (UnsupportedEncodingException uee)
					{
						throw new RuntimeException(uee);
					}
					
	                try
	                {
						tks.load(stream, pin);
					}
	                catch (Exception uee)
					{
						log.error("", uee);
		    			throw new TokenException(messages.getString("Błąd podczas odczytu karty"), uee);
					}
		    			
					log.info("Usuwanie duplikatów wgrywanego certyfikatu");
		    		
					try
		        	{
		        		// Byte-identical copies of the certificate are destroyed before the entry
		        		// is written, so the token ends up without older duplicates of it.
		        		removeCertificateDuplicates(token, pin, cert);
		        	}
		        	catch(TokenException e)
		        	{
						log.error("", e);
		        		throw new TokenException(messages.getString("Błąd podczas usuwania duplikatów certyfikatu"), e);
		        	}
					
					log.info("Wyszukiwanie klucza prywatnego");
					
					PrivateKeyAndAlias pk = null;
					try
					{
						// findKeyAndAlias throws when the key store holds no key entries at all
						// and returns null when keys exist but none matches; both cases become
						// TokenExceptions here.
						pk = findKeyAndAlias(tks, cert);
					}
					catch(Exception e)
					{
						log.error("", e);
						throw new TokenException(String.format("%s %s", messages.getString("Błąd podczas wyszukiwania klucza prywatnego."), e.getMessage()), e);
					}

					if (pk == null)
					{
						throw new TokenException(messages.getString("Nie znaleziono klucza prywatnego odpowiadającego certyfikatowi wgrywanemu na kartę."));
					}

					log.info("Zapis certyfikatu na kartę");
					
					try
					{
						// setKeyEntry with a null password stores the one-element certificate
						// chain under the alias of the private key that was found.
						tks.setKeyEntry(pk.getAlias(), pk.getPrivateKey(), null, new X509Certificate[]{cert});
					} 			
					catch (KeyStoreException kse)
					{
						log.error("", kse);
						throw new TokenException(messages.getString("Błąd podczas wgrywania certyfikatu na kartę"), kse);
	    			}
				}
				finally
				{
					// This cleanup runs for every matching slot, but only once the key store was
					// obtained.
					if (tks != null)
	                {
						try
						{
		                    tks.logout();
						}
	                    catch (Exception e)
	                    {
							log.warn("Błąd podczas wylogowywania", e);
	                    }
	                    try
	                    {
		                    // Closes every session on the token, including any session in
		                    // sessionCache for it. That cached entry is dropped as well.
		                    tks.getTokenManager().getToken().closeAllSessions();
		                    sessionCache.remove(slot.getToken());
	                    }
	                    catch (Exception e)
	                    {
							log.warn("Błąd podczas wylogowywania", e);
	                    }
	                }
				}
				
	        }
			
	        if (!found)
	        {
				log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
				
				throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
	        }
		}
		
		log.info("Wgrywanie certyfikatu zakończone");
    }
	
    protected void removeCertificateDuplicates(Token token, char[] pin, X509Certificate cert) throws TokenException
    {
		log.debug("Usuwanie z karty duplikatów certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
    	
        Session s = null;
    	try
        {
			// otwórz sesję w trybie RW
    		try
            {
            	// The read-write session comes from openSession, so with caching on it may be
            	// taken from and stay in sessionCache.
            	s = openSession(token, true);
            }
            catch (PKCS11Exception ex)
            {
            	if (ex.getErrorCode() == 0xe1L)
            	{
					log.debug("Nierozpoznany token: {}", token.toString());
					return;
            	}
            	else if (ex.getErrorCode() == 0xe0L)
            	{
					log.debug("Nieobecny token: {}", token.toString());
					return;
            	}
            	else
            	{
					log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
                    throw ex;
            	}
            }
            
			List<X509PublicKeyCertificate> duplicateList = new ArrayList<X509PublicKeyCertificate>();

			byte[] byteArray;
	        try
	        {
	            // The certificate's full DER encoding is the comparison key: only certificate
	            // objects with byte-identical values count as duplicates.
	            byteArray = cert.getEncoded();
	        }
	        catch (CertificateEncodingException e)
	        {
	            throw new TokenException(e);
	        }

			X509PublicKeyCertificate tmpCert;

			// Matches are collected during the scan and destroyed only after the search has
			// returned its last object.
			s.findObjectsInit(null);
	    	
			iaik.pkcs.pkcs11.objects.PKCS11Object[] objs = s.findObjects(1);
    		
    		while (objs.length > 0)
    		{
       			iaik.pkcs.pkcs11.objects.PKCS11Object obj = objs[0];

       			if (obj instanceof X509PublicKeyCertificate)
       			{
       				X509PublicKeyCertificate x509Cert = (X509PublicKeyCertificate)obj;
       				if (Arrays.equals(byteArray, x509Cert.getValue().getByteArrayValue()))
       				{
       					duplicateList.add(x509Cert);
       				}
       			}
       				
       			objs = s.findObjects(1);	
    		}
        	
			log.debug("Znaleziono {} duplikatów certyfikatu", duplicateList.size());
			
			Iterator<X509PublicKeyCertificate> it = duplicateList.iterator();
			while (it.hasNext())
			{
		        tmpCert = it.next();
				s.destroyObject(tmpCert);
			}
			
			log.debug("Wszystkie duplikaty zostały pomyślnie usunięte");
        }
        finally
        {
            try
            {
            	if (s != null)
            	{
            		s.findObjectsFinal();
            	}
            }
            catch (TokenException e)
            {
				log.error("Błąd podczas zamykania sesji wyszukiwania", e);
            }
        }
    }
	
    /**
     * 
     * @param cardSerialNumber
     * @param pin
     * @param keyPin kod przekazywany przy generowaniu kluczy; gdy null, generowany jest losowo
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public void generateKeyPairOnCard(String cardSerialNumber, char[] pin, char[] keyPin) throws TokenException, UniPkcs11Exception
    {
    	// Delegates with a fixed 2048-bit size and discards the generated pair.
    	generateRSAKeyPair(cardSerialNumber, pin, keyPin, 2048);
    }
    
    /**
     * @param cardSerialNumber
     * @param pin
     * @param keyPin
     * @return zwraca parę kluczy RSA o długości 2048 
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] keyPin) throws TokenException, UniPkcs11Exception
    {
    	return generateRSAKeyPair(cardSerialNumber, pin, keyPin, 2048);
    }
    
    /**
     * @param cardSerialNumber
     * @param pin
     * @param keyPin
     * @param keySize długość klucza
     * @return zwraca parę kluczy RSA o podanej długości
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] keyPin, int keySize) throws TokenException, UniPkcs11Exception
    {
		log.info("Generacja pary kluczy na karcie");
		
    	if(StringUtils.isBlank(cardSerialNumber))
    	{
    		throw new IllegalArgumentException("cardSerialNumber is empty");
    	}

    	if(keySize <= 0)
    	{
    		throw new IllegalArgumentException("keySize must be grater than zero");
    	}
    	
    	// A missing keyPin is replaced by a random UUID string of 36 characters, which is passed
    	// to key generation and not returned to the caller.
    	if (null == keyPin) {
    		keyPin = UUID.randomUUID().toString().toCharArray();
    	}
    	
        KeyPair kp = null;

        synchronized (UniPkcs11.class)
        {

          if (!isInitialized())
          {
              try
              {
                initialize();
              }
              catch (IOException e)
              {
                log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
              }
          }
          
          Slot[] slots = listSlots().toArray(new Slot[0]);

          if (slots.length == 0)
          {
              throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
          }

          boolean found = false;
          
          for (int i = 0; i < slots.length; ++i)
          {
                Slot slot = slots[i];
                
                Session s = null;
                try
                {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo = null;
                    try
                    {
                    	tokenInfo = token.getTokenInfo();
                    }
                    catch (PKCS11Exception e)
                    {
                    	if (e.getErrorCode() == 0xe1L)
                    	{
        					log.debug("Nierozpoznany token: {}", token.toString());
                    		continue;
                    	}
                    	else if (e.getErrorCode() == 0xe0L)
                    	{
        					log.debug("Nieobecny token: {}", token.toString());
                    		continue;
                    	}
                    	else
                    	{
        					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                    	}
                    }
                    
                    if (tokenInfo != null)
                    {
                        String serial = tokenInfo.getSerialNumber().trim();
                        if (!cardNumberEquals(serial, cardSerialNumber))
                        {
                  		  log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
                          continue;
                        }
    
                        found = true;
          
                        // otwórz sesję RW; wymagane do zapisu na karcie
                      
                        try
                        {	
	                    	// A read-write session is needed to create key objects.
	                    	s = openSession(token, true);
	                    }
	                    catch (PKCS11Exception ex)
	                    {
	                    	if (ex.getErrorCode() == 0xe1L)
	                    	{
	        					log.debug("Nierozpoznany token: {}", token.toString());
	                    		continue;
	                    	}
	                    	else if (ex.getErrorCode() == 0xe0L)
	                    	{
	        					log.debug("Nieobecny token: {}", token.toString());
	                    		continue;
	                    	}
	                    	else
	                    	{
	        					log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), ex);
	                            throw ex;
	                    	}
	                    }
                        catch (TokenException e)
                        {
        			        log.error("", e);
                            throw e;
                        }
                        
                        // Created on demand if this slot has no provider yet.
                        IAIKPkcs11 provider = getOrCreateProvider(slot);
                    		
                        TokenManager tm = provider.getTokenManager();

                        try
                        {
	            			// CKR_USER_ALREADY_LOGGED_IN is accepted, since a cached read-write
	            			// session may already carry the user's login.
	            			tm.loginUser(s, pin);
                        }
                        catch (PKCS11Exception e)
                        {
	            			if (e.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
	            			{
	            				throw e;
	            			}
                        }
            
                        try
                        {
                        	log.info("Generowanie kluczy...");
                        	// TokenKeyStoreUtils generates the RSA pair on the token with the
                        	// given size and key PIN. Any failure is rethrown with the session's
                        	// device error appended when session info is available, for example a
                        	// message ending in (deviceError: 0).
                        	kp = TokenKeyStoreUtils.generateRSAKeyPair(tm, s, keySize, keyPin);
                        }
                        catch(Exception ex)
                        {
            				String msg = messages.getString("Błąd podczas generowania kluczy na karcie");
            				if (s != null && s.getSessionInfo() != null)
            				{
            					msg += " (deviceError: " + s.getSessionInfo().getDeviceError() + ")";
            				}
            				log.error(msg, ex);
        					
							throw new TokenException(msg, ex);
                        }
                    }    
                }
                finally
                {
                    if (s != null)
                    {
                  	  try
                  	  {
                  		  s.logout();
                  	  }
                  	  catch(TokenException e)
                  	  {
                  		  log.debug("Nie udało się wylogować", e);
                  	  }    			
                        try
                        {
                        	releaseSession(s);
                        }
                        catch (TokenException e)
                        {
        					log.error("Błąd podczas zamykania sesji", e);
                        }
                    }
                }
            }
          	// ---------------------------------------------------------------------
          	if (!found)
          	{
            	log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
            	throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
          	}
        }

		log.info("Zakończono generację pary kluczy");
        
        // When several slots match the serial, each gets a pair and the pair from the last
        // matching slot is returned.
        return kp;
    }
    
    /** <p> Zwraca numery seryjne wszystkich kart dostepnych w systemie. </p>
    @return Zwraca numery seryjne kart
    @throws TokenException
    @throws UniPkcs11Exception **/
	public String[] getCardNumbers() throws TokenException, UniPkcs11Exception
	{
		log.info("Pobieranie numerów kart");
		
		synchronized (UniPkcs11.class)
		{
			if (!isInitialized())
			{
				try
				{
					initialize();
				}
				catch (IOException e)
				{
					log.error("Błąd podczas inicjowania modułu PKCS#11", e);
					throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
				}
			}

			Slot[] slots = listSlots().toArray(new Slot[0]);

			if (slots.length == 0)
			{
				return new String[0];
			}

			// One entry per slot; entries for unrecognized or absent tokens stay null, so callers
			// have to skip nulls. Serials are trimmed but not normalized further.
			String[] result = new String[slots.length];

			for (int i = 0; i < slots.length; ++i)
			{
				Token token = slots[i].getToken();

				TokenInfo tokenInfo = null;
				try
				{
					tokenInfo = token.getTokenInfo(); 
				}
				catch (PKCS11Exception e)
				{
					if (e.getErrorCode() == 0xe1L)
					{
    					log.debug("Nierozpoznany token: {}", token.toString());
						continue;
					}
					else if (e.getErrorCode() == 0xe0L)
					{
    					log.debug("Nieobecny token: {}", token.toString());
						continue;
					}
					else
					{
    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
					}
				}
				
				if (tokenInfo != null)
				{
					result[i] = tokenInfo.getSerialNumber().trim();
				}
			}
			
			log.info("Pobrano numery kart");

			return result;
		}
	}
	   
    /**
     * <p>
     * metoda sluzaca do wgrywania par kluczy rsa na karte 
     * </p>
     * @param cardSerialNumber
     *            numer seryjny karty
     * @param pin
     *            PIN karty
     * @param key
     *            klucz prywatny, który ma być wgrany na kartę
     * @param certificate
     *            certyfikat określający klucz publiczny, który ma być wgrany
     *            na kartę.
     */
    public void addKeyAndCertificateToCard(String cardSerialNumber, char[] pin, PrivateKey key, X509Certificate certificate) throws TokenException, UniPkcs11Exception
    {
		log.info("Dodawanie klucza do karty");
		
    	if(StringUtils.isBlank(cardSerialNumber))
    	{
    		throw new IllegalArgumentException("cardSerialNumber is empty");
    	}
    	
    	if( null == key)
    	{
    		throw new IllegalArgumentException("privateKey is null");
    	}
    	
    	if (null == certificate)
    	{
    		throw new IllegalArgumentException("cert is null");
    	}
    	
    	synchronized (UniPkcs11.class)
    	{
    		if (!isInitialized())
    		{
    			try
    			{
    				initialize();
    			}
    			catch (IOException e)
    			{
    				log.error("Błąd podczas inicjowania modułu PKCS#11", e);
    	            throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
    	        }
    		}
    		
    		Slot[] slots = listSlots().toArray(new Slot[0]);
    		if (slots.length == 0)
    		{
    			throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
    		}
    		
            boolean found = false;
            
    		for (int i = 0; i < slots.length; ++i)
    		{
    			Slot slot = slots[i];
    	        TokenKeyStore tks = null;
    	        try
    	        {
    	        	Token token = slot.getToken();
	                TokenInfo tokenInfo = null;
	                try
	                {
	                	tokenInfo = token.getTokenInfo();
	                }
	                catch (PKCS11Exception e)
	                {
	                	if (e.getErrorCode() == 0xe1L)
	                	{
	    					log.debug("Nierozpoznany token: {}", token.toString());
	                		continue;
	                	}
	                	else if (e.getErrorCode() == 0xe0L)
	                	{
	    					log.debug("Nieobecny token: {}", token.toString());
	                		continue;
	                	}
	                	else
	                	{
	    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
	                        throw e;
	                	}
	                }
	                
	                if (tokenInfo == null) continue;
	                
	                String serial = tokenInfo.getSerialNumber().trim();
	                // Here the requested serial is passed first; cardNumberEquals treats both
	                // arguments the same, so the order does not change the result.
	                if (!cardNumberEquals(cardSerialNumber, serial))
	                {
	                	log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, serial);
	                	continue;
	                }
	                
	                found = true;
	                
	                IAIKPkcs11 provider = getOrCreateProvider(slot);
	                
	                tks = provider.getTokenManager().getKeyStore();
	                
					String utf8PassStr = provider.getName();
	    			
	    			log.info("Wczytywanie magazynu kluczy");
	    		
					ByteArrayInputStream stream;
					try
					{
						stream = new ByteArrayInputStream(utf8PassStr.getBytes("UTF-8"));
					}
					catch (UnsupportedEncodingException uee)
					{
						throw new RuntimeException(uee);
					}
					
	                try
	                {
	                	// Loading the provider key store with the PIN performs the login before
	                	// the import.
	                	tks.load(stream, pin);
	    			}
	                catch (Exception uee)
	    			{
	    				log.error("", uee);
	    				throw new TokenException(messages.getString("Błąd podczas odczytu karty"), uee);
	    			}
	    			   	
	    			
	    			try
	                {
						log.info("Wgrywanie kluczy...");
	                	// TokenKeyStoreUtils.addKeyAndCertificate writes the given private key
	                	// together with the certificate into the token key store.
	                	TokenKeyStoreUtils.addKeyAndCertificate(tks, key, certificate);
	                }
	                catch(Exception e)
	                {
						log.error("", e);

						throw new TokenException(messages.getString("Błąd podczas wgrywania pary kluczy na kartę"), e);
	                }
	    			
	    		}
	    		finally
	    		{
	                if (tks != null)
	                {
	                    try
	                    {
	                        tks.logout();
	                    }
	                    catch (Exception e)
	                    {
	    					log.error("Błąd podczas wylogowywania", e);
	                    }
	                    try
	                    {
	                        // All sessions of the token are closed after each matching card has
	                        // been processed.
	                        tks.getTokenManager().getToken().closeAllSessions();
	                    }
	                    catch (Exception e)
	                    {
	    					log.error("Błąd podczas wylogowywania", e);
	                    }
	                }
	            }
    		}
            
    		// ---------------------------------------------------------------------
    		if (!found)
    		{
    			log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
    			
    			throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
    		}
    	}
    	
		log.info("Zakończono dodawanie klucza");
	}

	/**
	 * Walks the aliases in key-store order and returns the first private key whose RSA modulus
	 * equals that of the certificate's public key; keys are read with a null password.
	 */
	private PrivateKeyAndAlias findKeyAndAlias( KeyStore keyStore, X509Certificate certificate) throws Exception 
	{
		PrivateKeyAndAlias result = null;
	    boolean noKeys = true;
	    for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); )
	    {
	    	String alias = e.nextElement();

	    	if (!keyStore.isKeyEntry(alias))
	    	{
	    		continue;
	    	}

	    	Key key = keyStore.getKey(alias, null);
	    	// noKeys turns false as soon as any key entry exists, even one that is not a private
	    	// key, so the no-keys exception only fires for a store without key entries.
	    	noKeys = false;
	    	if (!(key instanceof PrivateKey)) 
	    	{
	    		continue;
	    	}

	    	PrivateKey privKey = (PrivateKey)key;
	    	
	        if(corresponds(privKey, certificate.getPublicKey()))
	        {
		    	result = new PrivateKeyAndAlias(privKey, alias);
		    	break;
	        }
	    }
		if (noKeys)
		{
			throw new TokenException(messages.getString("Nie znaleziono żadnej pary kluczy na karcie"));
		}
	    return result;
	}

	/** Sprawdza, czy dany klucz prywatny (private key) odpowiada kluczowi publicznemu
	(public key). Porównywane są wyłącznie klucze RSA (po module).
	@param key Klucz prywatny  @param publicKey Klucz publiczny
	@return true Jeżeli klucze pasuja do siebie, false w przeciwnym razie **/
    protected boolean corresponds(PrivateKey key, PublicKey publicKey) throws Exception{
        // Only RSA pairs can match: both keys must report RSA, ignoring case, and implement the
        // JCA RSA interfaces, and the moduli must be equal. A private key and a public key with
        // the same 2048-bit modulus match whatever the exponents are; DSA, ECDSA, DH and every
        // other algorithm give false.
        boolean b = false;     
        String privateAlg = key.getAlgorithm(); 
        if(privateAlg.equalsIgnoreCase(publicKey.getAlgorithm()))
        {
          if( privateAlg.equalsIgnoreCase("RSA") && key instanceof java.security.interfaces.RSAPrivateKey && publicKey instanceof java.security.interfaces.RSAPublicKey)
          {
             final java.security.interfaces.RSAPrivateKey rSAPrivateKey = (java.security.interfaces.RSAPrivateKey)key;
             final java.security.interfaces.RSAPublicKey rSAPublicKey = (java.security.interfaces.RSAPublicKey)publicKey;
             b = rSAPrivateKey.getModulus().equals(rSAPublicKey.getModulus());
          }
          else if(  privateAlg.equalsIgnoreCase("DSA") )
          {   // TODO: porownanie dla DSA
             b = false;
          }
          else if(  privateAlg.equalsIgnoreCase("ECDSA") )
          {   // TODO: porownanie dla ECDSA         
              b = false;
          }
          else if(  privateAlg.equalsIgnoreCase("DH") )
          {   // TODO: porownanie dla DH
              b = false;
          }      
        }
        else
        {
          b = false;
        }
        return b;
    }
    
    /**
     * <p>
     * Metoda zmieniajaca kod PIN tokenu wskazanego etykietą.
     * </p>
     * 
     * @param oldPin
     *            stary PIN
     * @param newPin
     *            nowy PIN
     * @param cardIdentifier
     *            etykieta tokenu
     */
	public void changePinOnHSM(char[] oldPin, char[] newPin, String cardIdentifier) throws TokenException, UniPkcs11Exception
	{
        // label=true makes changeCode compare cardIdentifier with the trimmed token label instead
        // of the serial number.
        changeCode(oldPin, newPin, cardIdentifier, true, true);  
	}
    
    /**
     * <p>
     * Metoda zmieniajaca kod PIN karty o podanym numerze seryjnym.
     * </p>
     * 
     * @param oldPin
     *            stary PIN
     * @param newPin
     *            nowy PIN
     * @param cardIdentifier
     *            numer seryjny karty
     */
	public void changePin(char[] oldPin, char[] newPin, String cardIdentifier) throws TokenException, UniPkcs11Exception
	{
        changeCode(oldPin, newPin, cardIdentifier, true, false);  
	}

    /**
     * <p>
     * Metoda zmieniajaca kod PUK karty o podanym numerze seryjnym.
     * </p>
     * 
     * @param oldPuk
     *            stary PUK
     * @param newPuk
     *            nowy PUK
     * @param cardIdentifier
     *            numer seryjny karty
     */
    public void changePuk(char[] oldPuk, char[] newPuk, String cardIdentifier) throws TokenException, UniPkcs11Exception
    {
        changeCode(oldPuk, newPuk, cardIdentifier, false, false);
    }

    /**
     * The pin flag chooses the code: true logs in as user and changes the PIN, false logs in as
     * security officer and changes the PUK. The label flag chooses whether cardIdentifier is
     * compared with the token label or the serial number.
     */
    private void changeCode(char[] oldCode, char[] newCode, String cardIdentifier, boolean pin, boolean label) throws TokenException, UniPkcs11Exception
    {
        log.info("Zmiana aktualnego kodu {} na nowy", codeName(pin));
    	// A null identifier fails here with NullPointerException before any token is accessed.
    	cardIdentifier = cardIdentifier.trim();
    	synchronized (UniPkcs11.class) {
        
    	  if (!isInitialized())
          {
              try
              {
                initialize();
              }
              catch (IOException e)
              {
                log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
              }
          }
					
					Slot[] slots = listSlots().toArray(new Slot[0]);
	        if (slots.length == 0)
	        {
	            throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
	        }
	        
	        boolean found = false;

	        for (int i = 0; i < slots.length; ++i)
	        {
	            Token token = slots[i].getToken();
	            
	            TokenInfo tokenInfo = null;
	            try
	            {
	            	tokenInfo = token.getTokenInfo();
	            }
	            catch (PKCS11Exception e)
	            {
	            	if (e.getErrorCode() == 0xe1L)
	            	{
    					log.debug("Nierozpoznany token: {}", token.toString());
	            		continue;
	            	}
	            	else if (e.getErrorCode() == 0xe0L)
	            	{
    					log.debug("Nieobecny token: {}", token.toString());
	            		continue;
	            	}
	            	else
	            	{
    					log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
	            	}
	            }
	            
	            if (tokenInfo != null)
	            {
	                Session s = null;
	                
	                String compareValue = null;
	                if (label) 
	                	compareValue = tokenInfo.getLabel().trim();
	                else
	                	compareValue = tokenInfo.getSerialNumber().trim();
	                
	                // Labels are also compared with cardNumberEquals, so spaces anywhere and
	                // leading zeros are ignored and case does not matter; a label My Card matches
	                // the identifier mycard.
	                if (!cardNumberEquals(compareValue, cardIdentifier))
	                {
                  log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {} , Znaleziona: {}", cardIdentifier, compareValue);
	                  continue;
	                }
	                
	                found = true;
	
	                // A locked code is rejected before login: the security officer flag is checked
	                // for PUK changes and the user flag for PIN changes.
	                if ((!pin && tokenInfo.isSoPinLocked()) || (pin && tokenInfo.isUserPinLocked()))
	                {
						log.error("Kod {} jest zablokowany",codeName(pin));
						throw new TokenException(MessageFormat.format(messages.getString("Błąd logowania. Kod {0} jest zablokowany"), codeName(pin)));
	                }
	                
	                try
	                {
            			// A read-write session is opened directly on the token, outside
            			// sessionCache.
            			s = token.openSession(true, true, null, null);
	
	                    try 
	                    {
	                        // With pin true this logs in as user with the old PIN, with pin false
	                        // as security officer with the old PUK; for 0xa0, CKR_PIN_INCORRECT,
	                        // the message names whichever code was wrong.
	                        s.login(pin, oldCode);
	                    } 
	                    catch (PKCS11Exception pkcs11Exception) 
	                    {
						log.error("Błąd podczas logowania się do tokenu kodem {}", codeName(pin), pkcs11Exception);
	
	                        if(pkcs11Exception.getErrorCode() == 0xa0L) 
	                        {
	                            if(!pin)
	                            	throw new TokenException(messages.getString("ckrPukIncorrect"), pkcs11Exception);
								throw new TokenException(messages.getString("ckrPinIncorrect"), pkcs11Exception);
	                        }
	                        else
	                        {
								throw new TokenException(messages.getString("Błąd logowania do karty"), pkcs11Exception);
	                        }
	                    }
	
	                    try 
	                    {
	                        // Pkcs11Utils.setPIN receives the driver path and changes the code of
	                        // the user type that just logged in from oldCode to newCode.
	                        Pkcs11Utils.setPIN(driverPath, s, oldCode, newCode);
	                    } 
	                    catch (PKCS11Exception pkcs11Exception)
	                    {
						log.error("Błąd podczas ustawiania kodu {}", codeName(pin), pkcs11Exception);
	                        if(pkcs11Exception.getErrorCode() == 0xa1L)
	                        {
								throw new TokenException(MessageFormat.format(messages.getString("ckrPinPukInvalid"), codeName(pin)), pkcs11Exception);	
	                        }
	                        else
	                        {
								throw new TokenException(MessageFormat.format(messages.getString("Błąd podczas nadawania nowego kodu {0}"), codeName(pin)), pkcs11Exception);	            
	                        }
	                    }
	                }
	              
	                finally
	                {
	                    if (s != null)
	                    {	    
	                    	try
	                        {
            	            	s.logout();
	                        }
	                        catch(TokenException tex)
	                        {
            	            	log.debug("Nie udało się wylogować", tex);
	                        } 
	                        try
	                        {
	                        	releaseSession(s);
	                        }
	                        catch (TokenException ignore)
	                        {
	                        	log.debug("Nie udało się zamknąć sesji", ignore);
	                        }   	
	                    }
	                }
	            }
	        }
	        // Every matching token is processed; only the absence of any match is an error.
	        if (!found)
					{
						log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardIdentifier);
						
						throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
					}
    	}
    	
		log.info("Zmiana kodu {} zakończona", codeName(pin));
    }
    
    /**
     * Maps the flag to the code name used in log lines and messages: true gives PIN, false gives
     * PUK.
     */
    private String codeName(boolean pin)
    {
    	if (!pin)
    	{
    		return "PUK";
    	}
    	else
    	{
    		return "PIN";
    	}
    }

	/**
	 * Both values are trimmed, stripped of every space and of leading zeros, then compared
	 * ignoring case. For example 00 12 ab and 12AB both become 12ab and match, and 000 and 0 both
	 * become empty and match each other.
	 */
	public static boolean cardNumberEquals(String str1, String str2)
	{
		// Blank input throws IllegalArgumentException, so callers passing a token serial fail on
		// any token whose serial is blank.
		if (StringUtils.isBlank(str1) || StringUtils.isBlank(str2)) throw new IllegalArgumentException("Pusty numer karty");
		
		String o1 = StringUtils.trim(str1);
		String o2 = StringUtils.trim(str2);
		
		o1 = StringUtils.remove(o1, " ");
		o2 = StringUtils.remove(o2, " ");
		
		o1 = StringUtils.stripStart(o1,"0");
		o2 = StringUtils.stripStart(o2,"0");
		
		return o1.equalsIgnoreCase(o2);
	}
	
	/** 
	 * Metoda usuwajaca klucze razem z certyfikatami.
	 * @param cert certyfikat
	 * @param cardNo numer seryjny karty
	 * @param pin PIN
	 * @throws IllegalArgumentException 
	 */
	public void removeKeyPairAndCertificate(X509Certificate cert, String cardNo, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception
	{
		if (null == cert) throw new IllegalArgumentException("certificate is null");
		if (StringUtils.isBlank(cardNo)) throw new IllegalArgumentException("cardSerialNumber is blank");
		
		// The certificate serial is read once for the log lines below.
		String certSerialNo = CertificateInfoUtil.getSerialNumberString(cert);
		
		log.info("Usuwanie kluczy i certyfikatu o numerze seryjnym: {}", certSerialNo);
		
		synchronized (UniPkcs11.class)
    	{
		  ensureInitialized();

    	  boolean found = false;
           
    	  Slot[] slots = listSlots().toArray(new Slot[0]);
          if (slots.length == 0)
          {
              throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
          }
      
          for (int i = 0; i < slots.length; ++i)
          {
        	Slot slot = slots[i];
              
            Token token = slot.getToken();
            
            TokenInfo tokenInfo = null;
            try
            {
            	tokenInfo = token.getTokenInfo();
            }
            catch (PKCS11Exception e)
            {
            	if (e.getErrorCode() == 0xe1L)
            	{
    				log.debug("Nierozpoznany token: {}", token.toString());
            		continue;
            	}
            	else if (e.getErrorCode() == 0xe0L)
            	{
    				log.debug("Nieobecny token: {}", token.toString());
            		continue;
            	}
            	else
            	{
    				log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                    throw e;
            	}
            }
                
            if (tokenInfo != null)
              {                    
                String serial = tokenInfo.getSerialNumber();
                if (!cardNumberEquals(serial, cardNo))
                {
                    log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardNo, serial);       
                    continue;
                }

                found = true;
                Session s = null;
                try
                {	

                  // otwórz sesję w trybie RW
                  try
                  {	
                      s = openSession(token, true);
                          
                      // A user who is already logged in is accepted, as in
                      // removeUncertifiedKeyPairs().
                      try
                      {
                          s.login(true, pin);
                      }
                      catch (PKCS11Exception e)
                      {
                          if (e.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
                          {
                              throw e;
                          }
                      }
    
                      // getPkcs11Objects runs its own getSession; the user login made above is
                      // shared by the token's sessions, so private keys are among the objects
                      // returned.
                      List<iaik.pkcs.pkcs11.objects.PKCS11Object> objects = getPkcs11Objects(token);
                
                      /* 
                       * 1. Usuń certyfikat zgodny z podanym
                       * 2. Usuń klucz publiczny certyfikatu
                       * 3. Usuń klucz prywatny pasujący do klucza publicznego certyfikatu
                       */
                      Iterator<iaik.pkcs.pkcs11.objects.PKCS11Object> it = objects.iterator();
                                       
                      // Created on demand if this slot has no provider yet.
                      IAIKPkcs11 provider = getOrCreateProvider(slot);
                      
                      while (it.hasNext())
                      {
                    	  iaik.pkcs.pkcs11.objects.PKCS11Object obj = it.next();
                          // Three kinds of objects are destroyed: certificates byte-identical to
                          // cert, RSA public keys whose encoding equals the certificate's public
                          // key, and RSA private keys whose modulus matches through corresponds.
                          // Objects of any other type are left alone.
                          if(obj instanceof X509PublicKeyCertificate)
                          {
                            X509PublicKeyCertificate objCert = (X509PublicKeyCertificate) obj;
                            if(Arrays.equals(cert.getEncoded(), objCert.getValue().getByteArrayValue()))
                            {
                              // usuń certyfikat {1}
                              s.destroyObject(obj);
                              log.debug("Usunięto certyfikat o numerze seryjnym: {}", certSerialNo);
                            }
                          }
                          else if(obj instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)
                          {
                        	iaik.pkcs.pkcs11.objects.RSAPublicKey objKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) obj;
                        	IAIKPKCS11PublicKey pkcs11Key = IAIKPKCS11PublicKey.create(provider.getTokenManager(), objKey);
                            if(Arrays.equals(cert.getPublicKey().getEncoded(), pkcs11Key.getEncoded()))
                            {
                              // usuń klucz publiczny {2}

                              s.destroyObject(obj);
                              log.debug("Usunięto klucz publiczny powiązany z certyfikatem o numerze seryjnym: {}", certSerialNo);
                            }
                          }
                          else if(obj instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey)
                          {
                        	iaik.pkcs.pkcs11.objects.RSAPrivateKey objKey = (iaik.pkcs.pkcs11.objects.RSAPrivateKey) obj;
                        	IAIKPKCS11PrivateKey pkcs11Key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), objKey);
                            if(corresponds(pkcs11Key, cert.getPublicKey()))
                            {
                              // usuń klucz prywatny {3}

                              s.destroyObject(obj);
                              log.debug("Usunięto klucz prywatny powiązany z certyfikatem o numerze seryjnym: {}", certSerialNo);
                            }
                          }
                      }
                  }
                  catch (Exception e)
                  {
                    // Any failure, including a TokenException, is rethrown unchecked as a
                    // RuntimeException; objects destroyed before the failure are not restored.
                    throw new RuntimeException(e);
                  }
                }
                finally
                {
                  if (s != null)
                  {
                    try
                    {
                      s.logout();
                    }
                    catch(TokenException e)
                    {
                      log.debug("Nie udało się wylogować", e);
                    }
                    try
                    {
                      releaseSession(s);
                    }
                    catch (TokenException e)
                    {
                       log.error("Błąd podczas zamykania sesji", e);
                    }
                  }
                }
              }
            }
            
            if (!found)
            {
            	log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardNo);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
            }
        }
        
        log.info("Zakończono usuwanie kluczy i certyfikatu o numerze seryjnym: {}", certSerialNo);
	}

	public void removeAllUncertifiedKeyPairs(String cardNo, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception
	{
		// keySize 0 means no size filter, so every uncertified RSA key pair on the card is
		// removed.
		removeUncertifiedKeyPairs(null, cardNo, pin, 0);
	}
	
	public void removeAllUncertifiedKeyPairs(String cardNo, int keySize, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception
	{
		// A positive keySize limits removal to keys with exactly that many modulus bits.
		removeUncertifiedKeyPairs(null, cardNo, pin, keySize);
	}
	
	public void removeUncertifiedKeyPairWithLabel(String privateKeyLabel, String cardNo, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception
	{
		// A blank label is rejected, since a blank label would turn into the unrestricted removal
		// of removeAllUncertifiedKeyPairs.
		if(StringUtils.isBlank(privateKeyLabel)) throw new IllegalArgumentException("privateKeyLabel is blank");
		removeUncertifiedKeyPairs(privateKeyLabel, cardNo, pin, 0);
	}
	
	
    /**
     * Deletes RSA private keys that no certificate on the card belongs to, together with their
     * public keys. A label, when given, limits this to keys with that exact label. A positive
     * keySize limits it to keys whose modulus has that many bits.
     */
    private void removeUncertifiedKeyPairs(String privateKeyLabel, String cardNo, char[] pin, int keySize) throws IllegalArgumentException, TokenException, UniPkcs11Exception
	{
		// cardNo is checked before any initialization, and the same cardNumberEquals rules as
		// elsewhere are used to find the card.
		if(StringUtils.isBlank(cardNo)) throw new IllegalArgumentException("cardSerialNumber is blank");
		
		log.info("Usuwanie niescertyfikowanych par kluczy z karty: {}", cardNo);
		
		synchronized (UniPkcs11.class)
    	{
		  ensureInitialized();

    	  boolean found = false;
           
    	  Slot[] slots = listSlots().toArray(new Slot[0]);

          if (slots.length == 0)
          {
              throw new TokenException(messages.getString("Nie wykryto żadnych kart"));
          }
      
          for (int i = 0; i < slots.length; ++i)
          {
        	Slot slot = slots[i];
              
            Token token = slot.getToken();
            
            TokenInfo tokenInfo = null;
            try
            {
            	tokenInfo = token.getTokenInfo();
            }
            catch (PKCS11Exception e)
            {
            	if (e.getErrorCode() == 0xe1L)
            	{
    				log.debug("Nierozpoznany token: {}", token.toString());
            		continue;
            	}
            	else if (e.getErrorCode() == 0xe0L)
            	{
    				log.debug("Nieobecny token: {}", token.toString());
            		continue;
            	}
            	else
            	{
    				log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                    throw e;
            	}
            }
                
            if (tokenInfo != null)
              {                    
                String serial = tokenInfo.getSerialNumber();
                if (!cardNumberEquals(serial, cardNo))
                {
                    log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardNo, serial);       
                    continue;
                }

                found = true;
                
                Session s = null;
                

	            try
	            {	
	
	              // otwórz sesję w trybie RW
                      s = openSession(token, true);
                          
                      try
                      {
                    	  // 0x100 is CKR_USER_ALREADY_LOGGED_IN in PKCS#11, the same condition
                    	  // other methods test through the named constant.
                    	  s.login(true, pin);
                      }
                      catch(PKCS11Exception e)
                      {
                    	  if (e.getErrorCode() == 0x100L) 
                    	  {
                    		  // user already logged
                    	  }
                    	  else
                    	  {
                    		  throw e;
                    	  }
                      }
                      
                      // Objects are sorted into certificates, RSA public keys and RSA private
                      // keys; everything else is ignored.
                      List<X509PublicKeyCertificate> certs = new ArrayList<X509PublicKeyCertificate>(); 
                      List<iaik.pkcs.pkcs11.objects.RSAPublicKey> publicKeys = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPublicKey>(); 
                      List<iaik.pkcs.pkcs11.objects.RSAPrivateKey> privateKeys = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPrivateKey>();
                      List<iaik.pkcs.pkcs11.objects.PKCS11Object> objects = getPkcs11Objects(token);
                      for(iaik.pkcs.pkcs11.objects.PKCS11Object obj : objects)
                      {
                    	  if(obj instanceof X509PublicKeyCertificate)
                          {
                            certs.add((X509PublicKeyCertificate) obj);
                          }
                          else if(obj instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)
                          {
                            publicKeys.add((iaik.pkcs.pkcs11.objects.RSAPublicKey) obj);
                          }
                          else if(obj instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey)
                          {
                        	  privateKeys.add((iaik.pkcs.pkcs11.objects.RSAPrivateKey) obj);
                          }
                      }

                      log.debug("Znaleziono {} certyfikatów", certs.size());
                      log.debug("Znaleziono {} kluczy publicznych", publicKeys.size());
                      log.debug("Znaleziono {} kluczy prywatnych", privateKeys.size());
                      
                      /* 
                       * Dla każdego klucza prywatnego bez certyfikatu usuń
                       * powiązany klucz publiczny oraz sam klucz prywatny
                       */
                                  
                      IAIKPkcs11 provider = getOrCreateProvider(slot);
                      TokenManager tm = provider.getTokenManager();
                      
                      for (iaik.pkcs.pkcs11.objects.RSAPrivateKey privObj : privateKeys)
                      {

            	          // The label filter compares the exact characters of the private key's
            	          // CKA_LABEL, case and spaces included.
            	          if (StringUtils.isNotBlank(privateKeyLabel)
						   && ! Arrays.equals(privateKeyLabel.toCharArray(), privObj.getLabel().getCharArrayValue()))
            	          {	
        	        		  continue;
        	          	  }
	
                    	  // A private key counts as certified when any certificate on the card has
                    	  // a public key with the same RSA modulus.
                    	  X509PublicKeyCertificate cert = findCertificateForKey(tm, certs, privObj);
                		  
            	          if (cert != null)
                		  {
                			  continue;
                		  }
            	          
            	          log.debug("Znaleziono niescertyfikowany klucz prywatny: {}", privObj.getLabel());
            	          iaik.pkcs.pkcs11.objects.RSAPublicKey pubObj = findPublicKeyForKey(tm, publicKeys, privObj);
            	          if (pubObj != null)
                		  {
            	        	  	log.debug("Znaleziono klucz publiczny powiązany z niescertyfikowanym kluczem prywatnym: {}", privObj.getLabel());
            	        	  	
            	        		// When the public key does not match the size, the private key is
            	        		// kept as well. A private key with no public key is sized by its own
            	        		// modulus below.
            	        		if (keySize > 0)
            	        		{
                    	        	// CKA_MODULUS_BITS is compared directly; for example keySize
                    	        	// 2048 against a public key with 1024 modulus bits keeps both
                    	        	// keys.
                    	        	if (keySize != pubObj.getModulusBits().getLongValue().longValue())
                    	        	{
                    	        		log.debug("Dlugosc klucza oczekiwana: {}, pobrana z klucza: {}. Nie usuwam.", keySize, pubObj.getModulusBits().getLongValue());
                    	        		continue;

                    	        	}
            	        		}
            	        	  	
            	        	  	s.destroyObject(pubObj);

                	        	log.debug("Usunięto klucz publiczny powiązany z niescertyfikowanym kluczem prywatnym: {}", privObj.getLabel());
                		  }
            	          else if (keySize > 0 && keySize != new java.math.BigInteger(1, privObj.getModulus().getByteArrayValue()).bitLength())
            	          {
            	        	  // Without a stored public key the size comes from the private key's
            	        	  // modulus read as an unsigned number; a 256-byte modulus with its
            	        	  // top bit set gives bitLength 2048.
            	        	  continue;
            	          }
            	          
            	          // Reached only for uncertified keys that passed both filters; their
            	          // public key, if one was found, has already been destroyed above.
            	          s.destroyObject(privObj);
            	          log.debug("Usunięto niescertyfikowany klucz prywatny: {}", privObj.getLabel());
                      }
                  }
                  catch (Exception e)
                  {
                    // Failures are rethrown as RuntimeException; objects destroyed before the
                    // failure are not restored.
                    throw new RuntimeException(e);
                  }
                  finally
                  {
                    if (s != null)
                    {
                      try
                      {
                        s.logout();
                      }
                      catch(TokenException e)
                      {
                        log.debug("Nie udało się wylogować", e);
                      }
                      try
                      {
                        releaseSession(s);
                      }
                      catch (TokenException e)
                      {
                         log.error("Błąd podczas zamykania sesji", e);
                      }
                    }
                  }
              }
            }
            
            if (!found)
            {
            	log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardNo);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);	
            }
        }
        
        log.info("Zakończono usuwanie niezcertyfikowanych par kluczy z karty: {}", cardNo);
	}

	/**
	 * Parses each certificate object's DER value and returns the first whose public key
	 * corresponds to the private key; null means the key is uncertified.
	 */
	private X509PublicKeyCertificate findCertificateForKey(TokenManager tm, List<X509PublicKeyCertificate> certs, iaik.pkcs.pkcs11.objects.RSAPrivateKey privObj) throws Exception
	{
		IAIKPKCS11PrivateKey pkcs11Key = IAIKPKCS11PrivateKey.create(tm, privObj);
		
		for (X509PublicKeyCertificate xcert : certs)
		{
			iaik.x509.X509Certificate obj = new iaik.x509.X509Certificate(xcert.getValue().getByteArrayValue());
			if (corresponds(pkcs11Key, obj.getPublicKey()))
			{
				return xcert;
			}
		}
		return null;
	}

	/**
	 * Returns the first RSA public key object whose modulus equals the private key's, or null when
	 * there is none.
	 */
	private iaik.pkcs.pkcs11.objects.RSAPublicKey findPublicKeyForKey(TokenManager tm, List<iaik.pkcs.pkcs11.objects.RSAPublicKey> publicKeys, iaik.pkcs.pkcs11.objects.RSAPrivateKey privObj) throws Exception
	{
		IAIKPKCS11PrivateKey pkcs11Key = IAIKPKCS11PrivateKey.create(tm, privObj);
		
		for (iaik.pkcs.pkcs11.objects.RSAPublicKey xkey : publicKeys)
		{
			IAIKPKCS11PublicKey pubKey = IAIKPKCS11PublicKey.create(tm, xkey);
			if (corresponds(pkcs11Key, pubKey))
			{
				return xkey;
			}
		}
		return null;
	}
	
	public static boolean isUseSingleInstance()
	{
		return useSingleInstance;
	}

	/**
	 * Affects only later getInstance calls; objects already created and the instances map are left
	 * as they are.
	 */
	public static void setUseSingleInstance(boolean useSingleInstance)
	{
		UniPkcs11.useSingleInstance = useSingleInstance;
	}
	
	public static int getProviderPosition()
	{
	    return defaultProviderPosition;
	}
	
	/**
	 * Changes the static default for providers created afterwards; a non-blank
	 * defaultProviderPosition property still takes precedence over it.
	 */
	public static void setProviderPosition(int position)
	{
	    defaultProviderPosition = position;
	}

	/**
	 * Zwraca slot wybrany do używania.
	 * @return the selectedSlot
	 */
	public long getSelectedSlot() {
		return selectedSlot;
	}

	/**
	 * Ustawia slot wybrany do używania.
	 * @param selectedSlot the selectedSlot to set
	 */
	public void setSelectedSlot(long selectedSlot) {
		// Takes effect on the next listSlots call; providers already created for other slots stay
		// registered until removeProviders runs.
		this.selectedSlot = selectedSlot;
	}
	
	/**
	 * Pairs a private key found in the key store with the alias it is stored under, so setKeyEntry
	 * can write that same entry again.
	 */
	public static class PrivateKeyAndAlias
	{
		private PrivateKey privateKey = null;
		private String alias = null;
		
		public PrivateKeyAndAlias(PrivateKey privateKey, String alias)
		{
			this.privateKey = privateKey;
			this.alias = alias;
		}
		
		public PrivateKey getPrivateKey() {
			return privateKey;
		}
		public void setPrivateKey(PrivateKey privateKey) {
			this.privateKey = privateKey;
		}
		public String getAlias() {
			return alias;
		}
		public void setAlias(String alias) {
			this.alias = alias;
		}
	}
}
