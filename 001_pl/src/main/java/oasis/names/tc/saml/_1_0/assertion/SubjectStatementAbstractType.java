package oasis.names.tc.saml._1_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SubjectStatementAbstractType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="SubjectStatementAbstractType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SAML:1.0:assertion}StatementAbstractType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:1.0:assertion}Subject"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubjectStatementAbstractType", propOrder = {"subject"})
@XmlSeeAlso({
  // Listing the concrete statement types here puts them in the same JAXB context; a statement type
  // left off this list cannot be bound through this abstract base.
  AttributeStatementType.class,
  AuthenticationStatementType.class,
  AuthorizationDecisionStatementType.class
})
public abstract class SubjectStatementAbstractType extends StatementAbstractType {

  // Marked required, so the schema generated from this class demands a Subject element, yet the
  // field stays null until set or unmarshalled.
  @XmlElement(name = "Subject", required = true)
  protected SubjectType subject;

  /**
   * Gets the value of the subject property.
   *
   * @return possible object is {@link SubjectType }
   */
  public SubjectType getSubject() {
    return subject;
  }

  /**
   * Sets the value of the subject property.
   *
   * @param value allowed object is {@link SubjectType }
   */
  public void setSubject(SubjectType value) {
    // No null check: passing null simply drops the Subject element on marshal, which breaks the
    // schema's required rule.
    this.subject = value;
  }
}
