package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * The time-stamp token content, id-ct-TSTInfo. Version, policy, message imprint, serial number and
 * genTime are required. The remaining fields are optional and keep a fixed order when encoded.
 */
public class TSTInfo implements Content
{	
  
  /** The content type identifier id-ct-TSTInfo. */
  public static final ObjectID ID_CT_TSTINFO
  = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

  /** The version of this TSTInfo structure. */
  private int version = 1;

  /** The timestamp policy ID */
  private ObjectID tsaPolicyId = null;

  /** The Message Imprint data for witch thr timestamp is created. */
  private MessageImprint messageImprint = null;

  /**
   * The serial number of the timestamp witch is the unique number per TSA.
   */
  private java.math.BigInteger serialNumber = null;

  /** The current time on the TSA. */
  private ChoiceOfTime genTime = null;

  /**
   * null means no accuracy, and the element is then left out when encoding.
   */
  private Accuracy accuracy = null;

  /**
   * Written only when true. A false value is left out, so decoding it back gives the default.
   */
  private boolean ordering = false;

  private BigInteger nonce = null;

  private GeneralName tsa = null;

  private X509Extensions extensions = null;

  /**
   * Set together with nonce. Encoding checks this flag rather than testing nonce for null.
   */
  private boolean hasNonce = false;

  /**
   * Leaves every required field null. toASN1Object and toString will fail until the setters have
   * filled them in.
   */
  public TSTInfo() { }

  public TSTInfo(ASN1Object tstInfo) throws CodingException
  {
    parse(tstInfo);
  } /* TSTInfo(ASN1Object tstInfo) */


  /**
   * This constructor creates a new TSTInfo object.
   *
   * @exception NullPointerException if any of the parameters is null
   */
  public TSTInfo(ObjectID tsa_policy_id,
                 MessageImprint message_imprint,
                 BigInteger serial_number,
                 Date get_time) throws NullPointerException
  {
    // All four required fields are checked before any of them is assigned, so a failed call leaves
    // no half-built object.
    if ((tsa_policy_id == null) || (message_imprint == null)
	|| (serial_number == null) || (get_time == null)) {
	throw new NullPointerException("All parameters must be set!");
    }
    // else
    this.tsaPolicyId    = tsa_policy_id;
    this.messageImprint = message_imprint;
    this.serialNumber   = serial_number;
    setGenTime(get_time);
  } /* TSTInfo() */


  /**
   * Decodes the given ASN1Object into this TSTInfo.
   *
   * @param tstInfo the ASN1Object to decode
   *
   * @exception CMSParsingException if the data could not be decoded.
   */
  public void decode(ASN1Object tstInfo) throws CMSParsingException
  {
    try {
      parse(tstInfo);
    }
    catch (CodingException e) {
      throw new CMSParsingException(e.getMessage());
    }
  } /* decode() */

  /**
   * Reads one DER value from the stream. A CodingException is rethrown as CMSParsingException
   * carrying only the message.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException
  {
    try {
      parse(DerCoder.decode(in));
    }
    catch (CodingException e) {
      throw new CMSParsingException(e.getMessage());
    }
  } /* decode() */

  public void decode(byte[] tstInfo)
     throws CMSParsingException, CodingException {
      // CodingException from decoding the bytes is thrown as it is. Parse errors go through the
      // ASN1Object overload and become CMSParsingException.
      decode(DerCoder.decode(tstInfo));
  } /* decode() */


	
  public Accuracy getAccuracy()
  {
      return accuracy;
  } /* getAccuracy() */


  /**
   * A fixed 0 tells the CMS layer that no padding is used. setBlockSize ignores its argument.
   */
  public int getBlockSize()
  {
    return 0; // do not use padding
  } /* getBlockSize() */


  public ObjectID getContentType()
  {
    return ID_CT_TSTINFO;
  } /* getContentType() */


  /**
   * This method returns the DER-encoded representation of the TstInfo object.
   *
   * @return the DER-encoded representation of the TstInfo object
   */
  public byte[]	getEncoded()
  {
    return DerCoder.encode(toASN1Object());
  } /* getEncoded() */


  public X509Extensions getExtensions()
  {
    return extensions;
  } /* getExtensions() */


  /**
   * This method returns the Date of the time stamp.
   *
   * @return a Date object representing the time stamp date
   */
  public Date	getGenTime()
  {
    // Throws NullPointerException if genTime was never set.
    return genTime.getDate();
  } /* getGenTime() */


  public MessageImprint getMessageImprint()
  {
    return messageImprint;
  } /* getMessageImprint() */


  /**
   * This method returns the Nonce if the Nonce was given by the TimeStampReq
   * object and the TSA returned it. Otherwise the Nonce is NULL and
   * NULL is returned.
   *
   * @return the Nonce if the request included it and the response returned it
   * or NULL otherwise
   */
  public BigInteger getNonce()
  {
    return nonce;
  } /* getNonce() */


  /**
   * This method returns the ordering flag.
   *
   * @return the ordering flag
   */
  public boolean getOrdering()
  {
    return ordering;
  } /* getOrdering() */


  /**
   * This method returns the serial number of this time stamp message.
   *
   * @return the serial number
   */
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  } /* getSerialNumber() */


  /**
   * This method returns the time stamp authoritie's policy.
   *
   * @return the policy ID
   */
  public ObjectID getTSAPolicyID()
  {
    return tsaPolicyId;
  } /* getTSAPolicyID() */


  public GeneralName getTsa()
  {
      return tsa;
  } /* getTsa() */


  /**
   * This method returns the version witch is always 1  of this time stamp
   * message.
   *
   * @return the version
   */
  public int getVersion ()
  {
    return version;
  } /* getVersion() */


  /** Parses an ASN1Object and reconstructs the TSTInfo out of it.
   * @param tstInfo the ASN1Object to process
   * @exception CodingException if the ASN1Object is not a valid TSTInfo */
  private void parse(ASN1Object tstInfo) throws CodingException
  {
    if (!tstInfo.isA(ASN.SEQUENCE)) {
      throw new CodingException("No TSTInfo!");
    }
    // otherwise
    SEQUENCE tstInfoSequence = ((SEQUENCE)tstInfo);
    // Five is the number of required fields and ten the total with every optional field present.
    if (tstInfoSequence.countComponents() < 5) {
      throw new CodingException("Too few elements.");
    }
    // otherwise
    if (tstInfoSequence.countComponents() > 10) {
      throw new CodingException("Too many elements.");
    }
    // otherwise
    int timeStampReqCurrentElement = 0;
    INTEGER versionElement = null;
    // 1. version
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.INTEGER)) {
      versionElement = ((INTEGER)tstInfoSequence.getComponentAt(timeStampReqCurrentElement));
      // Only version 1 is accepted. Any other value, or one that overflows int, is rejected.
      if (version != ((BigInteger)versionElement.getValue()).intValue()) {
        throw new CodingException("Version "
                                        + String.valueOf(tstInfoSequence.getComponentAt(timeStampReqCurrentElement))
                                        + " not provided");
      } // otherwise
      else { // increase counter
        timeStampReqCurrentElement++;
      } // else
    } // version not recognized
    else {
      throw new CodingException("No TSTInfo!");
    } // version not found
    // 2. POLICY
    tsaPolicyId = (ObjectID)tstInfoSequence.getComponentAt(timeStampReqCurrentElement);
    timeStampReqCurrentElement++;
    // 3. message imprint
    messageImprint = new MessageImprint(tstInfoSequence.getComponentAt(timeStampReqCurrentElement));
    timeStampReqCurrentElement++;
    // 4. serial number
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.INTEGER)) { // serial number
      serialNumber = ((BigInteger)((INTEGER)tstInfoSequence.getComponentAt(timeStampReqCurrentElement)).getValue());
      timeStampReqCurrentElement++;
    } else {
      throw new CodingException("No serialNumber found!");
    }
    // 5. gen time
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.GeneralizedTime)) {
      this.genTime = new ChoiceOfTime((GeneralizedTime)tstInfoSequence.getComponentAt(timeStampReqCurrentElement));
      timeStampReqCurrentElement++;
    } else {
      throw new CodingException("No genTime found!");
    }
    // Every optional step below returns early once the last element has been used, so no index
    // ever runs past the end.
    if (timeStampReqCurrentElement == tstInfoSequence.countComponents()) {
      // no optionals -> we're done here!
      return;
    }
    // otherwise
    // 6. optional accuracy
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.SEQUENCE)) { // accuracy
      // The nested SEQUENCE is taken as accuracy only because the fields before it already used up
      // the other SEQUENCE, the message imprint.
      this.accuracy = new Accuracy(tstInfoSequence.getComponentAt(timeStampReqCurrentElement));
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == tstInfoSequence.countComponents()) {
	// no optionals -> we're done here!
	return;
      }
      // otherwise
    }
    // 7. optional ordering
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.BOOLEAN)) { // ordering
      // Before the cast, getValue is assumed to return a Boolean. Auto-unboxing then gives the
      // primitive flag.
      this.ordering = (Boolean)((BOOLEAN)tstInfoSequence.getComponentAt(timeStampReqCurrentElement)).getValue();
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == tstInfoSequence.countComponents()) {
	// no optionals -> we're done here!
	return;
      }
      // otherwise
    }
    // 8. optional nonce
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.INTEGER)) {
      // The nonce is told apart from the serial number only by its position. An INTEGER in this
      // place is always taken as the nonce.
      nonce = ((BigInteger)((INTEGER)tstInfoSequence.getComponentAt(timeStampReqCurrentElement)).getValue());
      hasNonce = true;
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == tstInfoSequence.countComponents()) {
	// no optionals -> we're done here!
	return;
      }
      // otherwise
    }
    // 9. optional tsa
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.CON_SPEC)) {
      CON_SPEC accuracyCS = (CON_SPEC)tstInfoSequence.getComponentAt(timeStampReqCurrentElement);
      // The tsa name is inside explicit [0]. Any other tag is left for the extensions step.
      if (accuracyCS.getAsnType().getTag() == 0) {
	ASN1Object optionalAccuracy = (ASN1Object)accuracyCS.getValue();
	this.tsa = new GeneralName(optionalAccuracy);
	timeStampReqCurrentElement++;
	if (timeStampReqCurrentElement == tstInfoSequence.countComponents()) {
	  // no optionals -> we're done here!
	  return;
	}
	// otherwise
      }
    }
    // 10. optional extensions
    if (tstInfoSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.CON_SPEC)) {
      CON_SPEC extensionsCS = (CON_SPEC)tstInfoSequence.getComponentAt(timeStampReqCurrentElement);
      // The extensions field is read as [1] IMPLICIT SEQUENCE. The type is forced before the tag
      // check, whatever the tag turns out to be.
      extensionsCS.forceImplicitlyTagged(ASN.SEQUENCE);
      if (extensionsCS.getAsnType().getTag() == 1) {
	ASN1Object optionalAccuracy = (ASN1Object)extensionsCS.getValue();
	try {
	  this.extensions = new X509Extensions(optionalAccuracy);
	} catch (X509ExtensionException e) {
	  throw new CodingException(e.getMessage());
	}
	timeStampReqCurrentElement++;
      } else {
        throw new CodingException("Wrong extensions tag " + String.valueOf(extensionsCS.getAsnType().getTag()));
      }
    }
    // A leftover element, for example a tsa [0] that comes after extensions, rejects the whole
    // structure.
    if (timeStampReqCurrentElement != tstInfoSequence.countComponents()) {
      throw new CodingException("No TimeStampReq!");
    }
  }


  /**
   * null is rejected, so once accuracy has been set it cannot be removed through this setter.
   */
  public void setAccuracy(final Accuracy accuracy)
  throws NullPointerException {
    if (accuracy != null) {
      this.accuracy=accuracy;
    } else {
      throw new NullPointerException("Argument \"accuracy\" must not be null");
    }
  }


  public void setBlockSize(int block_size)
  {
    // block size is not used
  }


  public void setExtensions(final X509Extensions extensions)
  throws NullPointerException {
    if (extensions != null) {
      this.extensions = extensions;
    } else {
      throw new NullPointerException("Argument \"extensions\" must not be null");
    }
  }


  /**
   * This method sets the Date field of this time stamp message.
   *
   * @param get_time - the Date to set
   * @exception NullPointerException if the get_time argument is NULL
   */
  public void	setGenTime(Date get_time)
     throws NullPointerException
  {
    if (get_time == null) {
       throw new NullPointerException("Argument \"get_time\" must not be null");
    }
    // Always stored as GeneralizedTime, because the parser accepts only that type for genTime.
    genTime = new ChoiceOfTime(get_time, ASN.GeneralizedTime);
  } /* setGenTime() */



  public void setMessageImprint(MessageImprint message_imprint)
     throws NullPointerException
  {
    if (message_imprint != null) {
	this.messageImprint=message_imprint;
    } else {
      throw new NullPointerException("Argument \" message_imprint\" must not be null");
    }
  } /* setMessageImprint() */


  /**
   * This method sets the Nonce field of this time stamp message. You can set
   * any Nonce value. The TSA copies the value in the response to the request
   * message.
   *
   * @param nonce - the nonce to set
   * @exception NullPointerException if the nonce argument is NULL
   */
  public void	setNonce(BigInteger nonce)
     throws NullPointerException
  {
    // Sets hasNonce as well, which makes encoding include the nonce.
    if (nonce != null) {
      this.nonce=nonce;
      hasNonce = true;
    } else {
      throw new NullPointerException("Argument \"nonce\" must not be null");
    }
  } /* setNonce() */


  public void setOrdering(final boolean ordering)
  {
      this.ordering=ordering;
  } /* setOrdering() */


  /**
   * This method sets the SerialNumber field of this time stamp message. You
   * must have unique SerialNumber for every request message.
   *
   * @param serial_number - the BigInteger to set
   * @exception NullPointerException if the serial_number argument is NULL
   */
  public void setSerialNumber(BigInteger serial_number)
     throws NullPointerException
  {
    if (serial_number != null) {
      this.serialNumber=serial_number;
    } else {
      throw new NullPointerException("Argument \"serial_number\" must not be null");
    }
  } /* setSerialNumber() */


  public void setTSAPolicyID(final ObjectID policy)
     throws NullPointerException
  {
    if (policy != null) {
      this.tsaPolicyId=policy;
    } else {
      throw new NullPointerException("Argument \"policy\" must not be null");
    }
  } /* setTSAPolicyID() */


  /**
   * This method sets the GeneralName field of the time stamp message.
   *
   * @param gen_name - the GeneralName object to set
   */
  public void setTsa(GeneralName gen_name)
     throws IllegalArgumentException
  {
     // Throws NullPointerException, not the IllegalArgumentException that the signature declares.
     if (gen_name != null) {
       this.tsa = gen_name;
     } else {
       throw new NullPointerException("Argument \"genName\" must noat be null");
     }
  } /* setTsa() */



  /**
   * This method returns the ASN.1 represented by this time stamp message.
   *
   * @return the ASN.1 represented by this time stamp message
   */
  public ASN1Object toASN1Object()
  {
    final SEQUENCE tstInfo = new SEQUENCE();
    final INTEGER versionElement = new INTEGER(this.version);
    tstInfo.addComponent(versionElement);
    // Any required field that is still null here causes a failure, NullPointerException from the
    // dereferences below.
    tstInfo.addComponent(this.tsaPolicyId);
    tstInfo.addComponent(this.messageImprint.toASN1Object());
    tstInfo.addComponent(new INTEGER(this.serialNumber));
    tstInfo.addComponent(this.genTime.toASN1Object());
    if (this.accuracy != null) {
      tstInfo.addComponent(this.accuracy.toASN1Object());
    }
    // Written only when true, so the encoding never holds a false ordering element.
    if (this.ordering) {
      final BOOLEAN orderingElement = new BOOLEAN(this.ordering);
      tstInfo.addComponent(orderingElement);
    }
    if (this.hasNonce) {
      tstInfo.addComponent(new INTEGER(this.nonce));
    }
    if (this.tsa != null) {
      try {
	// The tsa is wrapped with explicit [0], matching the way parse reads it without forcing a
	// type.
	tstInfo.addComponent(new CON_SPEC(0, this.tsa.toASN1Object(), false));
      } catch (CodingException cex) {
	cex.printStackTrace();
	throw new InternalError("Exception where no exception can be");
      }
    }
    try {
      if (this.extensions != null) {
        // The extensions are wrapped as implicit [1], matching the forced SEQUENCE type in parse.
        tstInfo.addComponent(new CON_SPEC(1, this.extensions.toASN1Object(), true));
      }
    } catch (X509ExtensionException ex) {
	ex.printStackTrace();
	throw new InternalError("Exception where no exception can be");
    }
    // return the assembled SEQUENCE here
    return tstInfo;
  }


  /**
   * Returns the readable form of this TSTInfo object used for debugging.
   *
   * @return the readable form of this TSTInfo object
   */
  public String toString() {
    StringBuffer asnOut = new StringBuffer();
    asnOut.append("<TSTInfo>").append("\n");
    asnOut.append("<Version>").append("\n");
    asnOut.append("\t").append(String.valueOf(this.version)).append("\n");
    asnOut.append("</Version>").append("\n");
    asnOut.append("<Policy>").append("\n");
    asnOut.append("\t").append(this.tsaPolicyId.toString()).append("\n");
    asnOut.append("</Policy>").append("\n");
    asnOut.append(this.messageImprint.toString()).append("\n");
    // longValue keeps only the low 64 bits, so larger serial numbers are shown truncated.
    asnOut.append("<SerialNumber (low-order 64 bits)>").append("\n");
    asnOut.append("\t").append(String.valueOf(this.serialNumber.longValue())).append("\n");
    asnOut.append("</SerialNumber>").append("\n");
    asnOut.append("<GenTime>").append("\n");
    asnOut.append("\t").append(this.genTime).append("\n");
    asnOut.append("</GenTime>").append("\n");
    if (this.accuracy != null) {
      asnOut.append(this.accuracy.toString()).append("\n");
    }
    asnOut.append("<Ordering>").append("\n");
    asnOut.append("\t").append(String.valueOf(this.ordering)).append("\n");
    asnOut.append("</Ordering>").append("\n");
    if (this.hasNonce) {
      asnOut.append("<nonce (low-order 64 bits)>").append("\n");
      asnOut.append("\t").append(String.valueOf(this.nonce.longValue())).append("\n");
      asnOut.append("</nonce>").append("\n");
    }
    if (this.tsa != null) {
      asnOut.append("<tsa>").append("\n");
      asnOut.append("\t").append(this.tsa.toString()).append("\n");
      asnOut.append("</tsa>").append("\n");
    }
    if (this.extensions != null) {
      // The extensions are printed under the same tag as tsa.
      asnOut.append("<tsa>").append("\n");
      asnOut.append("\t").append(this.extensions.toString()).append("\n");
      asnOut.append("</tsa>").append("\n");
    }
    // otherwise we're done here!
    asnOut.append("</TSTInfo>");
    return asnOut.toString();
  } /* toString() */


  /** @param monochrome if true, returns the detailed form; otherwise only the type name */
  public String toString(boolean monochrome)
  {
    // true gives the full structure and false gives only the type name.
    if (monochrome)
      return toString();
    else
      return "TSTInfo";
  }

} /* class TSTInfo */
