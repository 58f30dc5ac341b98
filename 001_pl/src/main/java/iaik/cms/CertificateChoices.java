package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * CMS CertificateChoices class.
 */
public class CertificateChoices {

  private static boolean debugEnabled = false;
    
  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }
    
  /**
   * Constant for X.509 certificate type.
   */
  public static final int TYPE_CERTIFICATE = 4;

  /**
   * Constant for PKCS#6 extended certificates type.
   */
  public static final int TYPE_EXTENDED_CERTIFICATE = 0;

  /**
   * Constant for attribute certificate version 1 type.
   */
  public static final int TYPE_ATTRIBUTE_CERTIFICATE_V1 = 1;

  /**
   * Constant for attribute certificate version 2 type.
   */
  public static final int TYPE_ATTRIBUTE_CERTIFICATE_V2 = 2;

  /**
   * Constant for other certificate type.
   */
  public static final int TYPE_OTHER_CERTIFICATE = 3;

  /**
   * Cached encoding. When it is set, getEncoded, toASN1Object and writeTo use it instead of
   * re-encoding the certificate. Only decoding with keepEncoded sets it, and clearEncoded resets
   * it.
   */
  private byte[] encoded;

  private Certificate certificate;

  /**
   * Stays -1 until decoding or determineType sets it. Decoding tag 0 sets
   * TYPE_EXTENDED_CERTIFICATE before it throws.
   */
  private int type = -1;
  
  CertificateChoices() {}

  /**
   * Constructor to create and parse from an InputStream.
   * 
   * @param in
   *          The InputStream containing the CertificateChoices.
   * @exception CMSParsingException
   *              If parsing errors occurred.
   * @exception IOException
   *              If decoding fails.
   */
  public CertificateChoices(InputStream in) throws CMSParsingException, IOException {
    this(in, false);
  }

  /**
   * When keepEncoded is true, the bytes of the decoded element are cached in encoded for later
   * encoding calls.
   */
  CertificateChoices(InputStream in, boolean keepEncoded) throws CMSParsingException,IOException {
  	this();
  	
    decodeKeepingEncoding(in, keepEncoded);
  }
  
  /**
   * Constructor to create from a Certificate.
   * 
   * @param certificate
   *          The Certificate to include. The only allowed certificate types are
   *          iaik.x509.X509Certificate, iaik.x509.attr.AttributeCertificate or
   *          iaik.cms.OtherCertificate.
   */
  public CertificateChoices(Certificate certificate) {    
    this();
    
    // Checked first so a null argument gives this message. Otherwise determineType would reject it
    // with IllegalArgumentException, since null matches no instanceof test.
    if(certificate == null) {
      throw new NullPointerException("certificate must not be null!");
    }
    this.certificate = certificate;
    // Throws IllegalArgumentException for any class other than the three supported ones.
    determineType(certificate);
  }
  
  /**
   * Constructor to create from DER-encoding.
   * 
   * @param encoded
   *          The DER-encoding of the CertificateChoices.
   * @exception CMSParsingException
   *              If parsing errors occurred.
   */
  public CertificateChoices(byte[] encoded) throws CMSParsingException {

  	this();
    
    try {
      // This path never keeps the encoding. An IOException is rethrown as CMSParsingException
      // carrying only its text.
      decode(new ByteArrayInputStream(encoded));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.toString());
    }
  }

  /**
   * Clears the cached encoding that was kept when decoding with
   * keep-encoded set. Subsequent encoding calls re-encode the data.
   */
  public void clearEncoded() {
    encoded = null;
  }
  
  /**
   * Parses the CertificateChoices from the given InputStream.
   * 
   * @param in
   *          The input stream to decode from.
   * @exception IOException
   *              If decoding fails.
   * @exception CMSParsingException
   *              If parse error occurs.
   */
  void decode(InputStream in) throws IOException, CMSParsingException {
  	decodeKeepingEncoding(in, false);
  }

  /**
   * Parses the CertificateChoices from the given InputStream.
   * 
   * @param in
   *          The input stream to decode from.
   * @exception IOException
   *              If decoding fails.
   * @exception CMSParsingException
   *              If parse error occurs.
   */
  void decodeKeepingEncoding(InputStream in, boolean keepEncoded) throws IOException,
      CMSParsingException {

    // An existing DerInputStream is reused, so a caller such as CertificateSet.parseChoices sees
    // its stream advanced past exactly this element.
    DerInputStream derIn = in instanceof DerInputStream ? (DerInputStream) in
        : new DerInputStream(in);

    // An untagged element is an X.509 certificate.
    boolean certParsed = !derIn.nextIsContextSpecific();

    try {
      if (certParsed) {
        this.type = TYPE_CERTIFICATE;
        this.certificate = new X509Certificate(derIn);
        if (keepEncoded) {
          // For X.509 the cached bytes come from the certificate's own getEncoded, not from the
          // bytes that were read.
          encoded = this.certificate.getEncoded();
        }
      } else {        
        TracedInputStream tracedIn = null;
        if (keepEncoded) {
          // The trace is started before the tag is read, so the tag, length and content bytes all
          // pass through it and end up in the cached encoding.
          tracedIn = new TracedInputStream(in, 1024);   
          derIn = new DerInputStream(tracedIn);
        }

        // Otherwise decode an attribute or other certificate.
        int implicitTag = derIn.readContextSpecific(16);

        switch (implicitTag) {
        case TYPE_EXTENDED_CERTIFICATE:
          this.type = TYPE_EXTENDED_CERTIFICATE;
          throw new CMSParsingException(
              "PKCS#6 extended certificates are obsolete and therefore not supported!");

        case TYPE_ATTRIBUTE_CERTIFICATE_V1:
          // V1 and V2 parse the same way. Only the recorded type differs, and toASN1Object uses it
          // to pick the tag again when re-encoding.
          this.certificate = new AttributeCertificate(derIn);
          this.type = TYPE_ATTRIBUTE_CERTIFICATE_V1;
          break;

        case TYPE_ATTRIBUTE_CERTIFICATE_V2:
          this.certificate = new AttributeCertificate(derIn);
          this.type = TYPE_ATTRIBUTE_CERTIFICATE_V2;
          break;

        case TYPE_OTHER_CERTIFICATE: {
          this.type = TYPE_OTHER_CERTIFICATE;
          
          // The body is a SEQUENCE whose first component is the format OID. The rest of that
          // sequence is passed to OtherCertificate.
          DerInputStream derValue = derIn.readSequence();
          ObjectID otherCertFormat = derValue.readObjectID();
          
          try {
            this.certificate = new iaik.cms.OtherCertificate(otherCertFormat, derValue);
          } catch (CodingException ex) {
            throw new CMSParsingException("Error parsing other cert: " + ex.getMessage());
          }
          break;
        }
        default:
          throw new CMSParsingException("Invalid implicit tag " + implicitTag
              + " for CertificateChoices!");
        }
        
        // tracedIn is non-null only when keepEncoded is true. Tag 0 and unknown tags throw before
        // this point, so nothing is cached for them.
        if (tracedIn != null) {
          // Get cached ASN.1 encoding.
          this.encoded = tracedIn.getTracedData();
        }
      }
    } catch (CertificateException ex) {
      // Parse failures from the certificate classes are reported as CMSParsingException.
      throw new CMSParsingException(ex.toString());
    }
  }

  /**
   * Get the Certificate included within this CertificateChoices object. The only
   * possible certificate types are iaik.x509.X509Certificate,
   * iaik.x509.attr.AttributeCertificate or iaik.cms.OtherCertificate.
   * 
   * @return The Certificate included in this object.
   */
  public Certificate getCertificate() {
    return this.certificate;
  }

  /**
   * Get this CertificateChoices in DER encoding.
   * 
   * @return This CertificateChoices' DER encoding.
   * @exception CodingException
   *              If ASN.1 encoding fails.
   */
  public byte[] getEncoded() throws CodingException {

    // When an encoding was kept, the cached array itself is returned, not a copy.
    byte[] tmp = encoded;
    if (tmp == null) {
      // Construct the ASN.1 encoding.
      tmp = DerCoder.encode(toASN1Object());
    }
    return tmp;
  }

  /**
   * Get the type of the certificate that is wrapped by this
   * CertificateChoices object.
   * 
   * @return one of the constants <code>TYPE_CERTIFICATE</code>,
   *         <code>TYPE_EXTENDED_CERTIFICATE</code>,
   *         <code>TYPE_ATTRIBUTE_CERTIFICATE_V1</code>,
   *         <code>TYPE_ATTRIBUTE_CERTIFICATE_V2</code> or
   *         <code>TYPE_OTHER_CERTIFICATE</code>
   */
  public int getType() {
    return type;
  }


  /**
   * An attribute certificate of version 1 maps to V1. Every other version maps to V2.
   */
  private void determineType(Certificate certificate) {
    
    if(certificate instanceof X509Certificate) {
      type = TYPE_CERTIFICATE;
    }
    else if(certificate instanceof AttributeCertificate) {
      if(((AttributeCertificate)certificate).getVersion() == 1) {
        type = TYPE_ATTRIBUTE_CERTIFICATE_V1;
      }
      else {
        type = TYPE_ATTRIBUTE_CERTIFICATE_V2;
      }
    }
    else if(certificate instanceof OtherCertificate) {
      type = TYPE_OTHER_CERTIFICATE;
    }
    else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates or " +
        "iaik.x509.attr.AttributeCertificates or iaik.cms.OtherCertificates are allowed!");
    }
  }  

  /**
   * Get this CertificateChoices in ASN.1 syntax.
   * 
   * @return This CertificateChoices represented as ASN.1 structure.
   * @exception CodingException
   *              If ASN.1 encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {

    ASN1Object asn1 = null;

    // Reuse the cached encoding, if any.
    if (this.encoded != null) {
      // If converting the cached bytes yields null, the structure is rebuilt from the certificate
      // below.
      asn1 = Utils.asn1Compat(this.encoded, null);
    }
    if (asn1 == null) {

      if (this.certificate instanceof X509Certificate) {

        try {
          // The certificate's own encoding is preferred. Any exception is ignored, and the
          // structure is then built with toASN1Object.
          asn1 = Utils.asn1Compat(((X509Certificate) this.certificate).getEncoded(),
              null);
        } catch (Exception ex) {
          // Ignore.
        }

        if (asn1 == null) {
          asn1 = ((X509Certificate) this.certificate).toASN1Object();
        }
      } else if (this.certificate instanceof AttributeCertificate) {

        int implicitTag;
        // A recorded V1 or V2 type wins, so a decoded certificate keeps the tag it arrived with.
        // Otherwise version 1 gives tag 1 and any other version gives tag 2.
        if (type == TYPE_ATTRIBUTE_CERTIFICATE_V2) {
          implicitTag = TYPE_ATTRIBUTE_CERTIFICATE_V2;
        } else if (type == TYPE_ATTRIBUTE_CERTIFICATE_V1) {
          implicitTag = TYPE_ATTRIBUTE_CERTIFICATE_V1;
        } else {
          implicitTag = TYPE_ATTRIBUTE_CERTIFICATE_V2;
          if (((AttributeCertificate) this.certificate).getVersion() == 1) {
            implicitTag = TYPE_ATTRIBUTE_CERTIFICATE_V1;
          }
        }

        asn1 = new CON_SPEC(implicitTag, ((AttributeCertificate) this.certificate)
            .toASN1Object(), true);
      } else if (this.certificate instanceof OtherCertificate) {
        
        int implicitTag = TYPE_OTHER_CERTIFICATE;
        
        OtherCertificate otherCert = (OtherCertificate)certificate;
        
        // The format OID comes first and the certificate value second, the same order in which
        // decodeKeepingEncoding reads them.
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(otherCert.getOtherCertFormat());
        sequence.addComponent(otherCert.toASN1Object());
        
        asn1 = new CON_SPEC(implicitTag, sequence, true);
      } else {
        throw new CodingException("Unknown certificate type: "
            + this.certificate.getType() + "!");
      }
    }

    return asn1;
  }

  /**
   * Return the CertificateChoices as string representation.
   * 
   * @return The string representation of this certificate choices.
   */
  public String toString() {
    if (certificate != null) {
      return certificate.toString();
    }

    // Without a certificate, this shows the first five bytes of the cached encoding followed by
    // "...". It returns an empty string when neither is set.
    return encoded != null ? Util.toString(encoded, 0, 5) + "..." : "";
  }

  /**
   * Write this CertificateChoices structure to the given OuputStream. If this
   * object was decoded from an InputStream that was set to keep-encodings, it
   * writes out the cached encoding and does not reconstruct the ASN.1 object.
   * 
   * @param out
   *          The OutputStream to write to.
   * @exception IOException
   *              If writing fails, encoding fails.
   */
  public void writeTo(OutputStream out) throws IOException {
    
    // Order of preference: the cached encoding, then the X.509 certificate's own bytes, then a
    // full encoding through toASN1Object.
    boolean encodeObject = true;
    if(encoded != null) {
      encodeObject = false;
      
      // Write out the cached encoding.
      out.write(encoded);
    } 
    else if(certificate instanceof X509Certificate) {
      try {
        out.write(((X509Certificate)certificate).getEncoded());
        encodeObject = false;
      } catch(Exception ex) {
        // Ignore it, encode X.509 below then.
      }
    }
    
    if ( encodeObject ) {
      try {
        DerCoder.encodeTo(toASN1Object(), out);
      } catch(CodingException ex) {
        // A CodingException surfaces as an IOException carrying its text.
        throw new IOException(ex.toString());
      }
    }
  }

}
