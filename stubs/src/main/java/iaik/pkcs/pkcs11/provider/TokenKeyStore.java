// Stands in for IAIK's TokenKeyStore: the certificates and private keys of a PKCS#11 token as a java.security.KeyStore.
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

public class TokenKeyStore extends KeyStore {

    private final TokenManager tokenManager;

    TokenKeyStore(TokenManager tokenManager) {
        super(new Spi(tokenManager), tokenManager.getProvider(), "PKCS11KeyStore");
        this.tokenManager = tokenManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public void logout() throws TokenException {
        tokenManager.logout();
    }

    private static final class Entry {
        X509PublicKeyCertificate certObject;
        X509Certificate certificate;
        PrivateKey keyObject;
    }

    private static final class Spi extends KeyStoreSpi {

        private final TokenManager tm;
        private final Map<String, Entry> entries = new LinkedHashMap<>();

        Spi(TokenManager tm) {
            this.tm = tm;
        }

        /** Reads the token's objects; a PIN logs the user in first, so the private keys show too. */
        @Override
        public synchronized void engineLoad(InputStream stream, char[] pin) throws IOException, CertificateException {
            try {
                if (pin != null) {
                    tm.getProvider().setUserPIN(pin);
                    tm.ensureLoggedIn();
                }
                entries.clear();
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (PKCS11Object o : tm.find(new X509PublicKeyCertificate())) {
                    X509PublicKeyCertificate c = (X509PublicKeyCertificate) o;
                    Entry e = entry(c.getLabel().getCharArrayValue(), c.getId().getByteArrayValue());
                    e.certObject = c;
                    e.certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(c.getValue().getByteArrayValue()));
                }
                for (PKCS11Object o : tm.find(new PrivateKey())) {
                    PrivateKey k = (PrivateKey) o;
                    entry(k.getLabel().getCharArrayValue(), k.getId().getByteArrayValue()).keyObject = k;
                }
            } catch (TokenException e) {
                throw new IOException("Cannot read the token: " + e.getMessage(), e);
            }
        }

        /** Entries are joined by CKA_ID; the alias is the first label seen, else the hex of the ID. */
        private Entry entry(char[] label, byte[] id) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                byte[] otherId = e.getValue().keyObject != null ? e.getValue().keyObject.getId().getByteArrayValue() : e.getValue().certObject.getId().getByteArrayValue();
                if (id != null && Arrays.equals(id, otherId)) {
                    return e.getValue();
                }
            }
            String alias = label != null && label.length > 0 ? new String(label) : id != null ? new BigInteger(1, id).toString(16) : "object" + entries.size();
            while (entries.containsKey(alias)) {
                alias += "_";
            }
            Entry e = new Entry();
            entries.put(alias, e);
            return e;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entries.get(alias);
            return e == null || e.keyObject == null ? null : IAIKPKCS11PrivateKey.create(tm, e.keyObject);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entries.get(alias);
            return e == null || e.certificate == null ? null : new Certificate[] { e.certificate };
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entries.get(alias);
            return e == null ? null : e.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /** Writes the certificate next to a token key, or puts a software RSA key with its certificate onto the token. */
        @Override
        public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            try {
                Entry e = entries.get(alias);
                byte[] id;
                if (key instanceof IAIKPKCS11PrivateKey) {
                    id = ((PrivateKey) ((IAIKPKCS11PrivateKey) key).getKeyObject()).getId().getByteArrayValue();
                } else if (key instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
                    id = MessageDigest.getInstance("SHA-1").digest(k.getModulus().toByteArray());
                    RSAPrivateKey t = new RSAPrivateKey();
                    t.getToken().setBooleanValue(Boolean.TRUE);
                    t.getPrivate().setBooleanValue(Boolean.TRUE);
                    t.getSensitive().setBooleanValue(Boolean.TRUE);
                    t.getSign().setBooleanValue(Boolean.TRUE);
                    t.getDecrypt().setBooleanValue(Boolean.TRUE);
                    t.getLabel().setCharArrayValue(alias.toCharArray());
                    t.getId().setByteArrayValue(id);
                    t.getModulus().setByteArrayValue(unsigned(k.getModulus()));
                    t.getPublicExponent().setByteArrayValue(unsigned(k.getPublicExponent()));
                    t.getPrivateExponent().setByteArrayValue(unsigned(k.getPrivateExponent()));
                    t.getPrime1().setByteArrayValue(unsigned(k.getPrimeP()));
                    t.getPrime2().setByteArrayValue(unsigned(k.getPrimeQ()));
                    t.getExponent1().setByteArrayValue(unsigned(k.getPrimeExponentP()));
                    t.getExponent2().setByteArrayValue(unsigned(k.getPrimeExponentQ()));
                    t.getCoefficient().setByteArrayValue(unsigned(k.getCrtCoefficient()));
                    if (e == null) {
                        e = new Entry();
                        entries.put(alias, e);
                    }
                    e.keyObject = (PrivateKey) tm.create(t);
                } else {
                    throw new KeyStoreException("Unsupported key: " + key);
                }
                if (chain != null && chain.length > 0) {
                    if (e == null) {
                        e = new Entry();
                        entries.put(alias, e);
                    }
                    if (e.certObject != null) {
                        tm.destroy(e.certObject);
                    }
                    e.certificate = (X509Certificate) chain[0];
                    e.certObject = (X509PublicKeyCertificate) tm.create(certificateTemplate(e.certificate, alias, id));
                }
            } catch (TokenException | java.security.GeneralSecurityException ex) {
                throw new KeyStoreException(ex.getMessage(), ex);
            }
        }

        private static byte[] unsigned(BigInteger value) {
            byte[] b = value.toByteArray();
            return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
        }

        private static X509PublicKeyCertificate certificateTemplate(X509Certificate cert, String alias, byte[] id) throws CertificateEncodingException {
            X509PublicKeyCertificate t = new X509PublicKeyCertificate();
            t.getToken().setBooleanValue(Boolean.TRUE);
            t.getPrivate().setBooleanValue(Boolean.FALSE);
            t.getLabel().setCharArrayValue(alias.toCharArray());
            t.getId().setByteArrayValue(id);
            t.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
            t.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
            t.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());
            t.getValue().setByteArrayValue(cert.getEncoded());
            return t;
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not stored on the token");
        }

        @Override
        public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            try {
                Entry e = new Entry();
                e.certificate = (X509Certificate) cert;
                e.certObject = (X509PublicKeyCertificate) tm.create(certificateTemplate(e.certificate, alias, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
                entries.put(alias, e);
            } catch (TokenException | java.security.GeneralSecurityException ex) {
                throw new KeyStoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
            Entry e = entries.remove(alias);
            try {
                if (e != null && e.certObject != null) {
                    tm.destroy(e.certObject);
                }
                if (e != null && e.keyObject != null) {
                    tm.destroy(e.keyObject);
                }
            } catch (TokenException ex) {
                throw new KeyStoreException(ex.getMessage(), ex);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.keyObject != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entries.get(alias);
            return e != null && e.keyObject == null && e.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                if (cert.equals(e.getValue().certificate)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // every change is written to the token at once
        }
    }
}
