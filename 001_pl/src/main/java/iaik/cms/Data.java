package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SMIME/CMS Data::= OCTET STRING object.
 * 
 * 
 */
public class Data extends DataStream implements Content {

  /**
   * The data content
   */
  private byte[] content;

  /**
   * Empty constructor.
   */
  protected Data() {
    // A block size of -1 means the content is encoded as a single definite-length OCTET STRING
    // unless a later constructor sets a positive block size.
    this.blockSize_ = -1;
  }

  /**
   * Create a Data object by parsing the given ASN.1 object.
   * 
   * @param contentInfo
   *          contentInfo, the ASN1Object representation of the CMS data.
   * @exception CMSParsingException
   *              If some syntax error exists or if contentInfo is null.
   */
  public Data(final ASN1Object contentInfo) throws CMSParsingException {
    // Delegating to the no-arg constructor first resets the block size before decoding; decoding
    // never changes it.
    this();
    decode(contentInfo);
  }

  /**
   * Create a Data object by parsing the given stream.
   * 
   * @param in
   *          the InputStream from where to parse the CMS PDU.
   * @exception IOException
   *              If reading of data from the stream fails.
   * @exception CMSParsingException
   *              if the Data object does not conform to ASN.1 syntax of a CMS
   *              Data object.
   */
  public Data(final InputStream in)
    throws IOException,
      CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Creates a Data object with the given content.
   * 
   * @param content
   *          the content of this data object.
   */
  public Data(final byte[] content) {
    this();
    this.content = content;
  }

  /**
   * Creates a Data object with the given content and the block size used
   * when encoding the content.
   * 
   * @param content
   *          the content of this data object.
   * @param expectedSize
   *          the block size used when encoding the content as OCTET STRING.
   *          If &lt;=0 this argument will be ignored.
   */
  public Data(final byte[] content,
              final int expectedSize) {
    this();
    this.content = content;
    this.blockSize_ = expectedSize;
  }

  /**
   * Decode this Data object from the given ASN1Object which must conform to the
   * DER encoding rules.
   * 
   * @param contentInfo
   *          the ASN1Object representation of this Data object.
   * @exception CMSParsingException
   *              If some syntax error exists or if contentInfo is null.
   */
  public void decode(final ASN1Object contentInfo)
    throws CMSParsingException {

    // Both ContentInfo and a bare OCTET STRING are accepted; anything else fails later in
    // decodeContent with a syntax error.
    if (contentInfo == null) {
      throw new CMSParsingException("Cannot parse a null object!");
    }

    ASN1Object data;

    // The ASN.1 type of contentInfo could be ContentInfo or data (OCTET STRING).
    if (contentInfo.isA(ASN.SEQUENCE)) { // ContentInfo
      try {
        int numOfComponents = contentInfo.countComponents();
        // Exactly two components are required here, so a ContentInfo without the explicit [0]
        // content is rejected rather than read as empty data.
        if (numOfComponents != 2) {
          throw new CMSParsingException("ContentInfo must contain two components!");
        }

        ASN1Object current = contentInfo.getComponentAt(0);
        if (!current.isA(ASN.ObjectID)) {
          throw new CMSParsingException("First ContentInfo component must be content type OID!");
        }
        // Only the plain data content type is accepted; any other content type is refused even if
        // its inner value is an OCTET STRING.
        if (!current.equals(ObjectID.cms_data)) {
          throw new CMSParsingException("Content type not Data!");
        }
        current = contentInfo.getComponentAt(1);
        if (!current.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException("Second ContentInfo component must be context specfic");
        }
        // The context-specific wrapper is unwrapped here so decodeContent sees the inner OCTET
        // STRING directly.
        data = (ASN1Object)current.getValue();
      }
      catch (CodingException ex) {
        throw new CMSParsingException("Error parsing Data object: " + ex.toString());
      }
    }
    else {
      // Should be data.
      data = contentInfo;
    }
    decodeContent(data);

  }

  /**
   * Decode this Data object from the given stream, which may contain either a
   * ContentInfo wrapping the data or the data OCTET STRING itself.
   * 
   * @param in
   *          the InputStream from which to parse the DER encoded ASN.1
   *          object.
   * @exception IOException
   *              if an IO error occurs.
   * @exception CMSParsingException
   *              if the ASN.1 structure of the Data object is not correct.
   */
  public void decode(final InputStream in)
    throws IOException,
      CMSParsingException {

    DerInputStream derIn;
    if (in instanceof DerInputStream) {
      derIn = (DerInputStream)in;
    }
    else {
      derIn = new DerInputStream(in);
    }

    // Tag 16 marks an outer ContentInfo SEQUENCE; any other first tag means the stream holds the
    // OCTET STRING itself.
    int tag = derIn.nextTag();
    // 16 = SEQUENCE tag
    if (tag == 16) {
      derIn = derIn.readSequence();

      tag = derIn.nextTag();
      // 6 = OBJECT IDENTIFIER tag
      if (tag != 6) {
        throw new CMSParsingException("First ContentInfo component must be content type OID!");
      }
      ObjectID contentType = derIn.readObjectID();

      if (!contentType.equals(ObjectID.cms_data)) {
        throw new CMSParsingException("Content type not Data!");
      }

      if (!derIn.nextIsContextSpecific()) {
        throw new CMSParsingException("Second ContentInfo component must be context specfic");
      }

      derIn = derIn.readContextSpecific();
    }

    // Read the remaining data with a ASN1 decoder.
    try {
      // The content is decoded as a whole ASN.1 object, so a constructed (chunked) OCTET STRING is
      // read fully into memory.
      ASN1Object data = DerCoder.decode(derIn);
      decodeContent(data);

      // The end-of-contents read is only done when the provider version is 3.18 or higher; with an
      // older provider any trailing end-of-contents octets stay unread in the stream.
      if (Utils.getIaikProviderVersion() >= 3.18) {
        derIn.readEOC();
      }

    }
    catch (CodingException ex) {
      throw new CMSParsingException("Content parsing error: " + ex.toString());
    }
  }

  /**
   * Internally used method to decode the contained data.
   * 
   * @param data
   *          the ASN.1 description to decode the data from.
   * @exception CMSParsingException
   *              If some syntax error exists or if data is null.
   */
  private void decodeContent(final ASN1Object data)
    throws CMSParsingException {

    if (data == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }

    if (!data.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
    }
    try {
      // getWholeValue joins the segments of a constructed OCTET STRING into one byte array, so
      // chunked and single encodings decode to the same content.
      this.content = ((OCTET_STRING)data).getWholeValue();
    }
    catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: " + ex.toString());
    }
  }

  /**
   * Get the content of the last Data object that was successfully parsed by
   * one of the decode() methods or set via one of the constructors.
   * 
   * @return the content of this Data object, or <code>null</code> if no
   *         content is set.
   */
  public byte[] getData() {
    return content;
  }

  /**
   * Get the CMS Data object as DER encoded ASN.1 byte array.
   * 
   * @return the DER encoded CMS Data object as byte array.
   * @exception CMSException
   *              if an error occurs while encoding the Data object.
   */
  public byte[] getEncoded()
    throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the content or an input stream to it.
   * 
   * @return the InputStream to the content.
   */
  public InputStream getInputStream() {
    // Content held in memory takes precedence; the inherited stream is only returned when no byte
    // array was set or decoded, and may itself be null.
    if (content != null) {
      return new ByteArrayInputStream(content);
    }
    else {
      return this.inputStream_;
    }
  }

  /**
   * Create the ASN.1 description of the Data object within this CMS Object.
   * 
   * @return the Data object as ASN.1 structure.
   * @exception CMSException
   *              if the ASN.1 structure of the Data object could not be
   *              created.
   */
  public ASN1Object toASN1Object()
    throws CMSException {

    // A positive block size yields a constructed OCTET STRING split into chunks of that size; zero
    // or negative keeps one primitive OCTET STRING.
    if (this.blockSize_ > 0) {
      return new OCTET_STRING(content, this.blockSize_);
    }
    return new OCTET_STRING(content);
  }

  /**
   * Get the Data object as human readable string.
   * 
   * @param verbose
   *          if true, then more information about the Data object will be
   *          included in the returned String.
   * @return a String representation of the content of the Data object.
   */
  public String toString(final boolean verbose) {

    StringBuffer result = new StringBuffer();
    if (content != null) {
      result.append("Content: " + content.length + " bytes");
      if (verbose) {
        // Only the first 15 bytes are printed, and "..." marks that more content exists.
        result.append(": " + Util.toString(content, 0, 15));
        if (content.length > 15) {
          result.append("...");
        }
      }
    }
    else {
      result.append("No content!");
    }
    return result.toString();
  }

}
