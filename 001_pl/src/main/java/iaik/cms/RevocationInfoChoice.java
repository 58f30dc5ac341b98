package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;

/**
 * This class represents a RevocationInfoChoice of the CMS, holding either an X.509 CRL
 * or another revocation info format.
 * 
 */
public class RevocationInfoChoice {

  /**
   * Just for debug purposes.
   * 
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * Value that identifies the x509CRLs member in the RevocationInfoChoice.
   * 
   */
  public static final int TYPE_CERTIFICATE_LIST = 0;

  /**
   * Value that identifies the other member in the RevocationInfoChoice.
   * 
   */
  public static final int TYPE_OTHER_REVOCATION_INFO_FORMAT = 1;

  /**
   * Holds an instance of the parsed CRL, if necessary.
   * 
   */
  private CRL crl;

  /**
   * The byte array to cache the DER encoding of the contained CRL.
   * 
   */
  byte[] encoded;

  /**
   * Identifies the CRL type of the contained CRL.
   * 
   */
  private int type;

  /**
   * Create a RevocationInfoChoice from the passed CRL.
   * 
   * @param crl the X509CRL or OtherRevocationInfo to wrap to a RevocationInfoChoice
   */
  public RevocationInfoChoice(CRL crl) {
    if (crl instanceof X509CRL) {
      type = TYPE_CERTIFICATE_LIST;
    }
    else if (crl instanceof OtherRevocationInfo) {
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
    }
    else {
      throw new IllegalArgumentException(
          "Only iaik.x509.X509CRLs or iaik.cms.OtherRevocationInfos are allowed!");
    }
    this.crl = crl;
  }

  /**
   * Create a RevocationInfoChoice. An encoded X.509 CRL is not verified until you call
   * getCRL().
   * 
   * @param encoded the encoded RevocationInfoChoice
   * @exception CMSParsingException if the passed byte array cannot be parsed.
   */
  public RevocationInfoChoice(byte[] encoded) throws CMSParsingException {
    try {
      decodeBytes(encoded);
    }
    catch (IOException ex) {
      throw new CMSParsingException(ex.toString());
    }
  }

  /**
   * Create a RevocationInfoChoice by parsing it from the passed input stream.
   * 
   * @param input the input stream to read the RevocationInfoChoice from.
   * @exception CMSParsingException if the RevocationInfoChoice cannot be parsed.
   */
  public RevocationInfoChoice(InputStream input) throws CMSParsingException, IOException {
    this(input, false);
  }

  /**
   * Create a RevocationInfoChoice by parsing it from the passed input stream.
   * 
   * @param input the input stream to read the RevocationInfoChoice from.
   * @param trace <code>true</code> if the encoded data should be traced,
   *          <code>false</code> otherwise.
   * @exception CMSParsingException if the RevocationInfoChoice cannot be parsed.
   * @exception IOException if an error occurs while reading from the input stream.
   */
  public RevocationInfoChoice(InputStream input, boolean trace) throws CMSParsingException,
      IOException {
    decodeFrom(input, trace);
  }

  /**
   * Removes the encoding.
   * 
   * @exception CMSParsingException if the crl is not yet parsed and must be parsed.
   */
  public void clearEncoded() throws CMSParsingException {
    // The CRL is parsed first so that dropping the encoding never leaves the object with neither
    // form.
    if (crl == null) {
      // parse internal representation
      getCRL();
    }
    encoded = null;
  }

  /**
   * Decodes a RevocationInfoChoice from a stream encoding it.
   * 
   * @param input the InputStream providing the byte sequence of the RevocationInfoChoice
   * @param trace <code>true</code> if the encoded data should be traced,
   *          <code>false</code> otherwise.
   * @exception IOException if an IO error occurs while reading from the input stream.
   * @exception CMSParsingException if the passed data does not represent a RevocationInfo
   *              object.
   */
  void decodeFrom(InputStream input, boolean trace) throws IOException, CMSParsingException {
    DerInputStream der = null;
    TracedInputStream tracedInputStream = null;
    if (trace) {
      tracedInputStream = new TracedInputStream(input);
      der = new DerInputStream(tracedInputStream);
    }
    else {
      der = input instanceof DerInputStream ? (DerInputStream) input : new DerInputStream(input);
    }

    if (der.nextIsContextSpecific()) {
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
      // The OtherRevocationInfoFormat alternative is implicitly tagged [1]; any other context tag
      // is rejected.
      int tag = der.readContextSpecific(16);

      if (tag != 1) {
        throw new CMSParsingException("Invalid implicit tag " + tag
            + " for OtherRevocationInfoFormat! Must be 1");
      }

      der = der.readSequence();
      ObjectID oid = der.readObjectID();
      try {
        // OCSP responses get their own class; all other format OIDs are kept as a generic
        // OtherRevocationInfo.
        if (OCSPRevocationInfo.id_ri_ocsp_response.equals(oid)) {
          crl = new OCSPRevocationInfo(der);
        }
        else {
          crl = new OtherRevocationInfo(oid, der);
        }
      }
      catch (CodingException ex) {
        throw new CMSParsingException("Error parsing other revocation info: " + ex.getMessage());
      }

      // Consumes the end-of-contents marker when the sequence used indefinite length.
      der.readEOC();
    }
    else {
      type = TYPE_CERTIFICATE_LIST;
      // In trace mode the CRL is only skipped, so it is parsed later and only on demand from the
      // traced bytes stored in encoded.
      if (trace) {
        // only consume the CRL here; its encoding is taken from the traced data
        der = der.readSequence();
        byte[] tracedData = tracedInputStream.getTracedData();

        // A final traced byte of 0x80 means the length octet just read was the indefinite-length
        // form, so there is no length to skip over. The three CRL components are read one by one
        // and then the EOC is consumed.
        if ((tracedData[tracedData.length - 1] & 0xff) == 128) {
          // indefinite length: skip the three components of the CRL
          try {
            for (int i = 0; i < 3; i++) {
              Utils.readAsn1Bytes((InputStream) der);
            }
          }
          catch (Exception ex) {
            throw new CMSParsingException("Error parsing crl: " + ex.toString());
          }
          der.readEOC();
        }
        else {
          // With a definite length the sub-stream is bounded and can simply be drained.
          Util.readStream(der);
        }
      }
      else {
        // parse the CRL directly
        try {
          crl = new X509CRL(der);
        }
        catch (CRLException ex) {
          throw new CMSParsingException(ex.toString());
        }
      }
    }
    // The traced bytes become the cached encoding, covering the whole element that was just read.
    if (tracedInputStream != null) {
      encoded = tracedInputStream.getTracedData();
    }
  }

  /**
   * Decodes a RevocationInfoChoice from a passed array.
   * 
   * @param encoded the encoded RevocationInfoChoice
   * @exception IOException if an IO error occurs while reading from the passed array.
   * @exception CMSParsingException if the CRL byte array is valid but cannot be converted
   *              to a distinct format.
   */
  void decodeBytes(byte[] encoded) throws IOException, CMSParsingException {
    if (encoded == null) {
      throw new NullPointerException("array must not be null!");
    }
    if (encoded.length == 0) {
      throw new IOException("array must not be empty!");
    }

    // a context-specific tag marks the other revocation info format
    boolean other = (encoded[0] & 0xc0) == 0x80;
    if (other) {
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
      decodeFrom(new ByteArrayInputStream(encoded), false);
    }
    else {
      type = TYPE_CERTIFICATE_LIST;
    }

    // The caller's array is kept as the cached encoding and is later written out unchanged.
    this.encoded = encoded;
  }

  /**
   * Gets the CRL. The type of this CRL may be different depending on the value returned by
   * getType():
   * <ul>
   * <li>0: the CRL may be of type X509CRL
   * <li>1: the CRL may be of type OtherRevocationInfo
   * </ul>
   * 
   * @return the contained CRL of the underlying data
   * @exception CMSParsingException if the contained byte array is not of any transformable
   *              representation
   */
  public CRL getCRL() throws CMSParsingException {
    // Lazy parsing only works while encoded is set; clearEncoded guarantees that crl is present
    // once encoded is dropped.
    if (crl == null) {
      // decode from encoded.

      if (type == TYPE_CERTIFICATE_LIST) {
        try {
          crl = new X509CRL(encoded);
        }
        catch (CRLException ex) {
          throw new CMSParsingException(ex.toString());
        }
      }
      else {
        try {
          decodeFrom(new ByteArrayInputStream(encoded), false);
        }
        catch (IOException ex) {
          throw new CMSParsingException(ex.toString());
        }
      }
    }

    return crl;
  }

  /**
   * Gets the DER-encoded byte array representing this object. The returned array may be
   * that used for the construction of this object.
   * 
   * @return the encoding
   * @exception CodingException if an error occurred that prevents this object from being
   *              DER-encoded.
   */
  public byte[] getEncoded() throws CodingException {
    byte[] theEncoded = encoded;
    if (theEncoded == null) {
      theEncoded = DerCoder.encode(toASN1Object());
    }
    return theEncoded;
  }

  /**
   * Gets the type of the contained revocation info. Possible values are:
   * <ul>
   * <li>TYPE_CERTIFICATE_LIST if it is a CRL represented by an X509CRL
   * <li>TYPE_OTHER_REVOCATION_INFO_FORMAT if it is represented by an OtherRevocationInfo.
   * </ul>
   * 
   * @return the type of revocation info encoded in this object.
   */
  public int getType() {
    return type;
  }

  /**
   * Returns this object as an ASN.1 object.
   * 
   * @return an ASN.1 representation of this object
   * @exception CodingException if an error occurs while creating the ASN.1 object
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object rci = null;
    // A cached encoding takes priority, so the original bytes are kept exactly rather than being
    // re-encoded.
    if (encoded != null) {
      // Use internal array for the ASN.1 object.
      rci = Utils.asn1Compat(encoded, null);
    }
    if (rci == null) {
      if (crl instanceof X509CRL) {
        X509CRL x509Crl = ((X509CRL) crl);
        try {
          // Any failure here is ignored so that the ASN.1 object of the CRL can be used as a
          // fallback.
          rci = Utils.asn1Compat(x509Crl.getEncoded(), null);
        }
        catch (Exception ignore) {
          // fall back to the ASN.1 object below
        }

        if (rci == null) {
          // No encoding found use the object
          rci = x509Crl.toASN1Object();
        }
      }
      else if (crl instanceof OtherRevocationInfo) {
        OtherRevocationInfo other = (OtherRevocationInfo) crl;

        ConstructedType orid = new SEQUENCE();
        orid.addComponent(other.getOtherRevInfoFormat());
        orid.addComponent(other.toASN1Object());

        // Explicit tagging is requested here, even though decodeFrom reads the alternative as an
        // implicit [1] SEQUENCE.
        rci = new CON_SPEC(TYPE_OTHER_REVOCATION_INFO_FORMAT, orid, true);
      }
    }
    return rci;
  }

  /**
   * Gets a String representation of this RevocationInfoChoice.
   * 
   * @return a String representation of this object.
   */
  public String toString() {
    if (crl != null) {
      return crl.toString();
    }
    else if (encoded != null) {
      // Only the first five bytes are shown, so an undecoded CRL is not dumped in full.
      return Util.toString(encoded, 0, 5) + "...";
    }
    else {
      return "";
    }
  }

  /**
   * Writes the contents of this object to the passed OutputStream.
   * 
   * @param output The OutputStream to write the content of this object
   * @exception IOException if an error occurs while writing or encoding
   */
  public void writeTo(OutputStream output) throws IOException {
    // The cached bytes are written exactly as received, with no re-encoding.
    if (encoded != null) {
      output.write(encoded);
    }
    else {
      // Set to false only when the CRL's own encoding has been written, to avoid writing it twice.
      boolean data = true;
      if (crl instanceof X509CRL) {
        try {
          output.write(((X509CRL) crl).getEncoded());
          data = false;
        }
        catch (Exception ignore) {
          // fall back to encoding the ASN.1 object below
        }
      }
      if (data) {
        try {
          // No encoding found use the object
          DerCoder.encodeTo(toASN1Object(), output);
        }
        catch (CodingException ex) {
          throw new IOException(ex.toString());
        }
      }
    }

  }
}
