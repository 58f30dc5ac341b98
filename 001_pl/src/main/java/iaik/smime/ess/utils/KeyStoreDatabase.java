package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of the <code>iaik.smime.ess.utils.KeyDatabase</code>interface.
 * It stores key and certificate-entries in hash tables. If a KeyStore is
 * provided at initialization phase this implementation imports all key and
 * certificate entries contained in the KeyStore. If a trust verifier is set
 * with the setTrustVerifier method, certificate chains are validated when
 * keys or certificates are looked up. This simple database can be used when
 * signing or verifying S/MIME CMS signed- or encrypted-messages and process
 * all parsed structures built by the iaik.cms package.
 */
public class KeyStoreDatabase implements KeyDatabase {
    /** Hashtable containing all key entries. */
    protected Hashtable keyBase_ = new Hashtable(20);

    /** Hashtable containing all certificate entries. */
    protected Hashtable certBase_ = new Hashtable(20);

    /** The TrustVerifier, if any. */
    protected TrustVerifier trustVerifier_;

    private static boolean debugMode = DebugCMS.getDebugMode() && false;


    /**
     * Constructs an empty KeyStoreDatabase.
     */
    public KeyStoreDatabase() {
    }


    /**
     * Adds the given certificate to this database. The certificate is
     * converted to an iaik.x509.X509Certificate before it is added.
     * The identifier of this certificate entry is an
     * IssuerAndSerialNumber object.
     *
     * @param  cert  Certificate entry to be added; null is ignored
     * @param  alias Alias of the certificate-entry
     * @exception KeyStoreDatabaseException If an error occurs
     *                           during conversion of the certificate entry.
     * @see iaik.x509.X509Certificate
     */
    public void addCertificate(Certificate cert, String alias)
            throws KeyStoreDatabaseException {
        if (cert != null) {
            try {
                X509Certificate x509cert = ESSUtil.convertCertificate(cert);
                // Keyed by issuer and serial number; adding a certificate with the same pair
                // replaces the earlier entry. The key and certificate tables are separate, so one
                // certificate may be found in both.
                certBase_.put(new IssuerAndSerialNumber(x509cert),
                              new CertificateEntry(x509cert, alias));
            } catch (Exception ex) {
                throw new KeyStoreDatabaseException("Error adding certificate: "
                        + ex.toString());
            }
        }
    }


    /**
     * Adds the given private key to this database as key entry.
     * The identifier of this key entry is an IssuerAndSerialNumber object.
     * If the alias is null, the friendlyName attribute of the PKCS#12 object
     * is utilized as alias instead.
     *
     * @param pfx     PKCS#12 object containing the private key and the
     *                certificates
     *
     * @param password The password used for decrypting the pfx package
     * @param alias    Alias used as key-entry -- could be null --
     * @exception KeyStoreDatabaseException If an error occurs
     */
    public void addKey(PKCS12 pfx, char[] password, String alias)
                    throws KeyStoreDatabaseException {

        KeyBag keyBag=null;
        PrivateKey key=null;
        X509Certificate[] certChain=null;
        try {
            // The MAC is checked before decrypting, so a wrong password is reported here rather
            // than as a later decryption error.
            if (!pfx.verify(password)) {
                throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
            }
            pfx.decrypt(password);

            keyBag = pfx.getKeyBag();
            key = keyBag.getPrivateKey();

            X509Certificate[] origCertChain =
                CertificateBag.getCertificates(pfx.getCertificateBags());
            if (origCertChain == null || origCertChain.length < 1) {
                throw new KeyStoreDatabaseException("Missing certificates!");
            }


            certChain = ESSUtil.convertCertificateChain(origCertChain);
            // addKey(Key, Certificate[], String) uses index 0 as the entry identifier, so the
            // chain has to be ordered before it is handed on. A null result here is treated as a
            // failure.
            certChain = Util.arrangeCertificateChain(certChain, false);
            if (certChain == null) {
                throw new KeyStoreDatabaseException(
                    "Unable to sort certificates included in PKCS#12 object!");
            }
        }
        catch (Exception ex) {
            // Every failure in the block above is rewrapped with this prefix, including the
            // KeyStoreDatabaseExceptions thrown inside it.
            throw new KeyStoreDatabaseException("Cannot adding key entry: "+ex.getMessage());
        }



        // keyBag is always set at this point, since any failure above has already thrown. An
        // explicit alias takes precedence over the friendlyName.
        if (alias == null)
            alias = keyBag.getFriendlyName();

        // An entry without any alias is refused, because store() needs an alias for every key
        // entry.
        if (alias == null)
            throw new KeyStoreDatabaseException("Cannot adding key entry: " +
                    "Missing alias!");

        addKey(key, certChain, alias);
    }


    /**
     * Adds the private key contained in the PKCS#12 data read from the given
     * stream to this database as key entry.
     * The identifier of this key entry is an IssuerAndSerialNumber object.
     *
     * @param in       InputStream containing the PKCS#12 data.
     *
     * @param password The password used for decrypting the PKCS#12 data
     * @param alias    Alias used as key-entry -- could be null --
     * @exception KeyStoreDatabaseException If an error occurs
     * @exception IOException If an error occurs reading the data
     */
    public void addKey(InputStream in, char[] password, String alias)
                throws IOException, KeyStoreDatabaseException {
        try {
            // IOExceptions pass through unchanged so read errors stay distinguishable from parse
            // errors, which are wrapped below.
            addKey(new PKCS12(new ASN1InputStream(in)), password, alias);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Cannot add key. Error parsing PKCS#12 file: "
                    + ex.toString());
        }
     }


    /**
     * Adds the given private key with its certificate chain as key entry.
     * Only private keys are accepted. <br>
     * The identifier of this key entry is an IssuerAndSerialNumber object.
     *
     * @param key     Key to be added to the database.
     * @param cert    Certificate chain to be added to the database.
     * @param alias   Alias used as key-entry.
     * @exception KeyStoreDatabaseException If an error occurs.
     */
    public void addKey(Key key, Certificate[] cert, String alias)
                    throws KeyStoreDatabaseException {
                    
        // A null key also fails this test, so a key store alias whose key could not be recovered
        // is refused here.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreDatabaseException("Only private keys are supported as key entries!");
        }
        // At least one certificate is needed, because the first one supplies the entry's
        // identifier.
        if (cert == null || cert.length == 0) {
            throw new KeyStoreDatabaseException("Cannot add key entry. Missing corresponding certificate!");
        }
        try {
            X509Certificate[] x509chain = ESSUtil.convertCertificateChain(cert);
            // The entry is keyed by the issuer and serial number of the first certificate, so the
            // chain must start with the certificate belonging to this key. A second key with the
            // same identifier replaces the earlier entry in the table.
            keyBase_.put(new IssuerAndSerialNumber(x509chain[0]),
                         new KeyEntry((PrivateKey) key, x509chain, alias));
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error adding certificate: "
                    + ex.toString());
        }
    }


    /**
     * Gets all stored certificates of this database.
     *
     * @return Array of certificate-entries.
     */
    public X509Certificate[] getAllCertificates() {
        Enumeration elements;
        int i = 0;
        // Entries come out in hash table order, not in the order they were added.
        X509Certificate[] certs = new X509Certificate[certBase_.size()];
        elements = certBase_.elements();
        while (elements.hasMoreElements()) {
            certs[i++] = ((CertificateEntry) elements.nextElement()).getCertificate();
        }
        return certs;
    }


    /**
     * Gets all stored keys of this database.
     *
     * @return Array of key-entries.
     */
    public KeyAndCertificate[] getAllKeys() {
        // Entries come out in hash table order, not in the order they were added.
        KeyAndCertificate []keys = new KeyAndCertificate[keyBase_.size()];
        Enumeration elements;
        int i = 0;
        elements = keyBase_.elements();
        while (elements.hasMoreElements()) {
            keys[i++] = ((KeyEntry) elements.nextElement()).getKeyAndCertificate();
        }
        return keys;
    }


    /**
     * Looks for a specific certificate in the database and returns it.
     * This method should be used to look for signer certificates included in
     * signed-CMS messages.
     *
     * @param certId The certificate identifier needed to find the certificate.
     *               Valid key identifiers can be:
     *               <code>iaik.cms.IssuerAndSerialNumber</code>
     *
     * @return Specific certificate corresponding to the provided certificate
     *         identifier.
     *         Returns null if specific certificate could not be found.
     * @exception KeyStoreDatabaseException If an error occurs
     */
    public X509Certificate getCertificate(CertificateIdentifier certId)
                    throws KeyStoreDatabaseException {
        X509Certificate certificate = null;
        X509Certificate[] chain = getCertificateChain(certId);
        // Both a missing entry (null chain) and a rejected chain (empty array) end up as a null
        // result here, so this method cannot tell the two apart.
        if (chain != null && chain.length > 0) {
          certificate = chain[0];
        }
        return certificate;
    }


    /**
     * Looks for a specific certificate chain (private key certificate including
     * the chain of CAs) in the database and returns it.
     * This method should be used to look for recipient
     * certificates included in encrypted-CMS messages.
     * Only key-identifiers of the type iaik.cms.IssuerAndSerialNumber are
     * supported.
     *
     * @param certId The certificate identifier needed to find the certificate.
     *               If <code>certId</code> is null
     *               or other than the supported key identifiers an
     *               KeyStoreDatabaseException is thrown.
     *               Valid key identifiers can be:
     *               <code>iaik.cms.IssuerAndSerialNumber</code>
     *
     * @return Certificate chain corresponding to the given certificate
     *         identifier. If no matching key entry
     *         is found, only the certificate of the matching certificate
     *         entry is returned. If no matching certificate/key entry is found,
     *         null is returned. If the trust verifier rejects the chain, an
     *         empty array is returned.
     * @exception KeyStoreDatabaseException Thrown if: <br>
     *         - the
     *            provided certificate identifier is not of the type
     *           iaik.cms.IssuerAndSerialNumber.
     */
    public X509Certificate[] getCertificateChain(CertificateIdentifier certId)
                    throws KeyStoreDatabaseException {

        // instanceof is false for null, so a null identifier throws here instead of returning
        // null.
        if (!(certId instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of " +
                    "type IssuerAndSerialNumbers are supported!");
        }
        X509Certificate[] chain = null;

        // Key entries are checked first, so a key's full chain is returned even if a certificate
        // entry with the same issuer and serial number also exists.
        KeyEntry keyObject = (KeyEntry) keyBase_.get((IssuerAndSerialNumber)
                certId);
        if (keyObject != null) {
            chain = keyObject.getCertificateChain();
        } else {
            CertificateEntry certObject =
                    (CertificateEntry) certBase_.get((IssuerAndSerialNumber)certId);
            if (certObject != null) {
                chain = new X509Certificate[] { certObject.getCertificate() };
            }
        }
        // verify the certificate chain
        if ((trustVerifier_ != null) && (chain != null)) {
            // The verifier is only consulted for a non-empty chain; with no verifier set every
            // found chain is returned as stored.
            if (chain.length > 0) {
                if (!trustVerifier_.verifyChain(chain)) {
                    // An empty array, not null, marks a chain the trust verifier rejected, so
                    // callers can tell "found but not trusted" apart from "not found" (null).
                    chain = new X509Certificate[0];
                }
            }
        }
        return chain;
    }


    /**
     * Looks for a specific key in the database and returns it. This method
     * should be used to look for key-encryption keys, which are used to
     * decrypt the encryption key included in encrypted-CMS messages.
     *
     * @param keyId The key identifier needed to find the key.
     *              If <code>keyId</code> is null
     *              or other than the supported key identifiers an
     *              KeyStoreDatabaseException is thrown.
     *              Valid key identifiers can be:
     *              <code>iaik.cms.IssuerAndSerialNumber</code>
     *
     * @return Specific key corresponding to the given key-identifier.
     *         Returns null, if no specific key is found or its certificate
     *         chain is rejected by the trust verifier.
     * @exception KeyStoreDatabaseException If the key identifier is not of the
     *            type iaik.cms.IssuerAndSerialNumber
     */
    public Key getKey(KeyIdentifier keyId)
                                throws KeyStoreDatabaseException {

        // instanceof is false for null, so a null identifier throws here instead of returning
        // null.
        if (!(keyId instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of " +
                    "type IssuerAndSerialNumbers are supported!");
        }
        PrivateKey key = null;
        KeyEntry keyObject = (KeyEntry) keyBase_.get((IssuerAndSerialNumber)
                keyId);
        if (keyObject != null) {
            // verify certificate chain
            if (trustVerifier_ != null) {
                // A rejected chain yields null, the same as a missing key, so callers cannot tell
                // the two cases apart.
                if (trustVerifier_.verifyChain(keyObject.getCertificateChain())) {
                    key = keyObject.getPrivateKey();
                }
            }
            else {
                key = keyObject.getPrivateKey();
            }
        }
        return key;
    }


    /**
     * Returns the number of certificate entries.
     *
     * @return The number of certificate entries.
     */
    public int getNumberOfCertificateEntries() {
        return certBase_.size();
    }


    /**
     * Returns the number of key entries.
     *
     * @return The number of key entries.
     */
    public int getNumberOfKeyEntries() {
        return keyBase_.size();
    }


    /**
     * Returns the number of entries contained in this database.
     *
     * @return The number of entries contained in this database.
     */
    public int getSize() {
        // Counts entries, not distinct certificates; a certificate held both in a key entry's
        // chain and as a certificate entry is counted twice.
        return keyBase_.size() + certBase_.size();
    }


    /**
     * Returns the trust verifier. If no trust verifier was set, null is returned.
     *
     * @return The trust verifier which is used to validate certificate chains
     *         when key or certificate entries are looked up. If the trust
     *         verifier was not set by using setTrustVerifier(), null is returned.
     * @see #setTrustVerifier(TrustVerifier)
     */
    public TrustVerifier getTrustVerifier() {
        return trustVerifier_;
    }


    /**
     * Reads the given keystore provided by the inputstream while checking its
     * integrity using the given password.
     * If there are some key or certificate-entries contained in the
     * keystore, they are imported and added to the database. Conversion of
     * certificate chains may be needed as different object represent
     * X.509 certificates as well as X.509 certificate chains.
     *
     * @param in The input stream containing the keystore.
     * @param keyStorePassword The password used to check the integrity
     *                         of the given keystore.
     * @param keyStoreType The keystore type of the inputstream.
     * @param provider The name of the keystore-provider or null to use the
     *                 installed security providers.
     * @exception IOException If an error occurs reading the keystore
     * @exception KeyStoreDatabaseException If an error occurs
     */

    public void init(InputStream in, char[] keyStorePassword,
                     String keyStoreType, String provider)
                     throws IOException, KeyStoreDatabaseException {
        KeyStore keyStore=null;

        try {
            if (provider ==  null){
                keyStore = KeyStore.getInstance(keyStoreType);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType, provider);
            }
        	// Loading with the password checks the store's integrity; the same password is used
        	// again below to recover the keys.
        	keyStore.load(in, keyStorePassword);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error loading keystore: "+ ex.toString());
        }
        // This call clears the existing entries first, so loading a stream replaces the database
        // content rather than merging into it.
        init(keyStore, keyStorePassword);
    }


    /**
     * Imports the provides KeyStore into this KeyStoreDatabase. If there are some
     * key or certificate entries contained in the provided keystore, they are
     * imported and added to this KeyStoreDatabase. Conversion of
     * certificate chains may be needed as different object represent
     * X.509 certificates as well as X.509 certificate chains.
     * Please notice that this method reset the content of this KeyStoreDatabase
     * before starting to import the provided KeyStore.
     *
     * @param keyStore The keystore to import.
     * @param keyStorePassword The password used to recover the keys
     *                         of the given keystore.
     * @exception KeyStoreDatabaseException If an error occurs
     * @see #reset()
     */

    public void init(KeyStore keyStore, char[] keyStorePassword)
                    throws KeyStoreDatabaseException {

        Enumeration aliases;
        String alias;

        // The content is cleared before the import starts. If the import fails partway, only the
        // entries added before the failure remain.
        reset();
        try {
            aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                alias = (String) aliases.nextElement();

                // Every alias that is not a key entry is imported as a certificate entry; a null
                // certificate is skipped by addCertificate.
                if (keyStore.isKeyEntry(alias)) {
                    // All keys are recovered with the store password. A key protected by a
                    // different password makes the whole import fail at this alias.
                    addKey(keyStore.getKey(alias, keyStorePassword),
                           keyStore.getCertificateChain(alias), alias);
                } else {
                    addCertificate(keyStore.getCertificate(alias), alias);
                }
            }
        } catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error in initializing " +
                    "KeyStoreDatabase: " + ex.getMessage());
        }
    }

    /**
     * To clear all key and certificate entries.
     */
    public void reset() {
       this.keyBase_.clear();
       this.certBase_.clear();
    }


    /**
     * Installs the <code>iaik.smime.TrustVerifier</code> which is needed to
     * validate the stored certificate chains. Only keys and certificates with
     * verified chains will be returned by lookups. If no trust verifier is set
     * or the trust verifier is set to null, no validation is done.
     *
     * @param trustVerifier Implementation of the <code>iaik.smime.TrustVerifier</code>
     *        interface needed to validate certificate chains.
     * @see iaik.smime.TrustVerifier
     */
    public void setTrustVerifier(TrustVerifier trustVerifier) {
        trustVerifier_ = trustVerifier;
    }


    /**
     * Writes the current key and certificate entries to an outputstream
     * in form of the given keystore while protecting the entry by applying
     * the provided password.
     *
     * @param out The output stream on which the keystore will be written to.
     * @param password The password which should be applied for generating the keystore.
     * @param keyStoreType The keystore type, which should be created.
     * @param provider The name of the keystore-provider, which should be used for creating the keystore.
     * @exception KeyStoreDatabaseException If a KeyStoreException or CertificateException occurs
     * @exception NoSuchAlgorithmException If the keystore integrity algorithm is not available
     * @exception NoSuchProviderException If the given provider is not available
     * @exception IOException If an error occurs writing the keystore
     */

    public void store(OutputStream out, char[] password, String keyStoreType,
                      String provider)
                      throws KeyStoreDatabaseException, NoSuchProviderException,
                             NoSuchAlgorithmException, IOException
    {
        KeyStore keyStore=null;
        try {
            if (provider ==  null){
                keyStore = KeyStore.getInstance(keyStoreType);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType, provider);
            }
            // initialize the keyStore
            keyStore.load(null, null);

            PrivateKey key;
            KeyEntry kE;
            java.security.cert.X509Certificate[] chain;
            Enumeration elements = keyBase_.elements();
            while (elements.hasMoreElements()) {
                kE = (KeyEntry)(elements.nextElement());

                key = kE.getPrivateKey();
                // If conversion fails, the original key is stored unchanged; the error is only
                // printed in debug mode.
                try {
                  key = (PrivateKey)ESSUtil.convertKey(key, provider);
                }
                catch (Exception ex) {
                  if (debugMode) {
                      System.out.println("Error converting key:");
                      ex.printStackTrace();
                  }
                }

                chain = kE.getCertificateChain();
                try {
                  // If conversion fails, the original chain is stored unchanged.
                  chain=ESSUtil.convertCertificateChain(chain, provider);
                }
                catch (Exception ex) {
                  if (debugMode) {
                    System.out.println("Error converting certificate chain:");
                    ex.printStackTrace();
                  }
                }
                // Every key entry is protected with the same password that protects the store
                // itself. Key entries that share an alias overwrite each other in the new store.
                keyStore.setKeyEntry(kE.getAlias(), key, password, chain);
            }


            java.security.cert.X509Certificate cert;
            CertificateEntry cE;
            elements = certBase_.elements();
            while (elements.hasMoreElements()) {
                cE = (CertificateEntry) elements.nextElement();
                cert = cE.getCertificate();
                try {
                    // If conversion fails, the original certificate is stored unchanged.
                    cert = ESSUtil.convertCertificate(cert, provider);
                }
                catch (Exception ex) {
                  if (debugMode) {
                    System.out.println("Error converting certificate:");
                    ex.printStackTrace();
                  }
                }
                // Key entries are written first. Under the KeyStore contract, an alias already
                // taken by a key entry makes this call throw, which then surfaces as a
                // KeyStoreDatabaseException.
                keyStore.setCertificateEntry(cE.getAlias(), cert);
            }
            // The store's integrity is protected with the same password as the keys.
            keyStore.store(out, password);
        }
        catch (KeyStoreException ex) {
          // Only KeyStoreException and CertificateException are wrapped; NoSuchAlgorithmException,
          // NoSuchProviderException and IOException propagate unchanged.
          throw new KeyStoreDatabaseException(ex.toString());
        }
        catch (CertificateException ex) {
          throw new KeyStoreDatabaseException(ex.toString());
        }
    }


    /**
     * Returns a string containing the number of entries contained
     * in this KeyStoreDatabase.
     *
     * @return A string containing the number of key and certificate entries.
     */
    public String toString() {
        return toString(false);
    }


    /**
     * Returns a string describing this database.
     * If not verbose, only the number of key and certificate entries is
     * returned.
     * If verbose the identifiers of key and certificate entries are included
     * in the returned string.
     *
     * @param verbose If the returned string should be verbose.
     * @return String containing key and certificate entries. As key entries the
     *         identifier of the corresponding certificate is returned while as
     *         certificate entries the identifier of the certificate entry is
     *         used as returned name.
     */
    public String toString(boolean verbose) {
        StringBuffer buf=new StringBuffer();
        buf.append("This KeyStoreDatabase contains ")
           .append(keyBase_.size())
           .append(" key and ")
           .append(certBase_.size())
           .append(" certificate entries.");
        if (verbose) {
            buf.append("\nKey Entries: ");
            Enumeration en;
            // An empty table prints "0" instead of a list of identifiers.
            if (keyBase_.size() != 0) {
                // Key entries are listed by their IssuerAndSerialNumber identifier, not by their
                // alias.
                en = keyBase_.keys();
                while (en.hasMoreElements()) {
                    buf.append("\n ")
                       .append(Utils.printIndented(en.nextElement().toString(),
                                                   false));
                }
            } else {
                buf.append("0");
            }
            buf.append("\nCertificate Entries:\n");
            if (certBase_.size() !=0) {
                // Certificate entries are listed by their identifier, not by their alias.
                en = certBase_.keys();
                while (en.hasMoreElements()) {
                    buf.append("\n ")
                       .append(Utils.printIndented(en.nextElement().toString(),
                                                   false));
                }
            } else {
                buf.append("0");
            }
        }
        buf.append("\n");
        return buf.toString();
    }
}
