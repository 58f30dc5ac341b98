package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;

/**
 * A time-stamp request. Version and message imprint are required. Policy, nonce, certReq and
 * extensions are optional and must keep this order.
 */
public class TimeStampReq
{
  /**
   * protocol version of Time-Stamp protocol
   */
  public static final int PROTOCOL_VERSION = 1;

  // package-level static initialization
  static { Initializer.initialize(); }

  /** The ASN.1-attributes of the data to time stamp */
  private MessageImprint messageImprint = null;

  
  /** The ASN.1-Object identifiying the requested timestamp policy */
  private ObjectID tsaPolicyId = null;
  
  /** An optional nonce to uniquely identify the timestamp */
  private BigInteger nonce = null;

  /** Indicates if the server should return a timestamp certificate */
  private boolean certReq = false;

  /** An optional ASN.1-SEQUENCE of TSP-extensions */
  private X509Extensions extensions = null;

  public TimeStampReq()
  {
  }

  /**
   * Throws CodingException for a structure that is not valid, including a version other than
   * PROTOCOL_VERSION.
   */
  public TimeStampReq(ASN1Object timeStampReq) throws CodingException {
    parse(timeStampReq);
  }

  public TimeStampReq(MessageImprint messageImprint)
     throws NullPointerException
  {
    if (messageImprint == null) {
      throw new NullPointerException("Argument \"message_imprint\" must not be null");
    } else { // is not null
      this.messageImprint = messageImprint;
    }
  } /* TimeStampReq() */


  /**
   * This constructor creates a new TimeStampReq object from
   * the given DER encoded TimeStampReq.
   *
   * @param p_time_stamp_req DER encoded TimeStampReq class.
   *
   * @exception CodingException if the data could not
   * be decoded.
   */
  public TimeStampReq(byte[] p_time_stamp_req) throws CodingException
  {
    // The DER bytes are decoded first and then parsed by the ASN1Object constructor.
    this(DerCoder.decode(p_time_stamp_req));
  } /* TimeStampReq() */


  public boolean getCertReq()
  {
    return this.certReq;
  } /* getCertReq() */


  public byte[] getEncoded()
  {
    return DerCoder.encode(toASN1Object());
  }


  /**
   * This method returns the X509Extensions of the time stamp request.
   *
   * @return an X509Extensions object.
   */
  public X509Extensions getExtensions()
  {
    return extensions;
  } /* getExtensions() */


  public MessageImprint getMessageImprint()
  {
    return this.messageImprint;
  } /* getMessageImprint() */


  public BigInteger getNonce() {
      return nonce;
  } /* getNonce() */


  public ObjectID getTSAPolicyID()
  {
    return this.tsaPolicyId;
  } /* getTSAPolicyID */


  public int getVersion()
  {
    return PROTOCOL_VERSION;
  } /* getVersion() */


  private void parse(ASN1Object timeStampReq) throws CodingException {
    if (!timeStampReq.isA(ASN.SEQUENCE)) {
      throw new CodingException("Parsed TimeStampReq is not a SEQUENCE");
    }
    // otherwise
    SEQUENCE timeStampReqSequence = ((SEQUENCE)timeStampReq);
    // Two is version plus message imprint, and six is with all four optional fields present.
    if (timeStampReqSequence.countComponents() < 2) {
      throw new CodingException("Too few elements in TimeStampReq SEQUENCE. Minimum is 2 elements.");
    }
    // otherwise
    if (timeStampReqSequence.countComponents() > 6) {
      throw new CodingException("Too many elements in TimeStampReq SEQUENCE. Maximum is 6 elements.");
    }
    // otherwise
    int timeStampReqCurrentElement = 0;
    // 1. version
    if (timeStampReqSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.INTEGER)) {
      INTEGER versionElement = ((INTEGER)timeStampReqSequence.getComponentAt(timeStampReqCurrentElement));
      // intValue keeps only the low 32 bits, so a very large version number could wrap around and
      // match 1.
      if (PROTOCOL_VERSION != ((BigInteger)versionElement.getValue()).intValue()) {
        throw new CodingException("TimeStampReq.Version "
                                  + String.valueOf(timeStampReqSequence.getComponentAt(timeStampReqCurrentElement))
                                  + " is not provided");
      } // otherwise
      else { // increase counter
        timeStampReqCurrentElement++;
      } // else
    } // version not recognized
    else {
      throw new CodingException("TimeStampReq.Version not found.");
    } // version not found
    // 2. messageImprint
    this.messageImprint = new MessageImprint(timeStampReqSequence.getComponentAt(timeStampReqCurrentElement));
    timeStampReqCurrentElement++;
    if (timeStampReqCurrentElement == timeStampReqSequence.countComponents()) {
      // no optionals -> we're done here!
      return;
    }
    // otherwise
    // 3. reqPolicy
    if (timeStampReqSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.ObjectID)) {
      this.tsaPolicyId = ((ObjectID)timeStampReqSequence.getComponentAt(timeStampReqCurrentElement));
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == timeStampReqSequence.countComponents()) {
        // no certReq or extensions -> we're done here!
        return;
      }
      // otherwise
    }
    // 4. nonce
    if (timeStampReqSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.INTEGER)) {
      this.nonce = ((BigInteger)((INTEGER)timeStampReqSequence.getComponentAt(timeStampReqCurrentElement)).getValue());
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == timeStampReqSequence.countComponents()) {
        // no certReq or extensions -> we're done here!
        return;
      }
      // otherwise
    }
    // 5. boolean
    if (timeStampReqSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.BOOLEAN)) {
      this.certReq = (Boolean)((BOOLEAN)timeStampReqSequence.getComponentAt(timeStampReqCurrentElement)).getValue();
      timeStampReqCurrentElement++;
      if (timeStampReqCurrentElement == timeStampReqSequence.countComponents()) {
        // no extensions -> we're done here!
        return;
      }
      // otherwise
    }
    // 6. extensions; always implicitly tagged using [0]
    if (timeStampReqSequence.getComponentAt(timeStampReqCurrentElement).isA(ASN.CON_SPEC)) {
      final CON_SPEC extensionsCS = ((CON_SPEC)timeStampReqSequence.getComponentAt(timeStampReqCurrentElement));
      // load the content of the tag as SEQUENCE
      extensionsCS.forceImplicitlyTagged(ASN.SEQUENCE);
      if (extensionsCS.getAsnType().getTag() == 0) {
        try {
          this.extensions = new X509Extensions((ASN1Object)extensionsCS.getValue());
          timeStampReqCurrentElement++;
        } catch (X509ExtensionException xeex) {
          throw new CodingException(xeex.getMessage());
        }     
      } else {
        throw new CodingException("TimeStampReq.Extension has wrong tag " + String.valueOf(extensionsCS.getAsnType().getTag()));
      }
    }
    // Leftover elements, for example ones in the wrong order, cause a rejection.
    if (timeStampReqCurrentElement != timeStampReqSequence.countComponents()) {
      throw new CodingException("Parsed TimeStampReq has unknown elements.");
    }
  }


  public void setCertReq(boolean certReq)
  {
    this.certReq = certReq;
  } /* setCertReq() */


  public void setExtensions(X509Extensions extensions)
  throws NullPointerException {
    if (extensions != null) {
      this.extensions = extensions;
    } else {
      throw new NullPointerException("Extensions must be set!");
    }   
  } /* setExtensions() */


  public void setMessageImprint(MessageImprint message_imprint)
     throws NullPointerException
  {
    if (message_imprint != null) {
	this.messageImprint = message_imprint;
    } else {
      throw new NullPointerException("Argument \"mesage_imprint\" must not be null");
    }
  } /* setMessageImprint() */


  /**
   * This method sets the Nonce field of this time stamp message. You can set
   * any Nonce value. The TSA copies the value in the response to the request
   * message.
   *
   * @param nonce - the BigInteger to set
   * @exception NullPointerException if the nonce argument is NULL
   */
  public void	setNonce(BigInteger nonce)
     throws NullPointerException
  {
    if (nonce != null) {
      this.nonce=nonce;
    } else {
      throw new NullPointerException("Argument \"nonce\" must not be null");
    }
  } /* setNonce() */


  /**
   * null is rejected, so a policy that has been set cannot be cleared through this setter.
   */
  public void setTSAPolicyID(final ObjectID tsaPolicyId)
     throws NullPointerException
  {
    if (tsaPolicyId != null) {
      this.tsaPolicyId=tsaPolicyId;
    } else {
      throw new NullPointerException("Argument \"req_policy\" must not be null");
    }
  } /* setTSAPolicyID() */


  /**
   * This method returns the ASN.1 represented by this time stamp request.
   *
   * @return the ASN.1 represented by this tiem stamp request
   */
  public ASN1Object toASN1Object()
  {
    final SEQUENCE timeStampReq   = new SEQUENCE();
    final INTEGER  versionElement = new INTEGER(PROTOCOL_VERSION);
    timeStampReq.addComponent(versionElement);
    // Throws NullPointerException if no message imprint was set.
    timeStampReq.addComponent(this.messageImprint.toASN1Object());
    if (this.tsaPolicyId != null) {
      timeStampReq.addComponent(this.tsaPolicyId);
    }
    if (this.nonce != null) {
      timeStampReq.addComponent(new INTEGER(this.nonce));
    }
    // certReq is always encoded, even when it is false. parse accepts the request either way.
    final BOOLEAN certReqBool = new BOOLEAN(this.certReq);
    timeStampReq.addComponent(certReqBool);
    if (this.extensions != null) {
      try {
        // Encoded as implicit [0], which matches the tag that parse expects.
        timeStampReq.addComponent(new CON_SPEC(0, this.extensions.toASN1Object(), true));
      } catch(X509ExtensionException xeex) {
        throw new InternalError("Exception occured where no exception has been thrown!");
      }
    }
    return timeStampReq;
  }


  /**
   * Returns the readable form of the TimeStampReq object used for debugging.
   *
   * @return the readable form of the TimeStampReq object
   */
  public String toString()
  {
    StringBuffer asnOut = new StringBuffer();
    asnOut.append("<TimeStampReq>").append("\n");
    asnOut.append("<Version>").append("\n");
    asnOut.append("\t").append(String.valueOf(PROTOCOL_VERSION)).append("\n");
    asnOut.append("</Version>").append("\n");
    asnOut.append(this.messageImprint.toString()).append("\n");

    // optional elements
    if (!(this.tsaPolicyId == null)) {
      asnOut.append("<RegPolicy>").append("\n");
      asnOut.append("\t").append(tsaPolicyId.toString()).append("\n");
      asnOut.append("</RegPolicy>").append("\n");
    }
    if (!(this.nonce == null)) {
      // Only the low 64 bits of the nonce are printed.
      asnOut.append("<nonce (low-order 64 bits)>").append("\n");
      asnOut.append("\t").append(String.valueOf(this.nonce.longValue())).append("\n");
      asnOut.append("</nonce>").append("\n");
    }
    // certReq is always included!
    asnOut.append("<CertReq>").append("\n");
    asnOut.append("\t").append(String.valueOf(this.certReq)).append("\n");
    asnOut.append("</CertReq>").append("\n");
    if (!(this.extensions == null)) {
      asnOut.append("<Extensions>").append("\n");
      asnOut.append(this.extensions.toString()).append("\n");
      asnOut.append("</Extensions>").append("\n");
    }
    // otherwise we're done here!
    asnOut.append("</TimeStampReq>");
    return asnOut.toString();
  } /* toString() */

} /* class TimeStampReq */
