package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Holds the seconds, millis and micros of a time-stamp accuracy. A value of 0 means the field is
 * unset, so encoding leaves out millis and micros that are 0.
 */
public class Accuracy {

  /** Default value for seconds */
  private int seconds = 0;

  /** Default value for millis */
  private int millis = 0;

  /** Default value for micros */
  private int micros = 0;

  /** Constructs a new empty Accuracy object */
  public Accuracy() { }

  /**
   * Builds the object from an ASN.1 SEQUENCE. Throws CodingException if the structure or a range
   * check fails.
   */
  public Accuracy(ASN1Object content) throws CodingException {
    parse(content);
  }

  /**
   * Allows micros from 1 to 999. 0 is rejected here, so a setter can never clear the field back to
   * unset.
   */
  protected void checkRangeOfMicros(final int range) throws IllegalArgumentException {
    if ((range < 1) || (range > 999)) {
      throw new IllegalArgumentException("Micros " + String.valueOf(1) + ".." + String.valueOf(999));
    }
    // otherwise
    return;
  }

  /** @throws IllegalArgumentException in case the argument is out of range */
  protected void checkRangeOfMillis(final int range) throws IllegalArgumentException {
    // Allows millis from 1 to 999. The parser also uses this check for micros, so both fields
    // share the same range.
    if ((range < 1) || (range > 999)) {
      throw new IllegalArgumentException("Millis " + String.valueOf(1) + ".." + String.valueOf(999));
    }
    // otherwise
    return;
  }

  /** @throws IllegalArgumentException if the argument is less than zero. */
  protected void checkRangeOfSeconds(final int range) throws IllegalArgumentException {
    // Seconds may be 0 but not negative. Seconds has no upper bound.
    if (range < 0) {
      throw new IllegalArgumentException("Seconds >= " + String.valueOf(0));
    }
    // otherwise
      return;
  }

  /**
   * Returns the DER-encoded representation of this Accuracy object.
   * @return the DER-encoded representation of this Accuracy object
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Returns the microseconds field of this Accuracy object.
   * @return an int value with range from 1 to 999; 0 represents that the field is not used yet!
   */
  public int getMicros() {
    return micros;
  }

  /**
   * Returns the milliseconds field of this Accuracy object.
   * @return  an int value with range from 1 to 999;
   * 0 represents that the field is not used yet!
   */
  public int getMillis() {
    return millis;
  }

  /**
   * Returns the seconds field of this Accuracy object.
   * @return an int value;
   * 0 represents that the field is not used yet!
   */
  public int getSeconds() {
    return seconds;
  }

  /** Parses an ASN1Object and reconstructs the Accuracy object out of it.
   * @param content the ASN1Object to parse
   * @exception CodingException if the ASN1Object does not conform to the ASN.1 specification */
  private void parse(ASN1Object content) throws CodingException {
    // Anything other than a SEQUENCE is rejected before the cast below.
    if (!content.isA(ASN.SEQUENCE)) {
      throw new CodingException("No Accuracy!");
    }
    // otherwise
    SEQUENCE accuracySequence = ((SEQUENCE)content);
    // A count is never negative, so this branch never throws. An empty SEQUENCE is caught by the
    // next check and yields all zeros.
    if (accuracySequence.countComponents() < 0) {
      throw new CodingException("Too few elements.");
    }
    // otherwise
    if (accuracySequence.countComponents() > 3) {
      throw new CodingException("Too many elements.");
    }
    // otherwise
    int accuracyCurrentElement = 0;
    // An empty SEQUENCE leaves all three fields at 0.
    if (accuracyCurrentElement == accuracySequence.countComponents()) {
      // no element -> empty accuracy
      return; // we're done here!
    }
    // otherwise
    // 1. seconds
    if (accuracySequence.getComponentAt(accuracyCurrentElement).isA(ASN.INTEGER)) {
      // intValue() keeps only the low 32 bits. A seconds value above Integer.MAX_VALUE can wrap to
      // a negative number and then fail the range check below.
      final int value
      = (((BigInteger)((INTEGER)accuracySequence.getComponentAt(accuracyCurrentElement)).getValue()).intValue());
      try {
        checkRangeOfSeconds(value);
      }
      catch (IllegalArgumentException iaex) {
        throw new CodingException("Wrong seconds format");
      }
      this.seconds = value;
      accuracyCurrentElement++;
      if (accuracyCurrentElement == accuracySequence.countComponents()) {
        // no further element -> only seconds
        return;  // we're done here!
      }
      // otherwise
    }
    // 2. millis
    if (accuracySequence.getComponentAt(accuracyCurrentElement).isA(ASN.CON_SPEC)) {
      // Millis and micros both arrive as context-specific tags, so the tag number tells them
      // apart: [0] is millis and [1] is micros.
      CON_SPEC accuracyElementCS
      = (CON_SPEC)accuracySequence.getComponentAt(accuracyCurrentElement);
      // An implicitly tagged value must be re-read as INTEGER before the cast to INTEGER below can
      // succeed.
      if (accuracyElementCS.isImplicitlyTagged()) {
        accuracyElementCS.forceImplicitlyTagged(ASN.INTEGER);
      }
      // If the tag is not [0], the index does not move on, and the same element is tried as micros
      // next.
      if (accuracyElementCS.getAsnType().getTag() == 0) {
        final int value = (((BigInteger)((INTEGER)accuracyElementCS.getValue()).getValue()).intValue());
        try {
          checkRangeOfMillis(value);
        }
        catch (IllegalArgumentException iaex) {
          throw new CodingException("Wrong millis format");
        }
        this.millis = value;
        accuracyCurrentElement++;
        if (accuracyCurrentElement == accuracySequence.countComponents()) {
          // no further element -> seconds and millis only
          return; // we're done here!
        }
      }
    }
    // 3. micros
    if (accuracySequence.getComponentAt(accuracyCurrentElement).isA(ASN.CON_SPEC)) {
      CON_SPEC accuracyElementCS
      = (CON_SPEC)accuracySequence.getComponentAt(accuracyCurrentElement);
      if (accuracyElementCS.isImplicitlyTagged()) {
        accuracyElementCS.forceImplicitlyTagged(ASN.INTEGER);
      }
      if (accuracyElementCS.getAsnType().getTag() == 1) {
	  // Micros is checked with the millis range. The two ranges are the same, 1 to 999.
	  final int value = ((BigInteger)((INTEGER)accuracyElementCS.getValue()).getValue()).intValue();
        try {
          checkRangeOfMillis(value);
        }
        catch (IllegalArgumentException iaex) {
          throw new CodingException("Wrong micros format");
        }
        this.micros = value;
        accuracyCurrentElement++;
      } else {
        // A context-specific element that is neither [0] nor [1] ends up here. The message names
        // millis even though the micros tag was being checked.
        throw new CodingException("Wrong millis tag " + String.valueOf(accuracyElementCS.getAsnType().getTag()));
      }
    }
    // Any element still left over, such as a repeated field or a wrong order, makes the whole
    // structure invalid.
    if (accuracyCurrentElement != accuracySequence.countComponents()) {
      throw new CodingException("No Accuracy!");
    }
  }

  /**
   * Throws IllegalArgumentException for values outside 1 to 999. The field keeps its old value in
   * that case.
   */
  public void setMicros(final int val)
  throws IllegalArgumentException {
    checkRangeOfMicros(val);
    // else
    this.micros=val;
  }

  public void setMillis(final int val)
  throws IllegalArgumentException {
    checkRangeOfMillis(val);
    // else
    this.millis=val;
  }

  /**
   * Throws IllegalArgumentException if the value is negative.
   */
  public void setSeconds(final int val)
  throws IllegalArgumentException {
    checkRangeOfSeconds(val);
    // else
    this.seconds=val;
  }

  /**
   * Returns the ASN.1 represented by the Accuracy object.
   * @return the ASN.1 represented by the Accuracy object
   */
  public ASN1Object toASN1Object() {
    final SEQUENCE accuracy       = new SEQUENCE();
    // Seconds is always written, even when it is 0. Decoding then sees an INTEGER as the first
    // element.
    final INTEGER  secondsElement = new INTEGER(this.seconds);
    accuracy.addComponent(secondsElement);
    if (this.millis > 0) {
      // add the millis element
      final INTEGER millisElement = new INTEGER(this.millis);
      // Millis is written as an implicit [0] tag. For example, millis 500 and micros 0 encode as
      // SEQUENCE { INTEGER s, [0] 500 }.
      final CON_SPEC tagged       = new CON_SPEC(0, millisElement, true);
      accuracy.addComponent(tagged);
    }
    if (this.micros > 0) {
      // add the micros element
      final INTEGER microsElement = new INTEGER(this.micros);
      final CON_SPEC tagged       = new CON_SPEC(1,microsElement, true);
      accuracy.addComponent(tagged);
    }
    return accuracy;
  }

  /**
   * Returns the readable form of the Accuracy object used for debugging.
   *
   * @return the readable form of the Accuracy object
   */
  public String toString() {
    StringBuffer asnOut = new StringBuffer();
    asnOut.append("<Accuracy>").append("\n");
    asnOut.append("\t").append("Seconds: ").append(String.valueOf(this.seconds)).append("\n");
    asnOut.append("\t").append("Millis: ").append(String.valueOf(this.millis)).append("\n");
    asnOut.append("\t").append("Micros: ").append(String.valueOf(this.micros)).append("\n");
    asnOut.append("</Accuracy>");
    return asnOut.toString();
  } /* toString() */

} /* class Accuracy */
