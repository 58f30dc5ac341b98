/*
 * Keeps a registry of named key stores and a shared cache of certificates, and answers
 * certificate, issuer, private-key and certification-path queries against them. Lookups follow one
 * order: a caller-supplied collection when one is given, then the cache, then every registered
 * store in registration order. A hit from a store, and in most collection overloads a hit from the
 * collection, is copied into the cache so that later lookups find it sooner. The path builders
 * walk from a certificate up to a self-issued one through these issuer lookups, then check
 * path-length constraints and, in most builders, certificate policies; the store-based builder can
 * fetch a missing chain over XKMS and try once more. reset or addCertificateStore must populate
 * the registry before store-backed lookups can find anything, and where both monitors are held the
 * store list is locked before the cache.
 */
package pl.pelritec.procertum.certificatestoremanager;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;
import pl.pelritec.procertum.util.certpolicies.exceptions.CertPoliciesException;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.pki.PkiObjects;
import pl.pelritec.procertum.util.pki.PkiObjectsException;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.util.ClassUtils;
import pl.pelritec.webnotarius.xkms.CertPathFromXKMS;
import pl.pelritec.webnotarius.xkms.XKMS;

/**
 * Manages certificate stores, a cache of certificates and the building of
 * certification paths.
 */
class CertificateStoreManagerImpl implements UniCertificateStoreManager {

    // ----------------------------------------------------------------------
    // STATIC
    // ----------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(CertificateStoreManagerImpl.class);
    
    // ----------------------------------------------------------------------
    // VARIABLES
    // ----------------------------------------------------------------------

    /**
     * Kolekcja certyfikatów zawartych w wyszukiwanych magazynach
     */
    private Vector<X509Certificate> certificateCache = new Vector<X509Certificate>();

    /**
     * The list of the loaded certificate stores
     */
    private List<StoreEntry> stores = new ArrayList<StoreEntry>();

    /**
     * The instance of the <code>Provider</code> of crypto api.
     */
    private Provider cryptoApiProvider;

    /**
     * Global flag, disabling access to CryptoAPI after first init failure.
     */
    private boolean cryptoApiEnabled = true;

    // ----------------------------------------------------------------------
    // PRIVATE - basics
    // ----------------------------------------------------------------------

    private StoreEntry findStore(String alias) {
        // Linear scan by exact, case-sensitive alias match. addCertificateStore rejects duplicate
        // aliases, so at most one entry can match. This method takes no lock of its own, so
        // callers that add, remove or read under concurrency take the stores lock before calling
        // it.
        for (StoreEntry entry : this.stores) {
            if (entry.getAlias().equals(alias)) {
                return entry;
            }
        }
        
        // Null tells the caller the alias is unregistered; getCertificateStore passes that null
        // on, and getCertificatesFromStore turns it into an empty result.
        return null;
    }

    /**
     * Appends cert only when no element of certCollection has the same DER encoding, so a
     * certificate found in several sources ends up once in a merged result. A null cert or a null
     * collection makes this a silent no-op. The check and the add run under one lock on the
     * collection, so two threads cannot both insert the same encoding; containsCertificate takes
     * the same monitor again, which is allowed because Java monitors are reentrant.
     */
    private void addCertificateIfAbsent(X509Certificate cert, Collection<X509Certificate> certCollection) throws CertificateEncodingException {
        if(cert == null) return;
        if(certCollection == null) return;
        
        synchronized (certCollection) {
            if (!containsCertificate(cert, certCollection)) {
                certCollection.add(cert);
            }
        }
    }

    /**
     * Equality is byte for byte on getEncoded, not object identity or equals. An iaik copy made by
     * addCertificateToCache therefore still matches the JDK certificate it was parsed from. Null
     * arguments answer false instead of throwing.
     */
    private boolean containsCertificate(X509Certificate cert, Collection<X509Certificate> certCollection) throws CertificateEncodingException {
        if(null == cert || null == certCollection) {
            return false;
        }
        
        synchronized (certCollection) {
            // Porównanie zawartości certyfikatów
            for (X509Certificate tmpCert : certCollection) {
                // cert is re-encoded on every iteration, so each call costs one encoding of cert
                // plus one of each element, growing linearly with the collection size.
                if (Arrays.equals(cert.getEncoded(), tmpCert.getEncoded())) {
                    return true;
                }
            }
        }
        
        return false;
    }

    // ----------------------------------------------------------------------
    // PRIVATE - searching utils for collections
    // ----------------------------------------------------------------------

    private Collection<X509Certificate> filterBySubject(Principal subject, Collection<X509Certificate> certificateCollection) 
    throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Returns every element whose subject equals subject under PrincipalUtils.equals, in the
        // collection's iteration order, as a new Vector that may be empty but is never null. Null
        // arguments are rejected with IllegalArgumentException instead of giving an empty result.
        if(subject == null)
            throw new IllegalArgumentException("Parameter subject is null");
                
        if(certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        
        // Both sides are compared as iaik Name objects. A principal that is not already a Name is
        // cast to X500Principal and re-parsed from its DER encoding, so callers must pass either a
        // Name or an X500Principal; any other Principal type fails the cast with
        // ClassCastException. The reassignment only changes the local parameter.
        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal)subject).getEncoded());
        }
        
        Vector<X509Certificate> vec = new Vector<X509Certificate>();
        
        // Locking the collection keeps iteration consistent with writers that lock the same
        // object, such as addCertificateToCache on the shared cache. Callers that already hold the
        // cache lock, such as getCertificates, can enter again because the monitor is reentrant.
        synchronized (certificateCollection) {        
           for(X509Certificate cert : certificateCollection) {
               // Each candidate subject is rebuilt as a Name from its encoding, so both sides of
               // the comparison use the same representation.
               Name currSubject = new Name(cert.getSubjectX500Principal().getEncoded());
               if(PrincipalUtils.equals(currSubject, (Name) subject)) {
                   vec.add(cert);
               }
           }
        }
        
        return vec;
    }

    /**
     * Finds the first certificate whose issuer name and serial number both match; X.509 requires
     * this pair to be unique for each issuing CA. Returns null when nothing matches, and null
     * arguments raise IllegalArgumentException. Example: issuer CN=Test CA with serial 5 matches a
     * certificate issued by CN=Test CA with serial 5, but not its sibling with serial 6, and not a
     * certificate from another CA that also carries serial 5.
     */
    private X509Certificate findByIssuerAndSerial(Principal issuer, BigInteger serialNo, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if(issuer == null)
            throw new IllegalArgumentException("Parameter issuer is null");
                
        if(serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");
        
        if(certificateCollection == null)
            throw new IllegalArgumentException("certificateCollection is null");
        
        if (!(issuer instanceof Name)) {
            issuer = new Name(((X500Principal)issuer).getEncoded());
        }
        
        X509Certificate issuerCert = null;
        
        synchronized (certificateCollection) {
            for(X509Certificate cert : certificateCollection) {
                // The issuer is re-parsed from its encoding on every candidate, so the comparison
                // uses the same Name form as the converted argument.
                Name currIssuer = new Name(cert.getIssuerX500Principal().getEncoded());
                BigInteger currSerialNo = cert.getSerialNumber();
                
                // Names are compared through PrincipalUtils.equals. Serials are compared with
                // BigInteger.equals, which is value equality, so serial 5 found by any route
                // matches serial 5 here.
                if(PrincipalUtils.equals(currIssuer, (Name) issuer) && serialNo.equals(currSerialNo)) {
                    issuerCert = cert;
                    break;
                }
            }
        }
        
        return issuerCert;
    }

    /**
     * Mirror of findByIssuerAndSerial keyed on the subject instead of the issuer; it returns the
     * first match or null. Here a failure to parse a candidate's subject is wrapped as a
     * PKIException with CODING_ERROR, and that ends the whole search instead of skipping the
     * candidate.
     */
    private X509Certificate findBySubjectAndSerial(Principal subject, BigInteger serialNo, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if(subject == null)
            throw new IllegalArgumentException("Parameter subject is null");
        
        if(serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");
        
        if(certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        
        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal)subject).getEncoded());
        }
        
        X509Certificate subjectCert = null;
        
        synchronized (certificateCollection) {
            for (X509Certificate cert : certificateCollection) {
                Name currSubject;
                try {
                    currSubject = new Name(cert.getSubjectX500Principal().getEncoded());
                } catch(Exception e) {
                    throw new PKIException(e, PKIErrorCode.CODING_ERROR, "X500Principal"); 
                }
                BigInteger currSerialNo = cert.getSerialNumber();
                
                // Both the subject and the serial must match. A certificate for the same subject
                // but with another serial, such as a renewed certificate, is passed over.
                if(PrincipalUtils.equals(currSubject, (Name) subject) && serialNo.equals(currSerialNo)) {
                    subjectCert = cert;
                    break;
                }
            }
        }
        
        return subjectCert;
    }

    /**
     * Returns the first certificate whose SubjectKeyIdentifier extension value equals
     * keyIdentifier byte for byte; certificates without that extension are skipped. The match is
     * returned as the element itself, not the parsed copy. A malformed extension aborts the scan
     * with a UniCertificateStoreManagerException carrying the extension-init error code.
     */
    private X509Certificate findBySubjectKeyIdentifier(byte[] keyIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, UniCertificateStoreManagerException {
        if(keyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");
        }
        
        if(certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        
        X509Certificate cert = null;
        try {
            synchronized (certificateCollection) {
                for(X509Certificate tmpCert : certificateCollection) {
                    // Each element is parsed into an iaik certificate because the typed
                    // SubjectKeyIdentifier extension is read through the iaik API.
                    iaik.x509.X509Certificate tmpCertiaik = new iaik.x509.X509Certificate(tmpCert.getEncoded());
                    SubjectKeyIdentifier ski = (SubjectKeyIdentifier)tmpCertiaik.getExtension(SubjectKeyIdentifier.oid);
                    // getExtension gives null when the certificate has no SKI extension, and such
                    // a certificate can never match a key identifier.
                    if(ski == null) {
                        continue;
    
                    }
                    // Arrays.equals also compares lengths. Example: a 20-byte key identifier
                    // matches only an SKI holding the same 20 bytes; an SKI with one extra leading
                    // byte does not match.
                    if(Arrays.equals(keyIdentifier, ski.get())) {
                        cert = tmpCert;
                        break;
                    }
                }
            }
        }
        catch(X509ExtensionInitException x509eiex) {
            throw new UniCertificateStoreManagerException(x509eiex, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, x509eiex.getMessage());
        }
        
        return cert;
    }

    /**
     * Metoda zwraca certyfikat znaleziony po skrócie (algorytm SHA1).
     */
    private X509Certificate findByDigest(byte[] digest, Collection<X509Certificate> certificateCollection) throws CertificateException, NoSuchAlgorithmException, PKIException {
        // The digest is SHA-1 over each candidate's full DER encoding, recomputed on every call,
        // so it is the certificate thumbprint. A 20-byte value is expected, and a value of any
        // other length can never match, which gives null. The first match is returned. An
        // IOException from the digest helper ends the search as a PKIException with CODING_ERROR.
        if(digest == null)
            throw new IllegalArgumentException("Parameter digest is null");
        if(certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        
        byte[] digest2;
        X509Certificate cert = null;
        synchronized (certificateCollection) {
            for (X509Certificate tmpCert : certificateCollection) {
                // Porównanie skrótów certyfikatów
                try {
                    digest2 = Digest.digest(tmpCert.getEncoded(), "SHA1");
                    if (Arrays.equals(digest, digest2)) {
                        cert = tmpCert;
                        break;
                    }
                } catch (IOException ex) {
                    throw new PKIException(ex, PKIErrorCode.CODING_ERROR, "X509Certificate");
                }
            }
        }
        return cert;
    }

    private X509Certificate findByIdentifier(CertificateIdentifier certificateIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, KeyStoreException, CodingException {
        // Matching is left to identifiesCert of the CMS CertificateIdentifier. Each candidate is
        // parsed into an iaik certificate because identifiesCert takes that type, while the
        // element itself is what gets returned. The result is null if no element is identified.
        if(certificateIdentifier == null)
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        
        if(certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        
        X509Certificate cert = null;
        synchronized (certificateCollection) {
            for(X509Certificate tmpCert : certificateCollection) {
                if(certificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(tmpCert.getEncoded()))) {
                    cert = tmpCert;
                    break;
                }
            }
        }
        return cert;
    }

    private X509Certificate findIssuerInCollection(X509Certificate cert, Collection<X509Certificate> certCollection) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {        
        // Returns the first element that CertificateUsage.isLegalIssuer accepts as the issuer of
        // cert, in iteration order, or null. A self-issued cert that is also in the collection
        // could be returned as its own issuer; the path builders never ask for that because they
        // stop as soon as isLegalIssuer(c, c) holds.
        if(cert == null) 
            throw new IllegalArgumentException("Parameter cert is null");
        
        if(certCollection == null)
            throw new IllegalArgumentException("Parameter certCollection is null");
        
        synchronized (certCollection) {
            for(X509Certificate currCert : certCollection) {
                // Argument order is (candidate issuer, issued certificate); swapping the arguments
                // would look for certificates issued by cert instead.
                if(CertificateUsage.isLegalIssuer(currCert, cert)) {
                    return currCert;
                }
            }
        }
        
        return null;
    }

    // ----------------------------------------------------------------------
    // PRIVATE - searching utils for stores
    // ----------------------------------------------------------------------

    private X509Certificate findIssuerInStores(X509Certificate cert) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {        
        // Scans stores in registration order, and the aliases of each store in its enumeration
        // order. It returns the first certificate that isLegalIssuer accepts as the issuer of cert
        // and puts it into the cache, so a later issuer lookup for another certificate from the
        // same CA is answered from the cache. Aliases without a certificate return null from
        // getCertificate and are skipped. The stores lock is held for the whole scan, so adding or
        // removing stores waits until it ends.
        if(cert == null) 
            throw new IllegalArgumentException("Parameter cert is null");
        
        X509Certificate issuer;
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                // Przeszukaj w poszukiwaniu wystawcy
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    issuer = (X509Certificate)store.getCertificate(aliases.nextElement());
                    if(null != issuer) {
                        if(CertificateUsage.isLegalIssuer(issuer, cert)) {
                            // Caching before returning is what lets getIssuerCertificate, which
                            // searches the cache first, avoid scanning the stores again for the
                            // same CA.
                            addCertificateToCache(issuer);
                            return issuer;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    private Collection<X509Certificate> getCertificatesFromStore(String alias) throws KeyStoreException {
        // Lists every certificate of one store in alias enumeration order and skips aliases that
        // hold no certificate. An unknown alias gives an empty Vector, not null. Unlike the other
        // store scans, nothing found here is added to the cache.
        logger.debug("Pobieranie wszystkich certyfikatów z magazynu '" + alias + "'");
        
        if(alias == null)
            throw new IllegalArgumentException("Parameter alias is null");
        
        Vector<X509Certificate> vec = new Vector<X509Certificate>();
        
        StoreEntry entry = findStore(alias);
        if(entry != null) {
            KeyStore store = entry.getKeyStore();
            Enumeration<String> en = store.aliases();
            
            while(en.hasMoreElements()) {
                X509Certificate cert = (X509Certificate)store.getCertificate(en.nextElement());
                if(null != cert) {
                    vec.add(cert);
                }
            }
        }
        
        logger.debug("Zwracanie wszystkich certyfikatów z magazynu '" + alias + "'");
        return vec;
    }

    private Collection<X509Certificate> getCertificatesBySubjectInStores(Principal subject) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {        
        // Collects every store certificate whose subject matches, across all stores, and also
        // caches each hit. Nothing is deduplicated here, so a certificate held in two stores
        // appears twice. Both getCertificates callers collapse such repeats by merging through
        // addCertificateIfAbsent.
        if(subject == null)
            throw new IllegalArgumentException("Parameter subject is null");
        
        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal)subject).getEncoded());
        }
        
        Vector<X509Certificate> vec = new Vector<X509Certificate>();
        
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                // Przeszukaj po magazynie
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate cert = (X509Certificate)store.getCertificate(aliases.nextElement());
                    
                    if(null != cert) {
                        // The subject is rebuilt as a Name from its encoding, the same form the
                        // argument was converted to above.
                        Name certSubject = new Name(cert.getSubjectX500Principal().getEncoded());
                        if(PrincipalUtils.equals(certSubject, (Name) subject)) {
                            // Dodaj do kolekcji
                            vec.add(cert);
                            
                            // Dodaj do cache'a
                            addCertificateToCache(cert);
                        }
                    }
                }
            }
        }
        
        return vec;
    }

    private X509Certificate findByIssuerAndSerialInStores(Principal issuer, BigInteger serialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {        
        // Store-side counterpart of findByIssuerAndSerial. It returns the first match across
        // stores in registration order, caches it, and returns it, or returns null. Because of the
        // caching, a repeat lookup through getCertificate is answered from the cache without
        // touching the stores.
        if(issuer == null)
            throw new IllegalArgumentException("Parameter subject is null");
        
        if(serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");
        
        if (!(issuer instanceof Name)) {
            issuer = new Name(((X500Principal)issuer).getEncoded());
        }
        
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                // Przeszukaj w poszukiwaniu wystawcy
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate cert = (X509Certificate)store.getCertificate(aliases.nextElement());
                    if(null != cert) {
                        Name certIssuer = new Name(cert.getIssuerX500Principal().getEncoded());
                        BigInteger certSerialNo = cert.getSerialNumber();
                        
                        // The name goes through PrincipalUtils.equals and the serial through
                        // BigInteger value equality; both must hold.
                        if(PrincipalUtils.equals(certIssuer, (Name) issuer) && certSerialNo.equals(serialNo)) {
                            addCertificateToCache(cert);
                            return cert;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    private X509Certificate findBySubjectAndSerialInStores(Principal subject, BigInteger serialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {        
        // Same scan as findByIssuerAndSerialInStores but keyed on the subject and serial. The
        // first hit across all stores is cached and returned, otherwise null.
        if(subject == null)
            throw new IllegalArgumentException("Parameter subject is null");
        
        if(serialNo == null)
            throw new IllegalArgumentException("Parameter serialNo is null");
        
        if (!(subject instanceof Name)) {
            subject = new Name(((X500Principal)subject).getEncoded());
        }
        
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate cert = (X509Certificate)store.getCertificate(aliases.nextElement());
                    if(null != cert) {
                        Name certSubject = new Name(cert.getSubjectX500Principal().getEncoded());
                        BigInteger certSerialNo = cert.getSerialNumber();
                        
                        if(PrincipalUtils.equals(certSubject, (Name) subject) && certSerialNo.equals(serialNo)) {
                            addCertificateToCache(cert);
                            return cert;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    private X509Certificate findBySubjectKeyIdentifierInStores(byte[] keyIdentifier) throws KeyStoreException, CertificateException, UniCertificateStoreManagerException, PKIException  {        
        // Store-side counterpart of findBySubjectKeyIdentifier. Here each store certificate is
        // parsed into an iaik certificate, and that parsed copy is what gets cached and returned,
        // whereas the other store scans return the store's own object. The try encloses one store
        // at a time, but the catch rethrows, so a malformed SKI extension ends the whole search
        // with the extension-init error code instead of moving on to the next store.
        if(keyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");            
        }
        
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                try {
                    Enumeration<String> keyAliases = store.aliases();
                    while(keyAliases.hasMoreElements()) {
                        String currKeyAlias = keyAliases.nextElement();
                        Certificate cert = store.getCertificate(currKeyAlias);
                        iaik.x509.X509Certificate tmpCertiaik = new iaik.x509.X509Certificate(cert.getEncoded());
                        
                        if(null != tmpCertiaik) {
                            SubjectKeyIdentifier ski = (SubjectKeyIdentifier)tmpCertiaik.getExtension(SubjectKeyIdentifier.oid);                            
                            if(ski == null) {
                                continue;
                
                            }                
                            if(Arrays.equals(keyIdentifier, ski.get())) {
                                // The hit is cached before it is returned, even when the caller
                                // later rejects it as not being a CA certificate.
                                addCertificateToCache(tmpCertiaik);
                                return tmpCertiaik;
                            }
                        }
                    }
                }
                catch(X509ExtensionInitException x509eiex) {
                    throw new UniCertificateStoreManagerException(x509eiex, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, x509eiex.getMessage());
                }
            } 
        } 
        return null;
    }

    /**
     * Metoda szuka w magazynach certyfikatu po jego skrócie (algorytm SHA1).
     */
    private X509Certificate findByDigestInStores(byte[] digest) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, PKIException { 
        // Hashes every store certificate with SHA-1 over its DER encoding and returns the first
        // whose hash equals digest, caching it before it is returned. A digest that matches
        // nothing gives null after every store has been hashed, so a miss costs one hash for each
        // stored certificate.
        if(digest == null)
            throw new IllegalArgumentException("Parameter digest is null");
        
        byte[] digest2;
        synchronized (this.stores) {
            for (StoreEntry entry : this.stores) {
                KeyStore store = entry.getKeyStore();
                
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate cert = (X509Certificate)store.getCertificate(aliases.nextElement());
                    if(cert != null) {
                        // Porównanie skrótów certyfikatów
                        try {
                            // The hash is recomputed on each call; stores keep no thumbprint
                            // index.
                            digest2 = Digest.digest(cert.getEncoded(), "SHA1");
                            if(Arrays.equals(digest, digest2)) {
                                this.addCertificateToCache(cert);
                                return cert;
                            }
                        } catch (IOException ex) {
                            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
                        }
                    }
                }
            }
        }
        
        return null;
    }

    private X509Certificate findByIdentifierInStores(CertificateIdentifier certificateIdentifier) throws CertificateException, KeyStoreException, CodingException, PKIException {        
        // Asks identifiesCert about each store certificate after parsing it into an iaik
        // certificate. On the first match it caches and returns the store's own object; otherwise
        // it returns null.
        if(certificateIdentifier == null)
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {                
                KeyStore store = entry.getKeyStore();
                
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate cert = (X509Certificate)store.getCertificate(aliases.nextElement());
                    if(null != cert) {
                        if(certificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(cert.getEncoded()))) {
                            this.addCertificateToCache(cert);
                            return cert;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    private boolean containsInStores(X509Certificate cert, boolean qualifiedIssuersOnly) throws PKIException, KeyStoreException, CertificateEncodingException {
        // Decides membership by exact DER equality against every certificate of every eligible
        // store; nothing is cached here. With qualifiedIssuersOnly false every store is eligible;
        // with true only entries registered as qualified are searched. Example after reset has
        // loaded every store with XKMS enabled: true searches QROOT, QCA and XKMS-QCA and ignores
        // ROOT, CA, OTHER, the Windows stores and XKMS-CA.
        synchronized (this.stores) { 
            for(StoreEntry entry : this.stores) {
                logger.debug("Przeszukiwanie magazynu o aliasie " + entry.getAlias());
                
                // The qualified flag comes from StoreEntry and is read on every call, so
                // setQualified takes effect on the next search.
                if (!qualifiedIssuersOnly || entry.isQualified()) {
                    // Pobierz magazyn
                    KeyStore store = entry.getKeyStore();
                    
                    // Iteruj po certyfikatach
                    Enumeration<String> aliases = store.aliases();
                    while(aliases.hasMoreElements()) {
                        X509Certificate currCert = (X509Certificate)store.getCertificate(aliases.nextElement());
                        
                        // Porównaj certyfikaty
                        if((null != currCert) && (Arrays.equals(cert.getEncoded(), currCert.getEncoded()))) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Znaleziono poszukiwany certyfikat w magazynie");
                            }
                            return true;
                        }
                    } 
                }
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Nie znaleziono poszukiwanego certyfikatu w magazynie " + (qualifiedIssuersOnly ? "kwalifikowanych" : "niekwalifikowanych") + " wystawców (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        // Certyfikat nie zostal znaleziony
        return false;
    }

    /**
     * Package-private variant of removeCertificateStores that lets the caller keep the cache. With
     * clearCache false, certificates cached earlier stay findable through the cache-first lookups
     * after their stores are gone. The cache is cleared while the stores lock is held, which keeps
     * the stores-then-cache lock order.
     */
    void clearStores(boolean clearCache) {
        synchronized (this.stores) {
            this.stores.clear();
            if(clearCache) {
                this.clearCertificateCache();
            }
        }
    }

    /**
     * Removes the entry with this alias if there is one; an unknown alias is ignored. clearCache
     * still empties the whole cache even then, because cached certificates carry no record of the
     * store they came from.
     */
    void removeStore(String alias, boolean clearCache) {
        synchronized (this.stores) {
            StoreEntry store = this.findStore(alias);
            if(null != store) {
                this.stores.remove(store);
            }
            
            if(clearCache) {
                this.clearCertificateCache();
            }
        }
    }

    // ----------------------------------------------------------------------
    // UniCertificateStoreManager
    // ----------------------------------------------------------------------
    
    /**
     * Dodanie certyfikatu do pamięci podręcznej certyfikatów
     * 
     * @param certificate referencja do obiektu certyfikatu
     * 
     * @throws IllegalArgumentException
     * @throws PKIException
     *           wyjątek rzucany w momencie wystąpienia błędu podczas dodawania
     *           certyfikatu do pamięci podręcznej
     */
    @Override
    public void addCertificateToCache(X509Certificate certificate) throws PKIException {
        // Stores an iaik parse of the certificate's encoding rather than the caller's object, so
        // every cached element is an iaik.x509.X509Certificate. Duplicates by DER encoding are
        // dropped, so adding the same certificate from two stores leaves one copy. The check and
        // the insert run under the cache lock, so two threads adding the same certificate insert
        // it once. A failure to encode or to parse is reported as a PKIException with
        // EXTERNAL_EXCEPTION and the exception class name.
        if(certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        
        try {
           synchronized (this.certificateCache) {
           
                // Sprawdzenie czy certyfikat nie jest dodany
                if (this.containsCertificate(certificate, this.certificateCache)) {
                    return;
                }
                
                // Dodanie certyfikatu do cachea jako certyfikat iaik
                iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(certificate.getEncoded());
                // The cache only grows here, and it is emptied only by clearCertificateCache and
                // the store-removal methods that call it.
                this.certificateCache.add(cert);
            }
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Wyczyszczenie pamięci podręcznej certyfikatów
     */
    @Override
    public void clearCertificateCache() {
        // Empties the cache only; registered stores are untouched, and later lookups refill the
        // cache from them on demand.
        synchronized (this.certificateCache) {
            this.certificateCache.clear();
        }
    }

    // ----------------------------------------------------------------------
    // UniCertificateStoreManager -> stores
    // ----------------------------------------------------------------------
    
    /**
     * Dodaje magazyn certyfikatów.
     * 
     * @param keyStore
     *            magazyn certyfikatów
     * @param alias
     *            alias magazynu certyfikatów
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias) throws UniCertificateStoreManagerException {        
        // Registers the store as non-qualified, so containsInStores ignores it when asked for
        // qualified issuers only, and a root found only here is not flagged by the path builders.
        this.addCertificateStore(keyStore, alias, false);
    }

    /**
     * Dodaje magazyn certyfikatów.
     * 
     * @param keyStore
     *            magazyn certyfikatów
     * @param alias
     *            alias magazynu certyfikatów
     * @param qualified
     *            wystawcy w magazynie kwalifikowani?
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias, boolean qualified) throws UniCertificateStoreManagerException {
        // Both arguments are mandatory; a null argument raises IllegalArgumentException before
        // anything is logged or locked.
        if (keyStore == null)
            throw new IllegalArgumentException("Parameter keyStore is null");
        
        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");
        
        logger.debug("Dodawanie magazynu o aliasie " + alias);
        
        synchronized (this.stores) {
            // The duplicate check and the add share one critical section, so two threads
            // registering the same alias cannot both succeed; the second gets ALIAS_ALREADY_EXISTS
            // with the alias quoted. Aliases are compared case-sensitively, so CA and ca are
            // distinct.
            if (this.findStore(alias) != null) {
                throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ALIAS_ALREADY_EXISTS, "'" + alias + "'");
            }
            
            // The KeyStore is kept by reference, so entries added to it later, as loadPathFromXkms
            // does for the XKMS stores, are seen by every later lookup. The new store is searched
            // after all earlier ones.
            this.stores.add(new StoreEntry(alias, keyStore, qualified));
        }
    }

    /**
     * Zwraca magazyn certyfikatów powiązany z danym aliasem.
     * 
     * @param alias
     *            alias szukanego magazynu certyfikatów
     * 
     * @return magazyn certyfikatów lub null, jeśli alias nie jest zarejestrowany
     */
    @Override
    public KeyStore getCertificateStore(String alias) {
        // Returns the registered KeyStore object itself, so a caller that adds entries to it
        // changes what every later lookup sees; loadPathFromXkms relies on this. A null return
        // means the alias is not registered.
        if(null == alias)
            throw new IllegalArgumentException("Parameter alias is null");
        
        synchronized (this.stores) {
            StoreEntry entry = this.findStore(alias);            
            if(null != entry) {
                return entry.getKeyStore();
            }
        }
        
        return null;
        
    }

    /**
     * Akcja usuwająca magazyn o zadanym aliasie.
     * 
     * @param alias
     *            alias usuwanego magazynu
     */
    @Override
    public void removeCertificateStore(String alias) {        
        // Unlike removeStore, this always clears the whole cache, even when the alias was not
        // registered.
        if(alias == null)
            throw new IllegalArgumentException("Parameter alias is null");
        
        synchronized (this.stores) {
            StoreEntry entry = this.findStore(alias);
            
            if(null != entry) {
                this.stores.remove(entry);
            }
            
            this.clearCertificateCache();
        }
    }

    /**
     * Zwraca wszystkie certyfikaty ze wskazanego magazynu certyfikatów.
     * 
     * @param alias
     *            alias szukanego magazynu certyfikatów
     * 
     * @return kolekcja certyfikatów lub pusta kolekcja, jeśli magazynu nie
     *         odnaleziono lub nie zawiera on żadnych certyfikatów
     *         (java.security.cert.Certificate)
     */
    @Override
    public Collection<X509Certificate> getCertificates(String alias) throws PKIException {
        // A null alias is rejected inside getCertificatesFromStore; an unknown alias gives an
        // empty collection. A store access failure surfaces as a PKIException with
        // EXTERNAL_EXCEPTION.
        try {
            return this.getCertificatesFromStore(alias);
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Akcja usuwająca wszystkie magazyny.
     */
    @Override
    public void removeCertificateStores() {
        // Drops every store and the cache together under the stores lock. reset calls this first,
        // so the default aliases it registers afterwards cannot collide with earlier ones.
        synchronized (this.stores) {
            this.stores.clear();
            this.clearCertificateCache();
        }
    }

    // ----------------------------------------------------------------------
    // UniCertificateStoreManager -> get certificate(s)
    // ----------------------------------------------------------------------
    
    /**
     * Zwraca kolekcję certyfikatów wystawionych na dany podmiot. Wyszukiwanie
     * przeprowadzone jest we wszystkich dostępnych magazynach, wraz z
     * pamięcią cache.
     * 
     * @param subject
     *            obiekt reprezentujący podmiot
     * 
     * @return kolekcja certyfikatów wystawionych na dany podmiot
     *         (java.security.cert.Certificate)
     */
    @Override
    public Collection<X509Certificate> getCertificates(Principal subject) throws PKIException {
        // Merges subject matches from the cache and then from all stores into a fresh Vector,
        // dropping repeats by DER encoding. Example: the cache holds A, the stores hold A and B,
        // all issued to the subject; the result is A then B, because the store copy of A is
        // recognised as already present. The store scan also caches B, so the next call finds both
        // in the cache. An unknown subject gives an empty collection.
        try {
            Collection<X509Certificate> results = new Vector<X509Certificate>();
            Collection<X509Certificate> subResults;        
            
            // Dodanie z cacha
            synchronized (this.certificateCache) {
                // filterBySubject copies the matches into a new Vector, so the merge below
                // iterates a snapshot and does not need the cache lock.
                subResults = this.filterBySubject(subject, this.certificateCache);
            }
            
            for (X509Certificate cert : subResults) {
                this.addCertificateIfAbsent(cert, results);
            }
            
            // Dodanie z magazynów
            subResults = this.getCertificatesBySubjectInStores(subject);
            for (X509Certificate cert : subResults) {
                this.addCertificateIfAbsent(cert, results);
            }
            
            return results;
        } catch (CodingException e) {
            // Every checked failure is wrapped as a PKIException: parsing errors get CODING_ERROR,
            // and all others get EXTERNAL_EXCEPTION with the exception class name.
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca kolekcję certyfikatów wystawionych na dany podmiot ze wskazanej
     * kolekcji certyfikatów wraz z certyfikatami z pamięci cache oraz z
     * magazynów.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów do przejrzenia
     * @param subject
     *            obiekt reprezentujący podmiot
     * 
     * @return kolekcja certyfikatów wystawionych na dany podmiot
     *         (java.security.cert.Certificate)
     */
    @Override
    public Collection<X509Certificate> getCertificates(Collection<X509Certificate> certificateCollection, Principal subject) throws PKIException {
        // Like the single-argument getCertificates, but it searches the caller's collection first,
        // then the cache, then the stores, merging all hits without repeats in that search order.
        // Matches from the caller's collection are not added to the cache, unlike matches from the
        // stores. The collection must be non-null, and filterBySubject locks on it while
        // iterating.
        try {
            Collection<X509Certificate> results = new Vector<X509Certificate>();
            Collection<X509Certificate> subResults; 
            
            // Przeszukanie w kolekcji
            subResults = this.filterBySubject(subject, certificateCollection);
            
            for (X509Certificate cert : subResults) {
                this.addCertificateIfAbsent(cert, results);
            }
            
            // Dodanie z cacha
            synchronized (this.certificateCache) {
                subResults = this.filterBySubject(subject, this.certificateCache);
            }
            
            for (X509Certificate cert : subResults) {
                this.addCertificateIfAbsent(cert, results);
            }
            
            // Dodanie z magazynów
            subResults = this.getCertificatesBySubjectInStores(subject);
            for (X509Certificate cert : subResults) {
                this.addCertificateIfAbsent(cert, results);
            }
            
            return results;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    // ----
    
    /**
     * Zwraca certyfikat wystawiony przez dane CA z podanym numerem seryjnym.
     * Wyszukiwanie przeprowadzone jest we wszystkich dostępnych magazynach,
     * wraz z pamięcią cache.
     * 
     * @param caName
     *            nazwa wystawcy certyfikatu
     * @param serialNo
     *            numer seryjny certyfikatu
     * 
     * @return certyfikat wystawiony przez dane CA z podanym numerem seryjnym
     */
    @Override
    public X509Certificate getCertificate(Principal caName, BigInteger serialNo) throws PKIException {
        // Searches the cache first and the stores only on a miss. A certificate cached earlier is
        // therefore returned even if its store was since removed with clearCache false. A store
        // hit is cached by findByIssuerAndSerialInStores, and the result is null when neither
        // source has the certificate.
        try {
            X509Certificate cert = null;
            
            synchronized (this.certificateCache) {
                cert = this.findByIssuerAndSerial(caName, serialNo, this.certificateCache);
            }
            
            if(cert == null) {
                cert = this.findByIssuerAndSerialInStores(caName, serialNo);
            }
            
            return cert;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca certyfikat wystawiony przez dane CA z podanym numerem seryjnym ze
     * wskazanej kolekcji certyfikatów. Jeśli brak certyfikatów spełniajacych
     * kryterium, to przeszukiwana jest pamięć cache i magazyny.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów do przejrzenia
     * @param caName
     *            nazwa wystawcy certyfikatu
     * @param serialNo
     *            numer seryjny certyfikatu
     * 
     * @return certyfikat wystawiony przez dane CA z podanym numerem seryjnym
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, Principal caName, BigInteger serialNo) throws PKIException {
        // Searches the collection first; a hit there is copied into the cache and returned without
        // consulting the cache or the stores. Otherwise it falls back to the cache, then the
        // stores. Example: a signed document carries its signer certificate in the collection; the
        // first lookup finds it there and caches it, and a later call of the overload without a
        // collection, for the same issuer and serial, finds it in the cache.
        try {
            X509Certificate cert = null;
            
            cert = this.findByIssuerAndSerial(caName, serialNo, certificateCollection);
            
            if(cert != null) {
                // Caching the collection hit makes it available to later lookups that are not
                // given the collection.
                this.addCertificateToCache(cert);
            } else {
                synchronized (this.certificateCache) {
                    cert = this.findByIssuerAndSerial(caName, serialNo, this.certificateCache);
                }

                if(cert == null) {
                    cert = this.findByIssuerAndSerialInStores(caName, serialNo);
                }
            }
            
            return cert;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    // ----

    /**
     * Zwraca certyfikat, dla którego wyliczony skrót SHA-1 ma zadaną wartość.
     * Wyszukiwanie przeprowadzone jest we wszystkich dostępnych magazynach,
     * wraz z pamięcią cache.
     * 
     * @param digest
     *            skrót SHA-1 certyfikatu
     * 
     * @return certyfikat, dla którego wyliczony skrót SHA-1 ma zadaną wartość
     *         (java.security.cert.Certificate)
     */
    @Override
    public X509Certificate getCertificate(byte[] digest) throws PKIException {
        // Thumbprint lookup: the SHA-1 of each DER encoding is compared with digest, first in the
        // cache and then in the stores, where a hit is also cached. A null digest is rejected by
        // findByDigest with IllegalArgumentException, which is not wrapped.
        try {
            X509Certificate cert = null;
            
            synchronized (this.certificateCache) {
                cert = this.findByDigest(digest, this.certificateCache);
            }
            
            if(cert == null) {
                cert = this.findByDigestInStores(digest);
            }
             
            return cert;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca certyfikat, dla którego wyliczony skrót SHA-1 ma zadaną wartość,
     * ze wskazanej kolekcji certyfikatów. Jeśli brak certyfikatów spełniajacych
     * kryterium, to przeszukiwana jest pamięć cache i magazyny.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów do przejrzenia
     * @param digest
     *            skrót SHA-1 certyfikatu
     * 
     * @return certyfikat, dla którego wyliczony skrót SHA-1 ma zadaną wartość
     *         (java.security.cert.Certificate)
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, byte[] digest) throws PKIException {
        // Same three-level order as the other collection overloads: collection, cache, stores. A
        // collection hit is cached; a cache hit is returned as is.
        try {
            X509Certificate cert = null;
            
            cert = this.findByDigest(digest, certificateCollection);
            
            if(cert != null) {
                this.addCertificateToCache(cert);
            } else {
                synchronized (this.certificateCache) {
                    cert = this.findByDigest(digest, this.certificateCache);
                }
            
                if(cert == null) {
                    cert = this.findByDigestInStores(digest);
                }
            }
             
            return cert;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    // ----
    
    /**
     * Zwraca certyfikat CA wskazany przez identyfikator klucza wystawcy.
     * Wyszukiwanie przeprowadzone jest we wszystkich dostępnych magazynach,
     * wraz z pamięcią cache.
     * 
     * @param authorityKeyIdentifier
     *            identyfikator klucza wystawcy
     * 
     * @return certyfikat CA lub null, jeśli nie znaleziono
     */
    @Override
    public X509Certificate getCertificate(AuthorityKeyIdentifier authorityKeyIdentifier) throws PKIException {        
        // Resolves the CA certificate an AuthorityKeyIdentifier points to, in two stages. Stage
        // one matches the AKI key identifier against subject key identifiers, in the cache and
        // then in the stores. Stage two runs only when stage one found nothing or found a
        // certificate that isCaCert rejects, and it uses the issuer name and serial number carried
        // in the AKI, again cache first. A non-CA result is discarded at the end, so the method
        // returns either a CA certificate or null.
        if(authorityKeyIdentifier == null)
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        
        try {
            // 1) Wyszukiwanie po KeyIdentifier            
            X509Certificate issuerCert = null;
            
            byte[] keyIdentifier;
            
            // An AKI may omit the key identifier; then stage one is skipped and only the issuer
            // and serial can resolve it.
            if( (keyIdentifier = authorityKeyIdentifier.getKeyIdentifier()) != null ) {                
                synchronized (this.certificateCache) {
                    issuerCert = this.findBySubjectKeyIdentifier(keyIdentifier, this.certificateCache);
                }
                // Certyfikat musi istnieje i musi byc certyfikatem CA, aby zwrócic ten wynik
                if( (issuerCert == null) || ( false == CertificateUsage.isCaCert(issuerCert) ) ) {
                    // A store hit is cached even when it turns out not to be a CA, so a rejected
                    // certificate can still turn up in later cache lookups.
                    issuerCert = this.findBySubjectKeyIdentifierInStores(keyIdentifier);  
                }
            }
                       
            // Example: the AKI carries a key identifier but the CA certificate has no SKI
            // extension. Both stage-one searches return null, so this branch runs and finds the CA
            // by the issuer name and serial taken from the AKI.
            if( (issuerCert == null) || (false == CertificateUsage.isCaCert(issuerCert)) ) {                
                // 2) Wyszukiwanie po Issuer i SerialNo
                Name issuer = null;
                
                BigInteger serialNo = null;
                
                GeneralNames generalNames = null;
                
                // Of the general names in authorityCertIssuer, only directoryName entries are
                // used, and when there are several the last one wins because the loop keeps
                // overwriting issuer. Other name types, such as URIs, are ignored; if no
                // directoryName is present, issuer stays null and stage two does nothing.
                if( (generalNames = authorityKeyIdentifier.getAuthorityCertIssuer()) != null ) {
                    Enumeration<GeneralName> en =  generalNames.getNames();
                    
                    if(en != null) {
                        while(en.hasMoreElements()) {
                            GeneralName currGeneralName = en.nextElement();
                            if(currGeneralName.getType() == GeneralName.directoryName) {
                                issuer = (Name) currGeneralName.getName();
                            }
                        }
                    }
                }
      
                // The issuer and the serial are only usable together; if either is missing, stage
                // two is skipped.
                serialNo = authorityKeyIdentifier.getAuthorityCertSerialNumber();
    
                if( (issuer != null) && (serialNo != null) ) {
                    synchronized (this.certificateCache) {
                        // The AKI issuer name is compared against the certificate's issuer,
                        // because the AKI identifies the issuer CA's certificate by its issuer and serial.
                        issuerCert = this.findByIssuerAndSerial(issuer, serialNo, this.certificateCache);
                    }
                    // Certyfikat musi istnieje i musi byc certyfikatem CA, aby zwrócic ten wynik
                    if( (issuerCert == null) || ( false == CertificateUsage.isCaCert(issuerCert) ) ) {
                        // The store hit is cached by findByIssuerAndSerialInStores whether or not
                        // it passes the final CA check.
                        issuerCert = this.findByIssuerAndSerialInStores(issuer, serialNo);  
                    }
                }    
            }
            
            // Final filter: whatever the stages produced, a certificate that isCaCert rejects is
            // replaced by null, so callers can treat any non-null result as a CA certificate.
            if(issuerCert != null) {
                if(false == CertificateUsage.isCaCert(issuerCert)) {
                     issuerCert = null;
                }
            }
            
            return issuerCert;
            
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca certyfikat CA wskazany przez identyfikator klucza wystawcy ze
     * wskazanej kolekcji certyfikatów. Jeśli brak certyfikatów spełniajacych
     * kryterium, to przeszukiwana jest pamięć cache i magazyny.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów do przejrzenia
     * @param authorityKeyIdentifier
     *            identyfikator klucza wystawcy
     * 
     * @return certyfikat CA lub null, jeśli nie znaleziono
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, AuthorityKeyIdentifier authorityKeyIdentifier) throws UniCertificateStoreManagerException, PKIException {        
        // Same two-stage resolution as the AKI overload without a collection, but each stage tries
        // the caller's collection first. A CA certificate found in the collection is cached and
        // ends that stage; otherwise the cache and then the stores are searched. A non-CA hit from
        // the collection is not cached.
        if(authorityKeyIdentifier == null)
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        
        try {
            // 1) Wyszukiwanie po KeyIdentifier            
            X509Certificate issuerCert = null;
            
            byte[] keyIdentifier;
            
            if( (keyIdentifier = authorityKeyIdentifier.getKeyIdentifier()) != null ) {                
                issuerCert = this.findBySubjectKeyIdentifier(keyIdentifier, certificateCollection);
                
                // Certyfikat musi istnieje i musi byc certyfikatem CA, aby zwrócic ten wynik
                if( (issuerCert != null) && CertificateUsage.isCaCert(issuerCert) ) {
                    // Only collection hits that pass isCaCert reach the cache here, unlike store
                    // hits, which are cached by the store scans themselves.
                    this.addCertificateToCache(issuerCert);  
                } else {
                    synchronized (this.certificateCache) {
                        issuerCert = this.findBySubjectKeyIdentifier(keyIdentifier, this.certificateCache);
                    }
                    
                    if( (issuerCert == null) || ( false == CertificateUsage.isCaCert(issuerCert) ) ) {
                        issuerCert = this.findBySubjectKeyIdentifierInStores(keyIdentifier);  
                    }
                }
            }
                       
            if( (issuerCert == null) || ( false == CertificateUsage.isCaCert(issuerCert) ) ) {                
                // 2) Wyszukiwanie po Issuer i SerialNo
                Name issuer = null;
                
                BigInteger serialNo = null;
                
               // The same directoryName rule applies as in the other overload: the last
               // directoryName entry is the one used.
               if (authorityKeyIdentifier.getAuthorityCertIssuer() != null) {
                   Enumeration<GeneralName> en = authorityKeyIdentifier.getAuthorityCertIssuer().getNames();
                   
                   if(en != null) {
                       while(en.hasMoreElements()) {
                           GeneralName currGeneralName = en.nextElement();
                           if(currGeneralName.getType() == GeneralName.directoryName) {
                               issuer = (Name) currGeneralName.getName();
                           }
                       }
                   }
               }
                serialNo = authorityKeyIdentifier.getAuthorityCertSerialNumber();
    
                // Each step runs only if the one before gave no CA certificate: collection, then
                // cache, then stores.
                if( (issuer != null) && (serialNo != null) ) {
                    issuerCert = this.findByIssuerAndSerial(issuer, serialNo, certificateCollection);  
                    if( (issuerCert != null) && CertificateUsage.isCaCert(issuerCert) ) {
                        // Certyfikat musi istnieje i musi byc certyfikatem CA, aby zwrócic ten wynik
                        this.addCertificateToCache(issuerCert);  
                    } else {
                        synchronized (this.certificateCache) {
                            issuerCert = this.findByIssuerAndSerial(issuer, serialNo, this.certificateCache);
                        }
                       
                        if( (issuerCert == null) || ( false == CertificateUsage.isCaCert(issuerCert) ) ) {
                            issuerCert = this.findByIssuerAndSerialInStores(issuer, serialNo);  
                        }
                    }
                }    
            }
            
            // Same final filter as the other overload: a non-CA result becomes null.
            if(issuerCert != null) {
                if(false == CertificateUsage.isCaCert(issuerCert)) {
                     issuerCert = null;
                }
            }
            
            return issuerCert;
            
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
    
    // ----
    
    /**
     * Zwraca pierwszy certyfikat spełniający kryteria zawarte w identyfikatorze
     * certyfikatu. Wyszukiwanie przeprowadzone jest we wszystkich dostępnych
     * magazynach, wraz z pamięcią cache.
     * 
     *@param certificateIdentifier
     *            identyfikator certyfikatu
     * 
     * @return pierwszy certyfikat spełniający kryteria zawarte w identyfikatorze
     *         certyfikatu
     * @throws PKIException
     */
    @Override
    public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) throws UniCertificateStoreManagerException, PKIException {
        // Returns the first certificate that identifiesCert accepts, searching the cache first and
        // then the stores; a store hit is cached. A null identifier is rejected with
        // IllegalArgumentException by the search helpers.
        try {
            X509Certificate cert = null;
            
            synchronized (this.certificateCache) {
                cert = this.findByIdentifier(certificateIdentifier, this.certificateCache);
            }
            
            if(cert == null) {
                cert = this.findByIdentifierInStores(certificateIdentifier);
            }
            
            return cert;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca pierwszy certyfikat spelniajacy kryteria zawarte w identyfikatorze
     * certyfikatu ze wskazanej kolekcji certyfikatów. Jeśli brak certyfikatów
     * spełniajacych kryterium, to przeszukiwana jest pamięć cache i magazyny.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów do przejrzenia
     * @param certificateIdentifier
     *            identyfikator certyfikatu
     * 
     * @return pierwszy certyfikat spełniający kryteria zawarte w identyfikatorze
     *         certyfikatu
     * @throws PKIException
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, CertificateIdentifier certificateIdentifier) throws UniCertificateStoreManagerException, PKIException {
        // Searches the collection, then the cache, then the stores; a collection hit is cached
        // before it is returned.
        try {
            X509Certificate cert = null;
            
            cert = this.findByIdentifier(certificateIdentifier, certificateCollection);
            
            if(cert != null) {
               this.addCertificateToCache(cert);
            } else {
                synchronized (this.certificateCache) {
                    cert = this.findByIdentifier(certificateIdentifier, this.certificateCache);
                }

                if(cert == null) {
                    cert = this.findByIdentifierInStores(certificateIdentifier);
                }
            }
            
            return cert;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
    
    // ----
    
    /**
     * Zwraca pierwszy certyfikat wystawcy podanego certyfikatu wyszukiwany w
     * pamięci cache oraz we wszystkich dostępnych magazynach.
     * 
     * @param cert
     *            certyfikat, dla którego ma być wyszukany wystawca
     * 
     * @return certyfikat wystawcy
     * @throws UniCertificateStoreManagerException
     *            Exeption thrown in case of error
     * @throws PKIException
     */
    @Override
    public X509Certificate getIssuerCertificate(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {        
        // Walks one step up a chain: it returns the first certificate that isLegalIssuer accepts
        // as the issuer, from the cache and then from the stores, and caches a store hit. Null
        // means no known issuer, which the path builders treat as the end of the walk. The cache
        // scan takes the cache lock inside findIssuerInCollection.
        if(cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
               
        X509Certificate issuerCert = null;
        
        try {            
            // Przeszukanie w cache'u
            issuerCert = this.findIssuerInCollection(cert, this.certificateCache);
            if(null == issuerCert) {
                // Only reached on a cache miss; the store hit is cached by findIssuerInStores, so
                // the next certificate from the same CA is resolved from the cache.
                issuerCert = this.findIssuerInStores(cert);
            }
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
            
        return issuerCert;
    }

    /**
     * Zwraca pierwszy certyfikat wystawcy podanego certyfikatu ze wskazanej
     * kolekcji. Jeśli certyfikat wystawcy nie istnieje, to sprawdzana jest
     * pamięć cache, a następnie magazyny.
     * 
     * @param certificateCollection
     *            kolekcja certyfikatów
     * @param cert
     *            certyfikat, dla którego ma być wyszukany wystawca
     * 
     * @return certyfikat wystawcy
     * @throws UniCertificateStoreManagerException
     *            Exeption thrown in case of error
     * @throws PKIException
     */
    @Override
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificateCollection, X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // Searches the collection first, then the cache, then the stores. Unlike the other
        // collection overloads, an issuer found in the caller's collection is not copied into the
        // cache. Example: for an end-entity certificate whose CA certificate arrived with a signed
        // message, passing the message's certificates finds the CA there even though no store
        // holds it.
        if(certificateCollection == null)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        
        if(cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
               
        X509Certificate issuerCert = null;
        
        try {            
            // Przeszukanie w certificateCollection
            issuerCert = this.findIssuerInCollection(cert, certificateCollection);
            if(null == issuerCert) {
                // Przeszukanie w cache'u
                issuerCert = this.findIssuerInCollection(cert, this.certificateCache);
                if(null == issuerCert) {
                    issuerCert = this.findIssuerInStores(cert);
                }
            }
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
            
        return issuerCert;
    }

    /**
     * Metoda szukająca klucza prywatnego stanowiącego parę z kluczem
     * publicznym podanego certyfikatu. Najpierw wyszukiwane jest po aliasie,
     * a następnie po kluczu publicznym.
     * 
     * @param certificate
     *            certyfikat, dla którego szukany jest klucz prywatny
     * @param password
     *            hasło dostępu do klucza prywatnego
     * @return klucz prywatny lub null, jeśli nie znaleziono
     */
    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] password) throws PKIException {
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if(logger.isDebugEnabled()) {
            // Looks for the private key that matches certificate's public key, store by store in
            // registration order, and returns the result from the first store that yields one.
            // Within each store up to three strategies run in turn until one succeeds: the alias
            // that getCertificateAlias reports for the certificate, then a scan of every key
            // alias, then, for PKCS#11 token stores, a map from certificate to alias. Every
            // candidate must pass KeyUtils.isKeyPair against the certificate's public key. The
            // same password is used for every key entry.
            logger.debug("Przeszukiwanie magazynów w poszukiwaniu klucza prywatnego (" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + ")");
        }
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        
        try {
            // ----------------------------------------------------------------------
            // Przeglądanie magazynów
            // ----------------------------------------------------------------------
            PrivateKey privKey = null;
            // The stores lock is held throughout, including while keys are read from tokens, so
            // registering or removing stores waits for the whole search.
            synchronized (this.stores) {                
                for (StoreEntry entry : this.stores) {                    
                    KeyStore keyStore = entry.getKeyStore();
                    
                    logger.debug("Przeszkiwanie magazynu o aliasie " + entry.getAlias());
                    
                    // Znajdź alias certyfikatu                   
                    logger.debug("Szukanie aliasu obiektu zawierającego podany certyfikat");
                    // getCertificateAlias finds the entry whose trusted certificate, or the first
                    // certificate of whose key-entry chain, equals the given certificate; null
                    // means this store holds no such entry.
                    String certAlias = keyStore.getCertificateAlias(certificate);
                    if(null == certAlias) {
                        logger.debug("Żaden obiekt magazynu certyfikatów nie zawiera podanego certyfikatu");
                    } else {
                        // Alias istnieje sprawdz czy istnieje pod nim para kluczy
                        logger.debug("Znaleziony obiekt (alias: " + certAlias + ") zawierający podany certyfikat");
                        // Only key entries can hold a private key; a trusted-certificate entry
                        // under this alias falls through to the alias scan below.
                        if(keyStore.isKeyEntry(certAlias)) {
                            Key key = keyStore.getKey(certAlias, password);
                            if(key != null) {
                                logger.debug("Znaleziony obiekt zawiera klucz");
                                // getKey can also return a secret key for some store types, which
                                // is why the key type is checked before the pairing test.
                                if(key instanceof PrivateKey) {
                                    logger.debug("Klucz jest prywatny");
                                    // The pairing check rejects an alias whose key belongs to a
                                    // different certificate, so a mislabeled entry never yields a
                                    // key.
                                    if(KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)){ 
                                        logger.debug("Klucze stanowią parę");
                                        privKey = (PrivateKey) key;
                                    } else {
                                        logger.debug("Klucze nie stanowią pary");
                                    }
                                } else {
                                    logger.debug("Klucz nie jest prywatny");
                                }
                            } else {
                                logger.debug("Znaleziony obiekt nie zawiera klucza");
                            }
                        } else {
                            logger.debug("Znaleziony alias {} nie jest aliasem klucza", certAlias);
                        }
                    } 
                    
                    // W wyniku do tej pory nie znaleziono -- wyszukiwanie po kluczu publicznym
                    if(null == privKey) {
                        // Fallback scan over every key entry with the same password. The loop does
                        // not stop at a match, so if several keys pair with the certificate, the
                        // last one enumerated is kept. A key that cannot be recovered with the
                        // password raises UnrecoverableKeyException, which ends the whole search
                        // as a PKIException.
                        logger.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        // Iterowanie po aliasach
                        Enumeration<String> aliases = keyStore.aliases();
                        while(aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            
                            logger.debug("Znaleziono alias: " + alias);
                            
                            if(keyStore.isKeyEntry(alias)) {
                                // Pobierz klucz
                                Key key = keyStore.getKey(alias, password);
                                if(key != null) {
                                    logger.debug("Alias " + alias + " zawiera klucz");
                                    if(key instanceof PrivateKey) {
                                        logger.debug("Klucz jest prywatny");
                                        if(KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)){ 
                                            logger.debug("Klucze stanowią parę");
                                            privKey = (PrivateKey) key;
                                        } else {
                                            logger.debug("Klucze nie stanowią pary");
                                        }
                                    } else {
                                        logger.debug("Klucz nie jest prywatny");
                                    }
                                } else {
                                    logger.debug("Alias " + alias + " nie zawiera klucza");
                                }
                            } else {
                                logger.debug("Znaleziony alias {} nie jest aliasem klucza", alias);
                            }
                        }
                    }
                    // Dla magazynów tokenów alias szukany jest przez mapę certyfikat -> alias
                    if(null == privKey && keyStore instanceof TokenKeyStore) {
                        // Token stores get a third attempt: the certificate of each alias is
                        // mapped to that alias, and the map is read with the given certificate.
                        // The lookup relies on Certificate.equals and hashCode, which are based on
                        // the encoded form, so an equal certificate decoded elsewhere still finds
                        // its alias.
                        logger.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        // Iterowanie po aliasach
                        Map<X509Certificate, String> certsMap = new HashMap<X509Certificate, String>();
                        Enumeration<String> aliases = keyStore.aliases();
                        while(aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();                          
                            Certificate tmp = keyStore.getCertificate(alias);
                            if (tmp != null) {
                                X509Certificate cert = (X509Certificate) tmp;
                                // If two aliases hold the same certificate, the later one in the
                                // enumeration replaces the earlier in the map.
                                certsMap.put(cert, alias);
                            }
                        }
                        String alias = (String) certsMap.get(certificate);
                        // Pobierz klucz
                        Key key = keyStore.getKey(alias, password);
                        if(key != null) {
                            logger.debug("Alias " + alias + " zawiera klucz");
                            if(key instanceof PrivateKey) {
                                logger.debug("Klucz jest prywatny");
                                if(KeyUtils.isKeyPair(key, certificate.getPublicKey(), false)){ 
                                    logger.debug("Klucze stanowią parę");
                                    privKey = (PrivateKey) key;
                                } else {
                                    logger.debug("Klucze nie stanowią pary");
                                }
                            } else {
                                logger.debug("Klucz nie jest prywatny");
                            }
                        } else {
                            logger.debug("Alias " + alias + " nie zawiera klucza");
                        }
                    }
                    
                    // A key from any strategy ends the search at this store; otherwise the next
                    // store is tried.
                    if(null == privKey) {
                        logger.debug("W magazynie certyfikatów o aliasie " + entry.getAlias() + " nie znaleziono poszukiwanego klucza");
                    } else {
                        logger.debug("W magazynie certyfikatów o aliasie " + entry.getAlias() + " znaleziono poszukiwany klucz");
                        return privKey;
                    }
                }
            }
            // Nie znaleziono
            logger.debug("W magazynie certyfikatów nie znaleziono poszukiwanego klucza");
            // Null after all stores means no store holds a key that pairs with the certificate
            // under this password.
            return null;
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UnrecoverableKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    // ----
    
    /**
     * Metoda sprawdzająca czy podany certyfikat znajduje się w znanych
     * magazynach
     * 
     * @param cert
     *            certyfikat do sprawdzenia
     * @return true jeśli certyfikat znajduje się w magazynach
     */
    @Override
    public boolean findCertificate(X509Certificate cert) throws PKIException {
        // Searches every store, qualified or not. The cache is not consulted, so a certificate
        // that is only cached is not reported as present.
        return findCertificate(cert, false);
    }
    
    /**
     * Metoda sprawdzająca czy podany certyfikat znajduje się w magazynach wystawców kwalifikowanych
     * 
     * @param cert
     *            certyfikat do sprawdzenia
     * @return true jeśli certyfikat znajduje się w magazynach wystawców kwalifikowanych
     */
    @Override
    public boolean findCertificate(X509Certificate cert, boolean qualifiedIssuersOnly) throws PKIException {
        // Delegates to containsInStores. The path builders call this with true to decide whether a
        // self-issued end of a path sits in a qualified store; the graph builder calls the
        // one-argument form to accept a non-qualified root only if some store holds it.
        if(logger.isDebugEnabled()) {
            logger.debug("Wyszukiwanie w magazynach certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        
        try {
            return this.containsInStores(cert, qualifiedIssuersOnly);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda zwracająca ścieżkę certyfikacji, która bazuje na zaufanych
     * magazynach.
     * 
     * @param cert
     *            certyfikat, dla którego ma być budowana ścieżka certyfikacji
     * @return obiekt <code>CertificationPath</code> zawierający listę
     *         certyfikatów tworzących ścieżkę
     */
    @Override
    public CertificationPath getCertificationPath(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // Builds the path from the stores. On either failure type it tries to fetch the chain over
        // XKMS into the XKMS stores and, if that reports success, builds once more. If XKMS is
        // disabled or fails, the first exception is rethrown unchanged, and a failure of the
        // second build goes to the caller. Example: a certificate whose intermediate CA is in no
        // store fails with CERTIFICATE_NOT_FOUND; XKMS returns the intermediate, it is stored in
        // XKMS-CA, and the second build finds it through the ordinary store scan.
        try {
            return buildCertificationPath(cert);
        } catch (UniCertificateStoreManagerException e) {
            if (!loadPathFromXkms(cert)) {
                throw e;
            }
        } catch (PKIException e) {
            if (!loadPathFromXkms(cert)) {
                throw e;
            }
        }
        
        // Kolejna próba zbudowania ścieżki
        return buildCertificationPath(cert);
    }
    
    /**
     * Pobiera ścieżkę certyfikacji przez XKMS i dodaje brakujące certyfikaty
     * do magazynów XKMS oraz ich polityki do zaufanych polityk.
     */
    private boolean loadPathFromXkms(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // Returns false without any network call when XKMS is disabled. Otherwise it asks the XKMS
        // service named by a system property for the certificate's path. Each path certificate not
        // yet in any store goes into XKMS-QCA when the service marks the path as qualified, or
        // into XKMS-CA otherwise, under its subject friendly name, and the policy OIDs of every
        // path certificate are added to the set from getDefaultPolicySet. Any exception is logged
        // and turns into false.
        if (!isXkmsEnabled()) {
            return false;
        }
            
        Set defaultPolicySet = CertPoliciesProcessor.getDefaultPolicySet();
        try {
            final String XKMS_URL = System.getProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl",
                "https://xkms.example/xkms");
            logger.info("Próba pobrania ścieżki certyfikatu przez XKMS " + XKMS_URL);
            XKMS xkms = new XKMS();
            CertPathFromXKMS qcp = xkms.verifyCertificateXKMS(cert, XKMS_URL);
            // A null answer or a null certificate list still counts as success, which leads
            // getCertificationPath to its second build attempt.
            if (qcp != null) {
                List xkmsCerts = qcp.getCerts();
                if (xkmsCerts != null) {
                    for (X509Certificate certPathCert : (List<X509Certificate>) xkmsCerts) {
                        // A certificate with the same public key as the target is not stored, so
                        // the target is never filed as a CA; its policies are still collected
                        // below.
                        if (!cert.getPublicKey().equals(certPathCert.getPublicKey())) {
                            if (!findCertificate(certPathCert)) {
                                // XKMS-CA and XKMS-QCA exist only after reset ran with XKMS or
                                // additional key stores enabled; certificates put there are found
                                // by every later store scan.
                                KeyStore ks = qcp.isIsQualified() ?
                                    getCertificateStore("XKMS-QCA") : getCertificateStore("XKMS-CA");
                                ks.setCertificateEntry(CertificateInfoUtil.getSubjectFriendlyName(certPathCert), certPathCert);
                            }
                        }
                        try {
                            // Policy OIDs are read from an iaik conversion of the certificate; a
                            // conversion failure is logged and only that certificate's policies
                            // are skipped.
                            Vector policiesOID = Certs.getPoliciesOID(ESSUtil.convertCertificate(certPathCert));
                            if (policiesOID != null) {
                                for (int i = 0; i < policiesOID.size(); i++) {
                                    logger.info("Dodanie do zaufanych polityk certyfikacji: " + (String) policiesOID.get(i));
                                    defaultPolicySet.add(policiesOID.get(i));
                                }
                            }
                        } catch (CertificateException e) {
                            logger.error("", e);
                        }
                    }
                }
            }
            
            return true;
        } catch (Exception e) {
            logger.error("Błąd pobierania ścieżki certyfikacji przez XKMS", e);
            return false;
        }
    }
    
    /**
     * The property is looked up on every call rather than once. BooleanUtils.toBoolean accepts
     * true, on or yes in any letter case; anything else, including the default, means disabled.
     */
    public boolean isXkmsEnabled() {
        return BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled", "false"));
    }
    
    /**
     * Either this flag or isXkmsEnabled makes reset register the empty XKMS-CA and XKMS-QCA
     * stores.
     */
    public boolean isAdditionalKeyStoresEnabled() {
        return BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores", "false"));
    }
    
    /**
     * Walks from cert upward through getIssuerCertificate until it reaches a self-issued
     * certificate or a missing issuer. Example: for EE issued by CA issued by ROOT, the first pass
     * adds EE and finds CA, the second adds CA and finds ROOT, and the third sees ROOT pass
     * isLegalIssuer against itself and adds it as root, flagged by whether a qualified store holds
     * it. If an issuer is missing, the loop ends without adding a root, and when isComplete then
     * reports false, the error names the issuer of the certificate that getRootCertificate
     * returns.
     */
    private CertificationPath buildCertificationPath(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        
        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");
        
        X509Certificate currCert = cert;
        CertificationPath path = new CertificationPath();
        
        try {
            // ----------------------------------------------------------------------
            // Budowanie ścieżki certyfikacji
            // Przemieszczanie się po łańcuchu certyfikatów
            // ----------------------------------------------------------------------
            while (null != currCert) {
                // isLegalIssuer(c, c) tests whether c could have issued itself, which is the
                // loop's only stop condition besides a missing issuer; every other certificate is
                // added and then replaced by its issuer.
                if (CertificateUsage.isLegalIssuer(currCert, currCert)) {
                    // Certyfikat jest certyfikatem wystawcy kończącego
                    logger.debug("Certyfikat jest certyfikatem końcowym");

                    // ----------------------------------------------------------------------
                    // Dodaj do ścieżki certyfikat wystawcy końcowego
                    // ----------------------------------------------------------------------
                    path.addRootCertificate(currCert, this.findCertificate(currCert, true));
                    break;
                } else {
                    path.addCertificate(currCert);
                    logger.debug("Dodano do ścieżki certyfikat: {}" , currCert.getSubjectX500Principal().toString());
                    
                    // ----------------------------------------------------------------------
                    // Uzyskaj wystawce biążącego certyfikatu
                    // ----------------------------------------------------------------------
                    currCert = this.getIssuerCertificate(currCert);
                }
            }
            
            // ----------------------------------------------------------------------
            // Sprawdzanie ściežki certyfikacji pod katem niezgodnych pathLenConstraints
            // ----------------------------------------------------------------------
            CertificateUsage.checkPathLenConstraintObedience(path);
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        
        if(false == path.isComplete()) {
            // The log names the target, the last certificate reached, and the issuer that could
            // not be found; the exception carries only that issuer's name.
            logger.error("Nie można zbudować pełnej ścieżki certyfikacji certyfikatu: {}, ostatni certyfikat w ścieżce: {}, nieznaleziony certyfikat: {}", path.getTargetCertificate().getSubjectX500Principal().toString(), path.getRootCertificate().getSubjectX500Principal().toString(), path.getRootCertificate().getIssuerX500Principal().toString());
            throw new UniCertificateStoreManagerException(
                PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, 
                path.getRootCertificate().getIssuerX500Principal().toString());
        }
        
        // Policy checking runs unless the disableCertificationPolicyCheck property is true. The
        // other builders that check policies do so unconditionally.
        boolean checkPolicies =
        	!BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableCertificationPolicyCheck", "false"));
        if (checkPolicies) {
        	CertPoliciesProcessor certPoliciesProcessor = new CertPoliciesProcessor();
            try {
                certPoliciesProcessor.checkPoliciesInPath(path);
           } catch (CertPoliciesException e) {
               throw new PKIException(e);
            } catch (CertificateException e) {
                throw new PKIException(e);
            }
        }

        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return path;
    }
    
    /**
     * Budowanie ścieżki certyfikacji bazując na kolekcji certyfikatów oraz
     * magazynach certyfikatów.
     * 
     * @param certificateCollection
     *            pula certyfikatów tworzących ścieżkę certyfikacji
     * @param cert
     *            certyfikat bazowy
     * @return ścieżka certyfikacji
     * @throws UniCertificateStoreManagerException
     *            jeżeli ścieżka nie może zostać zbudowana
     */
    @Override
    public CertificationPath getCertificationPath(Collection<X509Certificate> certificateCollection, X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if (cert == null) {
            // Same upward walk as buildCertificationPath, but each issuer is sought in the
            // caller's collection before the cache and the stores, so a chain shipped with a
            // document can complete a path that the stores alone cannot. There is no XKMS
            // fallback, and the policy check always runs, with any exception it raises wrapped as
            // a PKIException.
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        
        if(certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        
        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");
        
        X509Certificate currCert = cert;
        CertificationPath path = new CertificationPath();
        
        try {
            // ----------------------------------------------------------------------
            // Budowanie ścieżki certyfikacji
            // Przemieszczanie się po łańcuchu certyfikatów ze wskazaniem kolekcji, w
            // sytuacji gdy
            // żaden magazyn nie będzie posiadał odpowiedniego wystawcy.
            // ----------------------------------------------------------------------
            while (null != currCert) {
                // The stop test is the same as in buildCertificationPath, and the root is again
                // flagged by a lookup in the qualified stores.
                if (CertificateUsage.isLegalIssuer(currCert, currCert)) {
                    // Certyfikat jest certyfikatem wystawcy kończącego
                    logger.debug("Certyfikat jest certyfikatem końcowym");

                    // ----------------------------------------------------------------------
                    // Dodaj do ścieżki certyfikat wystawcy końcowego
                    // ----------------------------------------------------------------------
                    path.addRootCertificate(currCert, this.findCertificate(currCert, true));
                    break;
                } else {
                    path.addCertificate(currCert);
                    logger.debug("Dodano certyfikat do ścieżki");
                    
                    // ----------------------------------------------------------------------
                    // Uzyskaj wystawce biążącego certyfikatu
                    // ----------------------------------------------------------------------
                    currCert = this.getIssuerCertificate(certificateCollection, currCert);
                }
            }
            
            // ----------------------------------------------------------------------
            // Sprawdzenie ścieżki pod kątem niezgodnych definicji pathLenConstraint
            // ----------------------------------------------------------------------
            CertificateUsage.checkPathLenConstraintObedience(path);
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        
        // An incomplete path is reported with the issuer DN of the certificate that
        // getRootCertificate returns, the link that could not be found anywhere.
        if(false == path.isComplete()) {
            logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new UniCertificateStoreManagerException(
                PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, 
                path.getRootCertificate().getIssuerDN().getName());
        }
        
        CertPoliciesProcessor certPoliciesProcessor = new CertPoliciesProcessor();
        try {
            certPoliciesProcessor.checkPoliciesInPath(path);
        } catch (Exception e) {
            throw new PKIException(e);
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return path;
    }
    
    /**
     * Budowanie ścieżki certyfikacji bazując wyłącznie na kolekcji certyfikatów.
     * 
     * @param certificateCollection
     *            pula certyfikatów tworzących ścieżkę certyfikacji
     * @param cert
     *            certyfikat bazowy
     * @return ścieżka certyfikacji
     * @throws UniCertificateStoreManagerException
     *            jeżeli ścieżka nie może zostać zbudowana
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection, X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if (cert == null) {
            // Walks upward using only the caller's collection, with no cache and no stores, and
            // adds the root with false where the store-based builders pass the result of the
            // qualified-store lookup. When a non-self-issued certificate has no issuer in the
            // collection, the loop ends and the incomplete-path error follows.
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        
        if(certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        
        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");
        
        X509Certificate currCert = cert;
        X509Certificate prevCert = null;
        CertificationPath path = new CertificationPath();
        
        try {
            // ----------------------------------------------------------------------
            // Budowanie ścieżki certyfikacji
            // Przemieszczanie się po łańcuchu certyfikatów bazującym na
            // certificateCollection
            // ----------------------------------------------------------------------
            while (null != currCert) {
                // prevCert holds the certificate just handled, whose issuer is looked up at the
                // end of the pass; findIssuerInCollection also neither caches nor reads the cache.
                prevCert = currCert;
                if (CertificateUsage.isLegalIssuer(currCert, currCert)) {
                    // Certyfikat jest certyfikatem wystawcy kończącego
                    logger.debug("Certyfikat jest certyfikatem końcowym");

                    // ----------------------------------------------------------------------
                    // Dodaj do ścieżki certyfikat wystawcy końcowego
                    // ----------------------------------------------------------------------
                    path.addRootCertificate(currCert, false);
                    break;
                } else {
                    path.addCertificate(currCert);
                    logger.debug("Dodano certyfikat do ścieżki");
                    
                    // ----------------------------------------------------------------------
                    // Uzyskaj wystawce biążącego certyfikatu
                    // ----------------------------------------------------------------------
                    currCert = this.findIssuerInCollection(prevCert, certificateCollection);
                }
            }
            
            // ----------------------------------------------------------------------
            // Sprawdzenie ścieżki pod kątem niezgodnych definicji pathLenConstraint
            // ----------------------------------------------------------------------
            CertificateUsage.checkPathLenConstraintObedience(path);
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        
        if(false == path.isComplete()) {
            logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new UniCertificateStoreManagerException(
                PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, 
                path.getRootCertificate().getIssuerDN().getName());
        }
        
        CertPoliciesProcessor certPoliciesProcessor = new CertPoliciesProcessor();
        try {
            certPoliciesProcessor.checkPoliciesInPath(path);
        } catch (Exception e) {
            throw new PKIException(e);
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return path;
    }
    
    /**
     * Budowanie grafu certyfikatów tworzenia ścieżki certyfikacji.
     * 
     * @param certificateCollection
     *            pula certyfikatów z których budowana jest ścieżka certyfikacji
     * @return ściezka certyfikacji
     * @throws UniCertificateStoreManagerException
     *            jeżeli ścieżki nie dało się zbudować lub nie jest zaufana
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection) throws UniCertificateStoreManagerException, PKIException {
        // ----------------------------------------------------------------------
        // Walidacja parametrów
        // ----------------------------------------------------------------------
        if (certificateCollection == null) {
            // Assembles a path from an unordered set of certificates by growing a chain one
            // certificate per pass. The first pass seeds the path with the first certificate in
            // iteration order. Each later pass takes the first remaining certificate that either
            // issued the current root end, while the path is still incomplete, or was issued by
            // the current target. Building stops when a pass adds nothing or the list runs out;
            // leftover certificates that link to neither end are ignored.
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        
        logger.debug("Tworzenie ścieżki certyfikacji z podanych certyfikatów");
        
        List<X509Certificate> nodes = new ArrayList<X509Certificate>();
        // Works on a copy, so the removals below never change the caller's collection.
        nodes.addAll(certificateCollection);
        
        CertificationPath path = new CertificationPath();
        try {
            // ----------------------------------------------------------------------
            // Iteracja dopóki lista nie jest pusta
            // ----------------------------------------------------------------------
            outter : while (nodes.size() > 0) {
                logger.debug("Przeglądanie listy certyfikatów (" + nodes.size() + " certyfikatów)");
                
                boolean addedSomething = false;
                // Kiedy nie będzie żadnego rozszerzenia to znaczy że zakończono budowanie
                // ściezki
                for (X509Certificate certificate : nodes) {
                    // Example: with nodes [CA, EE, ROOT], the first pass seeds the path with CA
                    // whatever its place in the chain; later passes can add ROOT above it and EE
                    // below it, in whichever order the scans meet them.
                    if (path.isEmpty()) {
                        // ----------------------------------------------------------------------
                        // Dodaj pierwszy certyfikat
                        // ----------------------------------------------------------------------
                        logger.debug("Ścieżka certyfikacji jest pusta");

                        logger.debug("Dodawanie pierwszego certyfikatu do ścieżki");
                        
                        logger.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                        if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                            logger.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                            logger.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                            path.addRootCertificate(certificate, this.findCertificate(certificate, true));
                        } else {
                            logger.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                            logger.debug("Dodanie certyfikatu do budowanej ścieżki");
                            path.addCertificate(certificate);
                        }
                        // Removing from nodes inside the for-each is followed at once by break,
                        // which leaves the loop before the iterator can detect the change and
                        // throw ConcurrentModificationException; the outer while then starts a
                        // fresh scan.
                        nodes.remove(certificate);
                        addedSomething = true;
                        break;
                    } else {
                        if(!path.isComplete()) {
                            logger.debug("Ścieżka certyfikacji nie zawiera certyfikatu wystawcy końcowego");
                            
                            // ----------------------------------------------------------------------
                            // Dodaj certyfikaty wystawiające indywidualne certyfikaty
                            // ----------------------------------------------------------------------
                            // Gdy scieżka nie jest jeszcze kompletna, należy
                            // sprawdzić czy bieżący
                            // certyfikat jest wystawca ostatniego certyfikatu w ścieżce
                            if (CertificateUsage.isLegalIssuer(certificate, path.getRootCertificate())) {
                                logger.debug("Dodawanie do ścieżki certyfikatu wystawcy pierwszego certyfikatu w ścieżce");
                                
                                logger.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                                if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                                    logger.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                                    logger.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                                    // A self-issued issuer closes the path at the top, flagged by
                                    // whether a qualified store holds it.
                                    path.addRootCertificate(certificate, this.findCertificate(certificate, true));
                                } else {
                                    logger.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                                    logger.debug("Dodanie certyfikatu do budowanej ścieżki");
                                    path.addCertificate(certificate);
                                }
                                
                                nodes.remove(certificate);
                                addedSomething = true;
                                break;
                            }
                        } else {
                            logger.debug("Ścieżka certyfikacji zawiera certyfikat wystawcy końcowego");
                        }

                        // ----------------------------------------------------------------------
                        // Dodaj certyfikaty wystawione na indywidualne certyfikaty
                        // ----------------------------------------------------------------------
                        // Sprawdzenie czy bieżący certyfikat jest wystawiony przez
                        // właściciela ostatniego certyfikatu w ścieżce
                        if (CertificateUsage.isLegalIssuer(path.getTargetCertificate(), certificate)) {
                            logger.debug("Dodawanie do ścieżki certyfikatu wystawionego przez właściciela ostatniego certyfikatu w ścieżce");
                            
                            path.addTargetCertificate(certificate);
                            
                            nodes.remove(certificate);
                            addedSomething = true;
                            break;
                        }
                    }
                }
                
                // A pass with no addition means no remaining certificate links to either end, so
                // further passes would change nothing.
                if(!addedSomething) {
                    // Nie zostało dodane żadne rozszerzenie
                    logger.debug("Nie dodano żadnego certyfikatu. Koniec budowania ścieżki");
                    break outter;
                }
            }
            
            // Po iteracji można jeszcze sprawdzić czy ścieżka jest kompletna
            if(!path.isComplete()) {
                logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
                throw new UniCertificateStoreManagerException(
                    PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, 
                    path.getRootCertificate().getIssuerDN().getName());
            }
            
            // Ścieżka jest kompletna; jeżeli certyfikat wystawcy końcowego jest niekwalifikowany 
            // to musi być na liście certyfikatów zaufanych wystawców
            if(!path.isQualified()) {
                logger.debug("Certyfikat wystawcy końcowego ścieżki nie jest kwalifikowany");
                logger.debug("Sprawdzanie czy certyfikat wystawcy końcowego ścieżki jest zaufany (występuje w magazynach)");
                
                if(!this.findCertificate(path.getRootCertificate())) {
                    logger.error("Certyfikat wystawcy końcowego ścieżki nie jest zaufany");
                    throw new UniCertificateStoreManagerException(
                        PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED, 
                        path.getRootCertificate().getIssuerDN().getName());
                }
                logger.debug("Certyfikat wystawcy końcowego ścieżki jest zaufany");
            }
            
            // ----------------------------------------------------------------------
            // Sprawdzanie ściążki certyfikacji pod kątem niezgodnych pathLenConstraints
            // ----------------------------------------------------------------------
            CertificateUsage.checkPathLenConstraintObedience(path);
        }
        catch(InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        
        return path;
    }

    /**
     * Loads a key store by name, first as a classpath resource and then as a file path. On any
     * failure it logs and returns null, so reset can skip a missing store instead of aborting. The
     * store type is JKS when the provider checked by name below is registered, and JCEKS from the
     * alternative provider otherwise. The stream is closed in every case through closeQuietly,
     * which accepts null.
     */
    private KeyStore loadKeyStore(String name, char[] password) {
        InputStream is = null;
        try {
            // Pobierz plik ze sciezki classpath
            is = this.getClass().getClassLoader().getResourceAsStream(name);
            // A classpath resource wins over a file with the same relative path; if neither
            // exists, the FileInputStream constructor throws FileNotFoundException, which is
            // logged below.
            if (is == null) {
                is = new FileInputStream(name);
            }

            // Utwórz magazyn certyfikatów
            KeyStore ks;
            // The choice is made on every load, so the store type follows whichever provider is
            // registered in this JVM at the time.
            if (Security.getProvider("SUN") != null) {
                ks = KeyStore.getInstance("JKS", "SUN");
            } else {
                ks = KeyStore.getInstance("JCEKS", "IBMJCE");
            }
            ks.load(is, password);

            return ks;
        } catch (KeyStoreException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (CertificateException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (FileNotFoundException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (IOException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } catch (NoSuchProviderException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Opens a Windows system certificate store through a CryptoAPI JCA provider that is resolved
     * once and kept in cryptoApiProvider. The provider is looked up first among the registered
     * providers by name, then instantiated reflectively from a class name. If the class is missing
     * or cannot be instantiated, cryptoApiEnabled is set to false so no later call tries again.
     * The store name, such as CA, ROOT or TRUST, is handed to load as the bytes of the input
     * stream, and any failure yields null.
     */
    private KeyStore loadWindowsKeyStore(String name, char[] password) {
        try {
            // The lookup runs only while no provider is held and no earlier attempt has failed;
            // once either field is settled, later calls skip straight to loading or to the
            // warning.
            if (this.cryptoApiProvider == null && cryptoApiEnabled) {
                // Pobierz instanje providera
                this.cryptoApiProvider = Security.getProvider("MicrosoftCryptoAPIBridge");
                if (this.cryptoApiProvider == null) {
                    Class<?> cryptoApiProviderClass = null;
                    try {
                        cryptoApiProviderClass = ClassUtils.getClass("be.brarivex.cryptoapi.provider.CryptoAPIProvider");
                    } catch (ClassNotFoundException e) {
                        // From here on, every call on this instance returns null with a warning
                        // instead of retrying the class.
                        cryptoApiEnabled = false;
                        logger.debug("Nie znaleziono klasy providera be.brarivex.cryptoapi.provider.CryptoAPIProvider. Dostęp do magazynu Windows wyłączony", e);
                    }
                    if (cryptoApiProviderClass != null) {
                        try {
                            this.cryptoApiProvider = (Provider) cryptoApiProviderClass.newInstance();
                        } catch (Exception ex) {
                            cryptoApiEnabled = false;
                            logger.error("Błąd podczas tworzenia instancji klasy be.brarivex.cryptoapi.provider.CryptoAPIProvider", ex);
                        }
                    }
                }
            }

            // The provider is held across calls, so the CA, ROOT and TRUST loads made by reset
            // share one instance.
            if (this.cryptoApiProvider != null) {           
                // Utwórz magazyn certyfikatów
                KeyStore ks = KeyStore.getInstance("CryptoAPI", this.cryptoApiProvider);
    
                // nazwa magazynu
                ks.load(new ByteArrayInputStream(name.getBytes()), password);
    
                return ks;
            }
            else {
                logger.warn("Nie zainstalowano providera be.brarivex.cryptoapi.provider.CryptoAPIProvider. Dostęp do magazynu Windows wyłączony");
                return null;
            }
        } catch (KeyStoreException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (CertificateException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (FileNotFoundException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (IOException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } 

        return null;
    }

    @Override
    public List<String> getCertificateStoreAliases() {
        // Aliases in registration order, copied into a new list that the caller can change without
        // touching the registry.
        List<String> result = new ArrayList<String>(stores.size());
        for (StoreEntry storeItem: stores) {
            result.add(storeItem.getAlias());
        }
        return result;
    }

    // ----------------------------------------------------------------------
    // UniCertificateStoreManager -> init
    // ----------------------------------------------------------------------
    
    /**
     * Metoda wczytująca domyślne magazyny: ROOT, QROOT, CA, QCA, OTHER. Dodatkowo wczytywane są magazyny Windows
     * oraz puste magazyny XKMS.
     */
    @Override
    public void reset() throws PKIException {
        // Rebuilds the registry from scratch: all stores and the cache are dropped first, so reset
        // can be called again without alias collisions. The default file stores are loaded as
        // ROOT, QROOT, CA, QCA and OTHER, with QROOT and QCA marked qualified. Each file name
        // comes from CommonProperties with a ks/ default, and a store that fails to load is
        // skipped. This order is also the search order of every store scan.
        this.removeCertificateStores();
        
        KeyStore ks = null;
        
        // Wczytanie wybranych site-default magazynów certyfikatów
        
        // ROOT
        ks = loadKeyStore(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.root", "ks/ROOT.ks"), "".toCharArray());
        if(null != ks) {
            this.addCertificateStore(ks, "ROOT");
        }
        
        // QROOT
        ks = loadKeyStore(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.qroot", "ks/QROOT.ks"), "".toCharArray());
        if(null != ks) {
            this.addCertificateStore(ks, "QROOT", true);
        }
                
        // CA
        ks = loadKeyStore(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.ca", "ks/CA.ks"), "".toCharArray());
        if(null != ks) {
            this.addCertificateStore(ks, "CA");
        }
                
        // QCA
        ks = loadKeyStore(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.qca", "ks/QCA.ks"), "".toCharArray());
        if(null != ks) {
            this.addCertificateStore(ks, "QCA", true);
        }
                
        // OTHER
        ks = loadKeyStore(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.other", "ks/OTHER.ks"), "".toCharArray());
        if(null != ks) {
            this.addCertificateStore(ks, "OTHER");
        }
        
         // Jeśli jest dostępny system Windows, spróbuj wczytać magazyny Windows
        if (SystemUtils.IS_OS_WINDOWS && SystemUtils.OS_ARCH.equals("x86")) {
            if ((ks = loadWindowsKeyStore("CA", null)) != null) {
                addCertificateStore(ks, "Windows-" + "CA");
            }
            if ((ks = loadWindowsKeyStore("ROOT", null)) != null) {
                addCertificateStore(ks, "Windows-" + "ROOT");
            }
            if ((ks = loadWindowsKeyStore("TRUST", null)) != null) {
                addCertificateStore(ks, "Windows-" + "TRUST");
            }
        }

        // The XKMS stores start empty and are filled only by loadPathFromXkms. XKMS-QCA is
        // qualified, so roots it receives count as qualified in path building. A failure creating
        // them aborts reset after the earlier stores have already been registered.
        if (isXkmsEnabled() || isAdditionalKeyStoresEnabled()) {
            // Dodaj XKMS-CA i XKMS-QCA
            try {
                addCertificateStore(PkiObjects.createEmptyKeystore(), "XKMS-CA");
                addCertificateStore(PkiObjects.createEmptyKeystore(), "XKMS-QCA", true);
            } catch (PkiObjectsException e) {
                throw new PKIException(e);
            }
        }
    }
    
    // ----------------------------------------------------------------------
    // STATIC - INNER CLASSES
    // ----------------------------------------------------------------------
    static class StoreEntry {
        /**
         * Registry key compared by findStore; it has no setter, so it stays fixed after
         * construction.
         */
        private String alias;

        /**
         * Held by reference; its contents can change after registration, as the XKMS stores'
         * contents do.
         */
        private KeyStore keyStore;

        /**
         * Marks stores whose certificates count as qualified issuers in containsInStores; the
         * default false matches the two-argument constructor.
         */
        private boolean qualified = false;

        /**
         * Constructor for a non-qualified store; the manager itself always uses the three-argument
         * form.
         */
        public StoreEntry(String alias, KeyStore keyStore) {
            this(alias, keyStore, false);
        }

        public StoreEntry(String alias, KeyStore keyStore, boolean qualified) {
            this.alias = alias;
            this.keyStore = keyStore;
            this.qualified = qualified;
        }

        public String getAlias() {
            return alias;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }

        /**
         * Swapping the store keeps this entry's alias and its place in the search order.
         */
        public void setKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        public boolean isQualified() {
            return qualified;
        }

        /**
         * The flag is read on every containsInStores call, so a change affects the next search.
         */
        public void setQualified(boolean qualified) {
            this.qualified = qualified;
        }

    }

}
