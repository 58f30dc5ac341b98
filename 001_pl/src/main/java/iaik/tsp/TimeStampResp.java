/*
 * Holds a time-stamp response, an ASN.1 SEQUENCE of a PKIStatusInfo followed by an optional
 * TimeStampToken. It is either decoded from DER bytes or an ASN1Object by parse, or built from a
 * status with an optional token added by setter. toASN1Object and getEncoded write both parts back
 * in the same order that parse reads them.
 */
package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;

public class TimeStampResp {

  private PKIStatusInfo pkiStatusInfo = null;
  private TimeStampToken timeStampToken = null;

  static {
    // Runs once when the class is loaded, before any constructor can parse or build an instance.
    Initializer.initialize();
  }

  public TimeStampResp() {
  }

  public TimeStampResp(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }

  /**
   * A status is the only required part of a response, so null is rejected here and in
   * setPKIStatusInfo.
   */
  public TimeStampResp(PKIStatusInfo status) throws NullPointerException {
    if (status != null) {
      pkiStatusInfo = status;
    } else {
      throw new NullPointerException("Argument \"status\" must not be null");
    }
  }

  public TimeStampResp(byte[] rawData) throws CodingException {
    this(DerCoder.decode(rawData));
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public PKIStatusInfo getPKIStatusInfo() {
    return pkiStatusInfo;
  }

  public TimeStampToken getTimeStampToken() {
    return timeStampToken;
  }

  /**
   * Accepts only a SEQUENCE of one or two components. For example, three components fail with "Too
   * many elements.", and a second component that is not itself a SEQUENCE fails with "No
   * TimeStampResp!".
   */
  private void parse(ASN1Object asn1)
      throws CodingException {

    if (asn1.isA(ASN.SEQUENCE)) {
      SEQUENCE timeStampResp = (SEQUENCE) asn1;
      int timeStampRespSize = timeStampResp.countComponents();
      if (timeStampRespSize < 1) {
        throw new CodingException("Too few elements.");
      }

      if (timeStampRespSize > 2) {
        throw new CodingException("Too many elements.");
      }

      pkiStatusInfo = new PKIStatusInfo(timeStampResp.getComponentAt(0));

      int i = 1;

      // One component is a status-only response, and timeStampToken stays null.
      if (i == timeStampRespSize) {
        return;
      }

      if (timeStampResp.getComponentAt(i).isA(ASN.SEQUENCE)) {
        try {
          timeStampToken = new TimeStampToken(timeStampResp.getComponentAt(i));
          i++;
        } catch (CMSException ex) {
          throw new CodingException(ex.getMessage());
        }
      }
      // i is still 1 here only when the second component was not a SEQUENCE, so it is rejected.
      if (i != timeStampRespSize) {
        throw new CodingException("No TimeStampResp!");
      }

    } else {

      throw new CodingException("No TimeStampResp!");
    }
  }

  public void setPKIStatusInfo(PKIStatusInfo status) throws NullPointerException {
    if (status != null) {
      pkiStatusInfo = status;
    } else {
      throw new NullPointerException("Argument \"status\" must not be null");
    }
  }

  public void setTimeStampToken(TimeStampToken timeStampToken) throws NullPointerException {
    if (timeStampToken != null) {
      this.timeStampToken = timeStampToken;
    } else {
      throw new NullPointerException("Argument \"time_stamp_token\" must not be null");
    }
  }

  /**
   * The status is written first and the token only when set, matching the order parse expects.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE result = new SEQUENCE();
    result.addComponent(pkiStatusInfo.toASN1Object());
    if (timeStampToken != null) {
      try {
        result.addComponent(timeStampToken.toASN1Object());
      } catch (CMSException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("<TimeStampResp>\n");
    result.append(pkiStatusInfo.toString() + "\n");
    if (timeStampToken != null) {
      result.append(timeStampToken.toString() + "\n");
    }
    result.append("</TimeStampResp>");
    return result.toString();
  }
}
