// Stand-in for the crypto library's iaik.pkcs.pkcs12.PKCS12: a PKCS#12 file with one key and its certificates, read and written by the JDK's PKCS12 key store.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PKCS12 {
  private byte[] encoded;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags = new CertificateBag[0];

  public PKCS12(InputStream in) throws IOException, PKCSParsingException {
    encoded = in.readAllBytes();
    // Only the leading SEQUENCE tag is checked; the library parses the whole file here.
    if (encoded.length == 0 || encoded[0] != 0x30) throw new PKCSParsingException("Not a PKCS#12 structure");
  }
  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) {
    this.keyBag = keyBag;
    this.certificateBags = certificateBags;
  }

  private KeyStore load(char[] password) throws PKCSException {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
      ks.load(new ByteArrayInputStream(encoded), password);
      return ks;
    } catch (Exception e) {
      throw new PKCSException("Cannot read PKCS#12: " + e.getMessage(), e);
    }
  }

  /** True if the password opens the file (its MAC checks out). */
  public boolean verify(char[] password) throws PKCSException {
    try {
      load(password);
      return true;
    } catch (PKCSException e) {
      if (e.getCause() instanceof IOException && e.getCause().getCause() instanceof java.security.UnrecoverableKeyException) return false;
      throw e;
    }
  }

  /** Reads the key and the certificates with the password. */
  public void decrypt(char[] password) throws PKCSException {
    KeyStore ks = load(password);
    try {
      List<CertificateBag> bags = new ArrayList<>();
      for (String alias : Collections.list(ks.aliases())) {
        if (ks.isKeyEntry(alias)) {
          // Friendly names come from the JDK aliases and local key ids stay null; the library
          // reads both bag attributes.
          keyBag = new KeyBag((java.security.PrivateKey) ks.getKey(alias, password), alias, null);
          for (Certificate c : ks.getCertificateChain(alias)) bags.add(new CertificateBag(new X509Certificate(c.getEncoded()), alias, null));
        } else if (ks.isCertificateEntry(alias)) {
          bags.add(new CertificateBag(new X509Certificate(ks.getCertificate(alias).getEncoded()), alias, null));
        }
      }
      certificateBags = bags.toArray(new CertificateBag[0]);
    } catch (Exception e) {
      throw new PKCSException("Cannot decrypt PKCS#12: " + e.getMessage(), e);
    }
  }

  /** Builds the encrypted, MAC protected file from the bags. */
  public void encrypt(char[] password) throws PKCSException {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
      ks.load(null, null);
      String alias = keyBag.getFriendlyName() != null ? keyBag.getFriendlyName() : "key";
      ks.setKeyEntry(alias, keyBag.getPrivateKey(), password, CertificateBag.getCertificates(certificateBags));
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      ks.store(bo, password);
      encoded = bo.toByteArray();
    } catch (Exception e) {
      throw new PKCSException("Cannot encrypt PKCS#12: " + e.getMessage(), e);
    }
  }

  public KeyBag getKeyBag() { return keyBag; }
  public CertificateBag[] getCertificateBags() { return certificateBags; }
  public void writeTo(OutputStream os) throws IOException { os.write(encoded); }
  public byte[] getEncoded() { return encoded.clone(); }
}
