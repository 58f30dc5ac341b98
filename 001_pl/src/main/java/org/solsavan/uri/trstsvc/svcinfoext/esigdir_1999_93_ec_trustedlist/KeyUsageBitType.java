package org.solsavan.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for KeyUsageBitType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="KeyUsageBitType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>boolean">
 *       &lt;attribute name="name" type="{http://uri.solsavan.org/trstsvc/Svcinfoext/eSigDir-1999-93-EC-TrustedList#}KeyUsageBitNameType" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "KeyUsageBitType",
    propOrder = {"value"})
public class KeyUsageBitType {

  // XmlValue maps this boolean to the element's text content; being a primitive, an unset value
  // marshals as false rather than being omitted.
  @XmlValue protected boolean value;

  // Optional attribute: null when absent in the input, and then left out of the output.
  @XmlAttribute protected KeyUsageBitNameType name;

  /**
   * Gets the value of the value property.
   *
   * @return possible object is {@link Boolean }
   */
  public boolean isValue() {
    return value;
  }

  /**
   * Sets the value of the value property.
   *
   * @param value allowed object is {@link Boolean }
   */
  public void setValue(boolean value) {
    this.value = value;
  }

  /**
   * Gets the value of the name property.
   *
   * @return possible object is {@link KeyUsageBitNameType }
   */
  public KeyUsageBitNameType getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   *
   * @param value allowed object is {@link KeyUsageBitNameType }
   */
  public void setName(KeyUsageBitNameType value) {
    this.name = value;
  }

  /**
   * <p>Java class for KeyUsageBitNameType.
   *
   * <p>The following schema fragment specifies the expected content contained within this class.
   *
   * <pre>
   * &lt;simpleType name="KeyUsageBitNameType">
   *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
   *     &lt;enumeration value="digitalSignature"/>
   *     &lt;enumeration value="nonRepudiation"/>
   *     &lt;enumeration value="keyEncipherment"/>
   *     &lt;enumeration value="dataEncipherment"/>
   *     &lt;enumeration value="keyAgreement"/>
   *     &lt;enumeration value="keyCertSign"/>
   *     &lt;enumeration value="crlSign"/>
   *     &lt;enumeration value="encipherOnly"/>
   *     &lt;enumeration value="decipherOnly"/>
   *   &lt;/restriction>
   * &lt;/simpleType>
   * </pre>
   *
   *
   */
  @XmlType(name = "")
  @XmlEnum
  public enum KeyUsageBitNameType {
    /**
     * The XmlEnumValue string is the exact XML token JAXB reads and writes; the Java constant name
     * plays no part in the mapping.
     */
    @XmlEnumValue("digitalSignature")
    DIGITAL_SIGNATURE("digitalSignature"),
    @XmlEnumValue("nonRepudiation")
    NON_REPUDIATION("nonRepudiation"),
    @XmlEnumValue("keyEncipherment")
    KEY_ENCIPHERMENT("keyEncipherment"),
    @XmlEnumValue("dataEncipherment")
    DATA_ENCIPHERMENT("dataEncipherment"),
    @XmlEnumValue("keyAgreement")
    KEY_AGREEMENT("keyAgreement"),
    @XmlEnumValue("keyCertSign")
    KEY_CERT_SIGN("keyCertSign"),
    @XmlEnumValue("crlSign")
    CRL_SIGN("crlSign"),
    @XmlEnumValue("encipherOnly")
    ENCIPHER_ONLY("encipherOnly"),
    @XmlEnumValue("decipherOnly")
    DECIPHER_ONLY("decipherOnly");
    /**
     * Holds the same token as the annotation, so value() and fromValue() agree with what JAXB
     * produces.
     */
    private final String value;

    KeyUsageBitNameType(String v) {
      value = v;
    }

    public String value() {
      return value;
    }

    /**
     * Matching is case-sensitive and exact, so "DigitalSignature" or a padded token finds no
     * constant.
     */
    public static KeyUsageBitNameType fromValue(String v) {
      for (KeyUsageBitNameType c : KeyUsageBitNameType.values()) {
        if (c.value.equals(v)) {
          return c;
        }
      }
      // Unknown tokens, including null, fail here: null throws NullPointerException from equals
      // before this line, while any other unmatched string throws IllegalArgumentException
      // carrying that string.
      throw new IllegalArgumentException(v);
    }
  }
}
