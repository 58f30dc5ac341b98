package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SMIME/CMS EncapsulatedContentInfo::= SEQUENCE object.
 * 
 * 
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  /**
   * Internally used content.
   */
  private byte[] content;

  /**
   * Creates a new EncapsulatedContentInfo object.
   */
  protected EncapsulatedContentInfo() {
    // -1 keeps the content a single definite-length OCTET STRING until a positive block size is
    // set.
    this.blockSize_ = -1;
  }

  /**
   * Creates a new EncapsulatedContentInfo object for the given ASN.1 structure.
   * 
   * @param encapsulatedContentInfo
   *          the ASN.1 structure as described in SMIME/CMS.
   * @exception CMSParsingException
   *              if the given ASN.1 object does not conform to ASN.1 syntax of
   *              the EncapsulatedContentInfo object.
   */
  public EncapsulatedContentInfo(final ASN1Object encapsulatedContentInfo)
    throws CMSParsingException {
    this();

    if (encapsulatedContentInfo == null) {
      throw new CMSParsingException("Cannot parse a null object!");
    }

    if (!encapsulatedContentInfo.isA(ASN.SEQUENCE)) {
      throw new CMSParsingException("EncapsulatedContentInfo must be a SEQUENCE!");
    }

    try {
      int numOfComponents = encapsulatedContentInfo.countComponents();
      // The content type is mandatory and the [0] content is optional, so only one or two
      // components are valid.
      if (numOfComponents == 0) {
        throw new CMSParsingException("Missing content type in EncapsulatedContentInfo!");
      }
      else if (numOfComponents > 2) {
        throw new CMSParsingException("EncapsulatedContentInfo must not contain more than two components!");
      }

      ASN1Object current = encapsulatedContentInfo.getComponentAt(0);
      if (!current.isA(ASN.ObjectID)) {
        throw new CMSParsingException("First component of EncapsulatedContentInfo must be content type!");
      }
      // This cast relies on the isA check above having confirmed an ObjectID.
      this.contentType_ = (ObjectID)current;

      if (numOfComponents == 2) {
        // Second must be the content.
        current = encapsulatedContentInfo.getComponentAt(1);
        if (!current.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException("Second EncapsulatedContentInfo component must be context specfic");
        }
        decodeContent((ASN1Object)current.getValue());
      }
    }
    catch (CodingException ex) {
      throw new CMSParsingException("Error parsing EncapsulatedContentInfo: " + ex.toString());
    }

  }

  /**
   * Create a empty DER EncapsulatedContentInfo with the given content type.
   * 
   * @param contentType
   *          the ContentType of this EncapsulatedContentInfo.
   */
  public EncapsulatedContentInfo(final ObjectID contentType) {
    this();
    this.contentType_ = contentType;
    this.content = null;
  }

  /**
   * Create a DER EncapsulatedContentInfo by parsing the given input stream.
   * 
   * @param in
   *          the InputStream by which this object is initiated.
   * @exception IOException
   *              If reading of data from the stream fails or if the first tag
   *              is not SEQUENCE.
   * @exception CMSParsingException
   *              if the given input stream does not conform to ASN.1 syntax of
   *              the EncapsulatedContentInfo object.
   */
  public EncapsulatedContentInfo(final InputStream in)
    throws IOException,
      CMSParsingException {
    this();

    if (in instanceof DerInputStream) {
      decode((DerInputStream)in);
    }
    else {
      decode(new DerInputStream(in));
    }
  }

  /**
   * Create a DER EncapsulatedContentInfo with the given data.
   * 
   * @param content
   *          the internal encapsulated content data.
   * @param contentType
   *          the ContentType
   */
  public EncapsulatedContentInfo(final byte[] content, final ObjectID contentType) {
    this();
    this.content = content;
    this.contentType_ = contentType;
  }

  /**
   * Parse the given DER encoded stream.
   * 
   * @param derIn
   *          the DerInputStream from which this object is initiated.
   * @exception IOException
   *              If reading of data from the stream fails or if the first tag
   *              is not SEQUENCE.
   * @exception CMSParsingException
   *              if the given input stream does not conform to ASN.1 syntax of
   *              the EncapsulatedContentInfo object.
   */
  protected void decode(final DerInputStream derIn)
    throws IOException,
      CMSParsingException {

    // Now begins the real decoding.
    DerInputStream seqStream = derIn.readSequence();

    // The first component must always be the content type!
    this.contentType_ = seqStream.readObjectID();

    // -1 marks the end of the sequence, meaning the content is detached; only the inherited stream
    // field is cleared, and the content array stays as it was.
    if (seqStream.nextTag() == -1) {
      this.contentData_ = null;
    }
    else {
      // Read the rest of the sequence.
      DerInputStream contentStream = seqStream.readContextSpecific();
      int tag = contentStream.nextTag();
      // 4 = OCTET STRING tag
      if (tag == 4) {
        try {
          decodeContent(DerCoder.decode(contentStream));
          // An end-of-contents marker is always read after the content; this does not depend on
          // the provider version as the Data and DigestedData parsers do.
          contentStream.readEOC();
        }
        catch (CodingException ex) {
          throw new CMSParsingException("Content parsing error: " + ex.toString());
        }
      }
      else {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }
    }
  }

  /**
   * Internally used method to decode the contained content.
   * 
   * @param contentInfo
   *          the ASN.1 description to decode the content from.
   * @exception CMSParsingException
   *              If some syntax error exists or if contentInfo is null.
   */
  private void decodeContent(final ASN1Object contentInfo)
    throws CMSParsingException {

    if (contentInfo == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }

    if (!contentInfo.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
    }
    try {
      // getWholeValue joins the chunks of a constructed OCTET STRING into one array.
      this.content = ((OCTET_STRING)contentInfo).getWholeValue();
    }
    catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: " + ex.toString());
    }
  }

  /**
   * Get the contained content.
   * 
   * @return the encapsulated content.
   */
  public byte[] getContent() {
    return this.content;
  }

  /**
   * Get the content of this EncapsulatedContentInfo as InputStream.
   * 
   * @return the InputStream to the contained content.
   */
  public InputStream getContentInputStream() {
    return this.content == null ? null : new ByteArrayInputStream(this.content);
  }

  /**
   * Get the content type of this EncapsulatedContentInfo object.
   * 
   * @return the ContentType identifier.
   */
  public ObjectID getContentType() {
    return this.contentType_;
  }

  /**
   * Determine whether this content info has a content.
   * 
   * @return <code>true</code> in case of having a content, otherwise
   *         <code>false</code>.
   */
  public boolean hasContent() {
    // Content that was never set, or was detached, is null; an empty array still counts as
    // present.
    return (this.content != null);
  }

  /**
   * Set the content.
   * 
   * @param content
   *          the new content.
   */
  void setContent(final byte[] content) {
    // This is package-private so that only classes in this package, such as DigestedData, can
    // attach content after construction.
    this.content = content;
  }

  /**
   * Create the ASN.1 description of this EncapsulatedContentInfo object.
   * 
   * @return the ASN.1 structure of EncapsulatedContentInfo as specified in
   *         SMIME/CMS.
   * 
   * @exception CMSException
   *              if the structure of the EncapsulatedContentInfo could not be
   *              created.
   */
  public ASN1Object toASN1Object()
    throws CMSException {

    if (this.contentType_ == null) {
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. " +
                             "At least the content type must be set!");
    }

    // A positive block size selects indefinite-length encoding for both the SEQUENCE and the [0]
    // wrapper, so the chunked OCTET STRING can be written in pieces.
    SEQUENCE encapsulatedContentInfo = new SEQUENCE(this.blockSize_ > 0);

    encapsulatedContentInfo.addComponent(this.contentType_);

    if (this.content != null) {
      // create a context specific 0
      OCTET_STRING tmpOct;
      if (this.blockSize_ > 0) {
        tmpOct = new OCTET_STRING(this.content, this.blockSize_);
      }
      else {
        tmpOct = new OCTET_STRING(this.content);
      }
      // The content is wrapped in explicit context tag [0], as the parsers in this file expect for
      // the content field.
      ASN1Object tmp = new CON_SPEC(0, tmpOct);
      tmp.setIndefiniteLength(this.blockSize_ > 0);
      encapsulatedContentInfo.addComponent(tmp);
    }

    return encapsulatedContentInfo;
  }

  /**
   * Returns the EncapsulatedContentInfo object as a DER encoded ASN.1 byte
   * array.
   * 
   * @return the byte array representing this EncapsulatedContentInfo object.
   * @exception CMSException
   *              if this EncapsulatedContentInfo cannot be encoded as byte
   *              array.
   */
  public byte[] toByteArray()
    throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bOut);
      return bOut.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the EncapsulatedContentInfo object as human readable string.
   * 
   * @return a String representation of the content of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get the EncapsulatedContentInfo object as human readable string.
   * 
   * @param verbose
   *          if true, then information about the encapsulated content will be
   *          included.
   * @return a String representation of the content of this object.
   */
  public String toString(final boolean verbose) {
    StringBuffer result = new StringBuffer();
    // contentType_ is used without a null check, so an object with no content type cannot be
    // printed.
    result.append("ContentType: " + this.contentType_.getName() + " \n");
    if (this.content != null) {
      result.append(this.content.length + " bytes");
      if (verbose) {
        result.append(": " + Util.toString(this.content, 0, 15));
        if (this.content.length > 15) {
          result.append("...");
        }
      }
    }
    else {
      result.append("No content!");
    }
    return result.toString();
  }

  /**
   * Write this <code>EncapsulatedContentInfo</code> object DER encoded to the
   * given output stream.
   * 
   * @param out
   *          the output stream.
   * @exception IOException
   *              if an error occurs during writing to the stream.
   * @exception CMSException
   *              if the ASN.1 structure could not be created correctly.
   */
  public void writeTo(final OutputStream out)
    throws IOException,
      CMSException {
    DerCoder.encodeTo(toASN1Object(), out);
  }

}
