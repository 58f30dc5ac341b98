package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a collection of static utility methods.
 *
 */
public class Utils {

  /**
   * Just to make this constructor non-public
   */
  private Utils() {
  }

  /**
   * Writes all data from input stream to output stream. Possible buffer
   * may be provided for the copy operation
   *
   * @param source input stream to read from, must not be null
   * @param target output stream to write to; if it's <code>null</code> the input stream is actually dropped
   * @param buffer possible buffer to use for the copy operation
   * @return the number of bytes transferred
   * @exception IOException on io errors
   * @exception NullPointerException when <code>source</code> is <code>null</code>
   */
  public static long copy(InputStream source, OutputStream target,
      byte[] buffer) throws IOException {

    // A null source is rejected up front, so the NullPointerException carries a clear message
    // instead of failing inside the read loop.
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    // When no buffer is given, a 4 KB buffer is allocated for this call only; a caller-supplied
    // buffer is reused as it is, whatever its length.
    if (buffer == null) {
      buffer = new byte[4096];
    }

    long bytesCopied = 0;
    int num;

    // A null target still drains the source to its end, so the byte count stays correct and the
    // stream is left fully consumed.
    if (target != null) {
      // Only a negative read result ends the loop; a zero-length read writes nothing and the loop
      // goes on.
      while ((num = source.read(buffer)) >= 0) {
        target.write(buffer, 0, num);
        bytesCopied += num;
      }
    } else {
      while ((num = source.read(buffer)) >= 0) {
        bytesCopied += num;
      }
    }

    return bytesCopied;
  }

  /**
   * Writes all data from input stream to output stream. Possible buffer
   * may be provided for the copy operation
   *
   * @param source input stream to read from, must not be null
   * @param target output stream to write to; if it's <code>null</code> the input stream is actually dropped
   * @param buffer possible buffer to use for the copy operation
   * @exception IOException on io errors
   * @exception NullPointerException when <code>source</code> is <code>null</code>
   */
  public static void copyStream(InputStream source, OutputStream target,
      byte[] buffer) throws IOException {

    // This behaves the same as copy() but does not count bytes; a null target still reads the
    // source to its end.
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    if (buffer == null) {
      buffer = new byte[4096];
    }

    int num;

    if (target != null) {
      while ((num = source.read(buffer)) >= 0) {
        target.write(buffer, 0, num);
      }
    } else {
      while ((num = source.read(buffer)) >= 0) {
        ;
      }
    }

  }

  /**
   * Builds the chain of X.509 certificates starting with a
   * given certificate from the user and finding the other
   * certificates in a list of X.509 certificates.
   * The first certificate in the list is the certificate
   * from the user. Then the next certificate is the
   * certificate that signed the certificate from the user,
   * if that  issuer is contained in the list of certificates.
   * Then the loop continues for this certificate, searching
   * again for the issuer, etc. until either the issuer is the
   * same as the subject (a self-signed certificate) or the
   * issuer is not found in the certificate list.
   *
   * @param userCertificate The target certificate from the user.
   * @param certificates The certificates to build the chain.
   * @return The built chain
   * @exception CertificateException Problem building the chain.
   */
  static X509Certificate[] buildCertificateChain(
      X509Certificate userCertificate, X509Certificate[] certificates)
      throws CertificateException {

    // A lone user certificate is a valid chain of length one, so an empty or null pool returns
    // just that certificate.
    if (userCertificate == null) {
      throw new NullPointerException(
              "Argument \"userCertificate\" must not be null.");
    }
    if (certificates == null || certificates.length == 0) {
      return new X509Certificate[] { userCertificate };
    }

    Vector certs = new Vector(4);

    try {

      // Issuers are looked up by RFC 2253 subject string. When two pool certificates share a
      // subject, the later one replaces the earlier, so only one candidate per name is ever tried.
      Hashtable subjects = new Hashtable(certificates.length + 2);
      for (int i=0; i<certificates.length; i++) {
        X509Certificate cert = certificates[i];
        subjects.put(
                ((Name)cert.getSubjectDN()).getRFC2253String(), cert);
      }

      certs.addElement(userCertificate);
      X509Certificate last = userCertificate;
      X509Certificate next = (X509Certificate)subjects.get(
              ((Name)last.getIssuerDN()).getRFC2253String());
      // The chain stops at a self-signed certificate (last equals next), at an issuer missing from
      // the pool, or after 20 extra links, which also ends any issuer loop among pool
      // certificates. For example, A issued by B and B issued by A would otherwise cycle forever.
      for (int count = 20; next!=null && !last.equals(next) && count-- > 0;) {
          // check for correct AuthorityKeyIdentifier
          AuthorityKeyIdentifier a = (AuthorityKeyIdentifier)last.getExtension(AuthorityKeyIdentifier.oid);
          SubjectKeyIdentifier s = (SubjectKeyIdentifier)next.getExtension(SubjectKeyIdentifier.oid);
          // A link is accepted when either key-identifier extension is absent. When both are
          // present, the authority key identifier must match the issuer's subject key identifier,
          // otherwise building stops at the current certificate.
          if (a == null || s == null || CryptoUtils.equalsBlock(a.getKeyIdentifier(), s.get())) {
              certs.addElement(next);
              last = next;
              next = (X509Certificate)subjects.get(((Name)last.getIssuerDN()).getRFC2253String());
          } else
              break;
      }

    } catch (RFC2253NameParserException e) {
      // Name parsing and extension decoding failures are both reported as CertificateException, so
      // callers handle one exception type.
      throw new CertificateException("Error parsing dn: " + e.toString());
    } catch (X509ExtensionInitException e) {
        throw new CertificateException("Error parsing cert extension: " + e.toString());
    }

    X509Certificate[] chain = new X509Certificate[certs.size()];
    certs.copyInto(chain);
    return chain;
  }

  static ASN1Object asn1Compat(byte[] data, ASN1Object asnObj) {
      // Provider versions below 3.13 keep the already parsed object; newer versions decode the raw
      // bytes again through AsnCodec.
      return getIaikProviderVersion() < 3.13 ? asnObj : AsnCodec.decode(data);
  }

  /**
   * The value -1 means "not yet read". The version is fetched once and cached without
   * synchronisation, so concurrent first calls may each look it up, which is harmless because they
   * get the same value.
   */
  static double cachedProviderVersion = -1;
  public static double getIaikProviderVersion() {
      if (cachedProviderVersion == -1) {
          Provider p = Security.getProvider("IAIK");
          if (p == null) {
              // The provider is possibly not installed
              p = new IAIK();
          }
          cachedProviderVersion = p.getVersion();
      }
      return cachedProviderVersion;
  }

  public static boolean isClassAvailable(String cn) {
      try {
          // Any Throwable, including linkage errors raised during class loading or static
          // initialisation, counts as "not available". Note that Class.forName also initialises
          // the class.
          return Class.forName(cn) != null;
      } catch (Throwable t) {
          return false;
      }
  }


  /**
   * Creates ESS SigningCertificate attribute for the given certs and policies.
   *
   * @param essCertIDs The ESSCertID array
   * @param policies The PolicyInformation array
   */
  public static SigningCertificate makeSigningCertificate(
          ESSCertID[] essCertIDs, PolicyInformation[] policies)  {
      SigningCertificate sc = new SigningCertificate(essCertIDs);
      sc.setPolicies(policies);
      return sc;
  }

  /**
   * Creates ESS SigningCertificate attribute for the given certs and policies. 
   * 
   * @param certs
   * @param policies
   * @param useSHA256
   * @throws CMSException
   */
  public static SigningCertificate makeSigningCertificate(
      Certificate[] certs, PolicyInformation[] policies, boolean useSHA256) 
      throws CMSException {
    return makeSigningCertificate(certs, policies, useSHA256, null);
  }

  /**
   * Creates ESS SigningCertificate attribute for the given certs and policies. 
   * 
   * @param certs
   * @param policies
   * @param useSHA256
   * @throws CMSException
   */
  public static SigningCertificate makeSigningCertificate(
          Certificate[] certs, PolicyInformation[] policies, boolean useSHA256,
          SecurityProvider provider) throws CMSException {
    try {
        SigningCertificate sc = new SigningCertificate(certs, useSHA256, provider);
        sc.setPolicies(policies);
        return sc;
    } catch (Exception ex) {
        // Every failure is wrapped in CMSException carrying only the message, so the original
        // exception type and stack trace are lost.
        throw new CMSException("Cannot create ESS SigningCertificate: "+ex.getMessage());
    }
  }

  /**
   * Creates ESS SigningCertificateV2 attribute for the given certs and
   * policies. 
   */
  public static SigningCertificateV2 makeSigningCertificateV2(
          ESSCertIDv2[] essCertIDs, PolicyInformation[] policies) {
      SigningCertificateV2 sc = new SigningCertificateV2(essCertIDs);
      sc.setPolicies(policies);
      return sc;
  }

  /**
   * Creates ESS SigningCertificateV2 attribute for the given certs and
   * policies. 
   * 
   * @param certs
   * @param policies
   * @throws CMSException
   */
  public static SigningCertificateV2 makeSigningCertificateV2(
      Certificate[] certs, AlgorithmID digestAlgorithm, PolicyInformation[] policies, boolean useSHA256)
      throws CMSException {
    return makeSigningCertificateV2(certs, digestAlgorithm, policies, useSHA256, null);
  }

  /**
   * Creates ESS SigningCertificateV2 attribute for the given certs and
   * policies. 
   * 
   * @param certs
   * @param digestAlgorithm algorithm that was used to compute the hash value (CertHash)
   * @param policies
   * @throws CMSException
   */
  public static SigningCertificateV2 makeSigningCertificateV2(
      Certificate[] certs, AlgorithmID digestAlgorithm, PolicyInformation[] policies, boolean useSHA256, 
      SecurityProvider provider)
      throws CMSException {

    try {
        SigningCertificateV2 sc = new SigningCertificateV2(certs, digestAlgorithm, useSHA256, provider);
        sc.setPolicies(policies);
        return sc;
    } catch (Exception ex) {
        // The message says "SigningCertificate" here as well, although this method builds the V2
        // attribute.
        throw new CMSException("Cannot create ESS SigningCertificate: "+ex.getMessage());
    }
  }

  /**
   * Returns a string where every line in the input string is preceded
   * by the prefix string " " (space).<br>
   * The leading prefix is triggered by the flag leadingSpace.
   *
   * @param s input string (must not be <code>null</code>)
   * @param leadingSpace whether to prepend the first line, too
   * @return the indented string
   */
  public static String printIndented(String s, boolean leadingSpace) {
      return printIndented(s, leadingSpace, " ");
  }

  /**
   * Returns a string where every line in the input string is preceded
   * by the given prefix string.<br>
   * The leading prefix is triggered by the flag leadingSpace.
   *
   * @param s input string (must not be <code>null</code>)
   * @param leadingSpace whether to prepend the first line, too
   * @param prefix the indent fill string (spaces usually)
   * @return the indented string
   */
  public static String printIndented(String s, boolean leadingSpace, String prefix) {
    StringBuffer sb = new StringBuffer();
    printIndented(s, leadingSpace, prefix, sb);
    return sb.toString();
  }

  /**
   * Returns a string where every line in the input string is preceded
   * by the given prefix string.
   * The leading prefix is triggered by the flag leadingSpace.
   *
   * @param s input string (must not be <code>null</code>)
   * @param leadingSpace whether to prepend the first line, too
   * @param prefix the indent fill string (spaces usually)
   * @param sb the string buffer to append to
   */
  public static void printIndented(String s, boolean leadingSpace, String prefix,
                             StringBuffer sb) {
    // A null prefix means no indentation. The source string itself must not be null, and it must
    // contain at least one token, or nextToken throws.
    if (prefix == null) prefix = "";
    // Consecutive newlines form one delimiter run, so empty lines are dropped. For example,
    // "a\n\nb" with prefix " " and leadingSpace true gives " a\n b".
    StringTokenizer st = new StringTokenizer(s, "\n");
    String firstLine = st.nextToken();
    if (!leadingSpace) sb.append(firstLine);
    else sb.append(prefix).append(firstLine);
    while (st.hasMoreTokens()) {
      sb.append("\n").append(prefix).append(st.nextToken());
    }
  }

  /**
   * Returns a string where every line in the input string
   * is preceded by the prefix string " " (space).
   * The leading prefix is triggered by the flag leadingSpace.
   *
   * @param s input string (must not be <code>null</code>)
   * @param leadingSpace whether to prepend the first line, too
   * @param sb the string buffer to append to
   */
  public static void printIndented(String s, boolean leadingSpace,
                             StringBuffer sb) {
      printIndented(s, leadingSpace, " ", sb);
  }


  static byte[] readAsn1Bytes(InputStream is) throws CodingException, IOException {
      // Provider versions below 5.3 read a full ASN1 object and re-encode it; newer versions take
      // the encoded bytes straight from the stream.
      return getIaikProviderVersion() < 5.3 ? new ASN1(is).toByteArray() : AsnCodec.readEncoded(is);
  }

  static InputStream unwrapOctetStream(DerInputStream dis) throws IOException {      
      // Nested (constructed) octet strings are unwrapped level by level until a primitive content
      // stream is reached.
      while (true) {
          InputStream is = dis.readOctetString();
          if (is instanceof DerInputStream)
              dis = (DerInputStream)is;
          else
              return is;
      }
  }

  static void verifyContentType(CMSAttributes sas, byte[] data, ObjectID eContentType)
          throws CMSException
  {
      // Only a non-empty signed attribute set is checked. Without signed attributes there is no
      // ContentType to compare.
      if (sas != null && sas.size() > 0) {
          ObjectID contentType = null;
          Attribute messageType = sas.getAttribute(CMSContentType.oid);
          if (messageType != null) {
              // Only the first value of the ContentType attribute is examined.
              contentType = (ObjectID)messageType.getValue()[0];
          }
          if (contentType != null)
          {
              if (!contentType.equals(eContentType))
              {
        	  throw new CMSException(
        		  "ContentType attribute does not match to eContentType of EncapsulatedContentInfo!");
              }
          } else {
              // With no data present the attribute set is being built, so the missing ContentType
              // is added. With data present (the verifying side), a missing ContentType is an
              // error.
              if (data == null) {
                  try {
                      // add ContentType attribute
                      sas.addAttribute(new iaik.asn1.structures.Attribute(
                              new CMSContentType(eContentType)));
                  } catch (CodingException ex) {
                      throw new CMSException("Unable to set ContentType attribute: "+ex.toString());
                  }
              } else {
        	  throw new CMSException("Missing ContentType attribute!");
              }
          }

      }
  }

  static void addMessageDigestAttribute(CMSAttributes sas, byte[] digest) 
          throws CMSException
  {
      // A MessageDigest attribute is added only to a non-empty set and only if none is already
      // present; an existing digest is never replaced.
      if (sas != null && sas.size() > 0 && sas.getAttribute(CMSMessageDigest.oid) == null)
      {
          try {
              sas.addAttribute(new iaik.asn1.structures.Attribute(new CMSMessageDigest(digest)));
          } catch (CodingException ex) {
              throw new CMSException("Unable to set MessageDigest attribute: "+ex.toString());
          }
      }
  }
}
