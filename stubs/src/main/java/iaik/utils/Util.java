// Stand-in for the crypto library's iaik.utils.Util: hex/Base64/ASCII helpers, array/Vector helpers, certificate and key conversion (via the JDK).
package iaik.utils;

import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

public final class Util {
  private Util() { }

  /** Hex, bytes separated by ':'. */
  public static String toString(byte[] b) { return b == null ? "null" : toString(b, 0, b.length); }
  public static String toString(byte[] b, int off, int len) {
    if (b == null) return "null";
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < Math.min(b.length, off + len); i++) sb.append(i > off ? ":" : "").append(String.format("%02X", b[i] & 0xff));
    return sb.toString();
  }
  public static String toASCIIString(byte[] b, int off, int len) { return new String(b, off, len, StandardCharsets.ISO_8859_1); }
  public static byte[] toASCIIBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }
  /** Base64 in lines of 64 characters. */
  public static byte[] Base64Encode(byte[] b) { return Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encode(b); }
  public static byte[] decodeByteArray(String base64) { return Base64.getMimeDecoder().decode(base64); }
  /** Replaces control characters with blanks. */
  public static String fixString(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) sb.append(Character.isISOControl(c) ? ' ' : c);
    return sb.toString();
  }
  /** Indents every line of text by indent; the first line only when indentFirst. */
  public static String printIndented(String text, boolean indentFirst, String indent) {
    return (indentFirst ? indent : "") + text.replace("\n", "\n" + indent);
  }
  public static int calculateHashCode(byte[] b) { return java.util.Arrays.hashCode(b); }

  public static Vector getVector(Object[] a) {
    Vector v = new Vector();
    if (a != null) for (Object o : a) v.addElement(o);
    return v;
  }
  public static Object[] toArray(Vector v) { return v.toArray(); }
  public static Object[] toArray(Vector v, Class cls) { return v.toArray((Object[]) Array.newInstance(cls, v.size())); }
  public static Object[] resizeArray(Object[] a, int size) {
    Object[] r = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
    System.arraycopy(a, 0, r, 0, Math.min(size, a.length));
    return r;
  }

  public static byte[] readStream(InputStream in) throws IOException { return in.readAllBytes(); }
  public static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
    if (buf == null) buf = new byte[8192];
    for (int r; (r = in.read(buf)) >= 0; ) if (out != null) out.write(buf, 0, r);
  }

  public static int getDigestLength(AlgorithmID digestAlgorithm) {
    try {
      return digestAlgorithm.getMessageDigestInstance().getDigestLength();
    } catch (NoSuchAlgorithmException e) {
      return 0;
    }
  }

  public static iaik.x509.X509Certificate convertCertificate(Certificate cert) throws CertificateException {
    if (cert == null || cert instanceof iaik.x509.X509Certificate) return (iaik.x509.X509Certificate) cert;
    return new iaik.x509.X509Certificate(cert.getEncoded());
  }
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    if (chain == null) return null;
    iaik.x509.X509Certificate[] r = new iaik.x509.X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) r[i] = convertCertificate(chain[i]);
    return r;
  }
  /** Orders the certificates from the end entity up to the root (reversed when rootFirst); fails on a broken chain. */
  public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs, boolean rootFirst) {
    if (certs == null || certs.length == 0) return certs;
    List<iaik.x509.X509Certificate> rest = new ArrayList<iaik.x509.X509Certificate>(java.util.Arrays.asList(certs));
    iaik.x509.X509Certificate leaf = null;
    for (iaik.x509.X509Certificate c : certs) {
      boolean issuerOfOther = false;
      for (iaik.x509.X509Certificate o : certs)
        if (o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal())) issuerOfOther = true;
      if (!issuerOfOther) { leaf = c; break; }
    }
    if (leaf == null) return null;
    List<iaik.x509.X509Certificate> chain = new ArrayList<iaik.x509.X509Certificate>();
    for (iaik.x509.X509Certificate c = leaf; c != null; ) {
      chain.add(c);
      rest.remove(c);
      iaik.x509.X509Certificate next = null;
      if (!c.getIssuerX500Principal().equals(c.getSubjectX500Principal()))
        for (iaik.x509.X509Certificate o : rest) if (o.getSubjectX500Principal().equals(c.getIssuerX500Principal())) next = o;
      c = next;
    }
    if (!rest.isEmpty()) return null;
    if (rootFirst) java.util.Collections.reverse(chain);
    return chain.toArray(new iaik.x509.X509Certificate[0]);
  }

  public static iaik.security.rsa.RSAPublicKey getRSAPublicKey(Key key) throws java.security.InvalidKeyException {
    if (key instanceof iaik.security.rsa.RSAPublicKey) return (iaik.security.rsa.RSAPublicKey) key;
    if (key instanceof java.security.interfaces.RSAPublicKey) return new iaik.security.rsa.RSAPublicKey((java.security.interfaces.RSAPublicKey) key);
    throw new java.security.InvalidKeyException("Not an RSA public key: " + key);
  }
  public static iaik.security.rsa.RSAPrivateKey getRSAPrivateKey(Key key) throws java.security.InvalidKeyException {
    if (key instanceof iaik.security.rsa.RSAPrivateKey) return (iaik.security.rsa.RSAPrivateKey) key;
    if (key instanceof java.security.interfaces.RSAPrivateKey) return new iaik.security.rsa.RSAPrivateKey((java.security.interfaces.RSAPrivateKey) key);
    throw new java.security.InvalidKeyException("Not an RSA private key: " + key);
  }
}
