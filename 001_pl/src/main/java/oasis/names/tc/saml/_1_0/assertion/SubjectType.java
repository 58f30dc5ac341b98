package oasis.names.tc.saml._1_0.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Subject of a statement, named by a NameIdentifier and/or confirmed by methods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubjectType", propOrder = {"nameIdentifier", "confirmationMethod"})
public class SubjectType {
  // Written before ConfirmationMethod, as propOrder fixes. A null identifier omits the element.
  @XmlElement(name = "NameIdentifier")
  protected String nameIdentifier;
  @XmlElement(name = "ConfirmationMethod")
  protected List<String> confirmationMethod;

  public String getNameIdentifier() {
    return nameIdentifier;
  }

  public void setNameIdentifier(String value) {
    this.nameIdentifier = value;
  }

  // Live list, created on first call. Each entry becomes one ConfirmationMethod element, and an
  // empty list writes none.
  public List<String> getConfirmationMethod() {
    if (confirmationMethod == null) {
      confirmationMethod = new ArrayList<String>();
    }
    return confirmationMethod;
  }
}
