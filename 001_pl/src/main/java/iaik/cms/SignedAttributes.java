package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to hold the signed attributes of a <code>SignerInfo</code>. It offers
 * some special encodings especially used in digital signatures and streaming
 * operations.
 * 
 * 
 * @see CMSAttributes
 */
public class SignedAttributes extends CMSAttributes {

  /**
   * Cached DER encoding of the whole [0]-tagged attribute set, either recorded while parsing or
   * left null; every change must reset it so a stale encoding is never reused for a signature.
   */
  private byte[] encoded;

  /**
   * Constructs an empty instance of <code>SignedAttributes</code>.
   */
  SignedAttributes() {
  }

  /**
   * Constructs a new <code>SignedAttributes</code> object, initialized with
   * the given ASN.1 object.
   * 
   * @param asn1
   *          the ASN.1 representation of the <code>SignedAttributes</code> to
   *          create.
   * @exception CodingException
   *              if the given ASN.1 does not contain a valid
   *              <code>SignedAttributes</code> representation.
   */
  SignedAttributes(ASN1Object asn1) throws CodingException {
    super(asn1);
  }

  /**
   * Constructs and decodes a new <code>SignedAttributes</code> object from
   * the given <code>InputStream</code>. If <code>isTaggedForSig</code> is
   * set to <code>true</code>, the original encoding of the attributes is
   * recorded while parsing, so that it can be reused later.
   * 
   * @param inputStream
   *          the input stream to read form.
   * @param isTaggedForSig
   *          set to <code>true</code>, if the encoding of the attributes
   *          should be recorded while parsing.
   * @exception CodingException
   *              if decoding errors or data are invalid / inconsistent.
   * @exception IOException
   *              if I/O errors occur.
   */
  SignedAttributes(InputStream inputStream, boolean isTaggedForSig)
      throws CodingException, IOException {

    // The attribute encoding is recorded only when isTaggedForSig is true.
    parseAttributes(inputStream, isTaggedForSig);
  }

  /**
   * Adds the given attribute. A <code>null</code> attribute is ignored.
   * 
   * @param attribute
   *          the attribute to add.
   * 
   * @see #addAttribute(Attribute, boolean)
   */
  public void addAttribute(Attribute attribute) {
    // The cached encoding is cleared before the attribute is added, so later encodings reflect the
    // new content.
    if (attribute != null) {
      // clear cached encoding.
      clearEncoded();
      // add attribute as requested.
      super.addAttribute(attribute);
    }
  }

  /**
   * Adds the given attribute. A <code>null</code> attribute is ignored.
   * 
   * @param attribute
   *          the attribute to add.
   * @param append
   *          the flag passed on to the superclass.
   * 
   * @see #addAttribute(Attribute)
   */
  public void addAttribute(Attribute attribute, boolean append) {
    if (attribute != null) {
      // clear cached encoding.
      clearEncoded();
      // add attribute as requested.
      super.addAttribute(attribute, append);
    }
  }

  /**
   * Adds all the attributes of the given array of attributes.
   * 
   * If the array is empty, i.e. it is <code>null</code> or its length is
   * zero, this method does nothing.
   * 
   * @param attributes
   *          the attributes to add.
   * 
   * @see #addAttribute(Attribute)
   */
  public void addAttributes(Attribute[] attributes) {
    // A null or empty array leaves the cached encoding in place, since nothing changes.
    if ((attributes != null) && (attributes.length > 0)) {
      // clear cached encoding.
      clearEncoded();
      // add attribute as requested.
      super.addAttributes(attributes);
    }
  }

  /**
   * Clears the cached encoded version.
   */
  public void clearEncoded() {
    // Both the superclass cache and this class's recorded encoding must be dropped, or one of them
    // could still supply stale bytes.
    super.clearEncoded();
    encoded = null;
  }

  /**
   * Returns the DER encoding of these attributes.
   * 
   * @return byte[] the DER encoding.
   * 
   * @exception CodingException
   *              if an encoding error occurs.
   */
  public byte[] getEncoded() throws CodingException {
    // The [0]-tagged form is returned, reusing the recorded bytes when they are available.
    return encodeAttributes(true, true);
  }

  /**
   * 
   * @param asSET
   *          if this is <code>true</code>, the SignedAttributes will be
   *          returned context specific tagged [0], if <code>false</code>,
   *          they will be returned with the universal SET tag (0x31)
   * @param withKnownData
   *          the flag passed to the SET creation if no cached encoding
   *          is available
   * @return the encoded attributes
   * @throws CodingException
   */
  byte[] encodeAttributes(boolean asSET, boolean withKnownData)
      throws CodingException {

    byte[] result = null;

    // With a cached encoding, the exact bytes that were parsed are reused, so digest and signature
    // checks see the original encoding and not a re-encoding that might differ.
    if (encoded == null) {
      // encoding not available, create it.
      result = DerCoder.encode(asSET ? toTaggedASN1Object(withKnownData)
          : toAsn1SET(withKnownData));
    } else {
      // encoding available, use it.
      if (asSET) {
        // return complete encoding.
        result = encoded;
      } else {
        // replace the tag.
        result = encoded.clone();
        // Only the first identifier byte is replaced: the cached form starts with the [0] tag
        // (0xA0), and rewriting it to 0x31 (universal SET) gives the form that is hashed for the
        // signature. Length and contents stay unchanged. The array is cloned first so the cache
        // keeps its tag.
        result[0] = (byte) 0x31;
      } // if
    } // if
    return result;
  }

  /**
   * Inserts the given attribute at the given index. A <code>null</code>
   * attribute is ignored.
   * 
   * @param attribute
   *          the attribute to insert.
   * @param index
   *          the index where to insert the new attribute.
   */
  public void insertAttributeAt(Attribute attribute, int index) {
    if (attribute != null) {
      // reset cached encoding.
      clearEncoded();
      // add attribute as requested.
      super.insertAttributeAt(attribute, index);
    }
  }

  /**
   * Removes the first encountered attribute that matches the given object ID
   * from this attributes.
   * 
   * @param objectId
   *          the object id of the attribute to remove.
   * @return Attribute
   *           the removed attribute.
   */
  public Attribute removeAttribute(ObjectID objectId) {
    Attribute result = super.removeAttribute(objectId);
    // The cache is reset only when something was actually removed.
    if (result != null) {
      // attribute removed, reset cached encoding.
      clearEncoded();
    }
    return result;
  }

  /**
   * Removes the given attribute from this attributes.
   * 
   * @param attribute
   *          the attribute to remove.
   * 
   * @return boolean
   *           <code>true</code> if the given attribute could be found; false
   *           otherwise.
   */
  public boolean removeAttribute(Attribute attribute) {
    boolean result = super.removeAttribute(attribute);
    if (result) {
      // attribute removed, reset cached encoding.
      clearEncoded();
    }
    return result;
  }

  /**
   * Removes ALL attributes matching the given Object ID from this attributes.
   * 
   * @param objectId
   *          the object id of the attributes to remove.
   * 
   * @return Attribute[] the array of removed attributes.
   */
  public Attribute[] removeAttributes(ObjectID objectId) {
    Attribute[] theAttributes = super.removeAttributes(objectId);
    // The superclass result is assumed non-null here; an empty array means nothing changed and the
    // cache is kept.
    if (theAttributes.length > 0) {
      // attributes removed, reset cached encoding.
      clearEncoded();
    }
    return theAttributes;
  }

  /**
   * Removes ALL occurrences of the given attribute from this attributes.
   * 
   * @param attribute
   *          the attribute to remove.
   * 
   * @return boolean
   *           <code>true</code> if the given attribute could be found; false
   *           otherwise.
   */
  public boolean removeAttributes(Attribute attribute) {
    boolean result = super.removeAttributes(attribute);
    if (result) {
      // attribute(s) removed, reset cached encoding.
      clearEncoded();
    }
    return result;
  }

  /**
   * Returns the number of attributes associated with these attributes.
   * 
   * @return int the number of attributes.
   */
  public int size() {
    return super.size();
  }

  /**
   * Generates an ASN.1 representation of these attributes where the whole
   * object is tagged (A0). If a cached encoding is available, it is used;
   * otherwise the representation is created from the attributes.
   * 
   * @param withKnownData
   *          the flag passed to the SET creation if no cached encoding
   *          is available.
   * @return ASN1Object the corresponding ASN1Object tagged as A0.
   * @exception CodingException
   *              if an error occurs while composing the ASN.1 object.
   * 
   * @see CMSAttributes#toAsn1SET(boolean)
   * @see iaik.asn1.SET
   * @see iaik.asn1.CON_SPEC
   * 
   */
  ASN1Object toTaggedASN1Object(boolean withKnownData) throws CodingException {
    ASN1Object result = null;

    if (encoded != null) {
      // The recorded bytes are turned back into an ASN.1 object so re-encoding reproduces the
      // original; if that yields null, the object is rebuilt from the attributes instead.
      result = Utils.asn1Compat(encoded, null);
    }
    if (result == null) {
      // no cached encoding available, use conventional way.
      result = new CON_SPEC(0, toAsn1SET(withKnownData), true);
    }
    return result;
  }

  /**
   * Parses these attributes from the given input stream.
   * <p>
   * 
   * @param inputStream
   *          the given input source.
   * @param isTaggedForSig
   *          if set to <code>true</code>, the encoding of the attributes is
   *          recorded while parsing.
   * @exception CodingException
   *              if errors occur during the parsing process.
   * @exception IOException
   *              if I/O errors occur.
   * 
   * @see #toAsn1SET(boolean)
   */
  void parseAttributes(InputStream inputStream, boolean isTaggedForSig)
      throws CodingException, IOException {

    AccumulatingInputStream is = null;
    DerInputStream derIn = null;
    int start = 0;

    if (isTaggedForSig) {
      // we would prefer to have an accumulating input stream for an easy
      // access to the actual data....
      if (inputStream instanceof AccumulatingInputStream) {
        is = (AccumulatingInputStream) inputStream;
        // The existing accumulating stream is reused, so the start offset must point into its own
        // buffer.
        derIn = is.getDerStream();
        // we look at the last available byte.
        start = is.size() - 1;
      } else {
        is = new AccumulatingInputStream(inputStream, 1024);
        // A fresh accumulator records from offset 0 onward, so start stays 0.
        derIn = new DerInputStream(is);
      }
      // data will be accumulated, i.e. we will get the encoding.
    } else {
      if (inputStream instanceof DerInputStream) {
        derIn = (DerInputStream) inputStream;
      } else {
        derIn = new DerInputStream(inputStream);
      }
    }
    // Reads a context-specific tag whose contents are treated as a SET (universal tag 17) under
    // implicit tagging.
    int tag = derIn.readContextSpecific(17);
    // Any tag other than [0] is rejected before the attributes are parsed.
    if (tag != 0) {
      // only tag [0] is valid for signed attributes
      throw new CodingException("Invalid tag (" + tag + ") in "
          + "signed attributes encoding! " + "Expected 0!");
    }
    super.parseAttributes(derIn, false);
    if (is != null) {
      // After parsing, the bytes collected since start form the full encoding, including the [0]
      // header.
      encoded = is.getBytesFrom(start);
    }
  }

}
