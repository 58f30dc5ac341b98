package oasis.names.tc.dss._1_0.profiles.va.schema_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VerifyInfoType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VerifyInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="QualityLevel" type="{urn:oasis:names:tc:dss:1.0:profiles:VA:schema#}QualityLevelType"/>
 *         &lt;element name="ResponseItem" type="{urn:oasis:names:tc:dss:1.0:profiles:VA:schema#}ResponseItemType" maxOccurs="unbounded"/>
 *         &lt;element name="FailureReason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="AssertionStatus" use="required" type="{urn:oasis:names:tc:dss:1.0:profiles:VA:schema#}SignatureStatusEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifyInfoType", propOrder = {
    "qualityLevel",
    "responseItem",
    "failureReason"
})
public class VerifyInfoType {

    // Required. Null leaves the element out, which breaks the schema sequence.
    @XmlElement(name = "QualityLevel", required = true)
    protected QualityLevelType qualityLevel;
    // The schema requires at least one ResponseItem. An empty list marshals, but the output breaks
    // that rule.
    @XmlElement(name = "ResponseItem", required = true)
    protected List<ResponseItemType> responseItem;
    // Optional. Null leaves the element out.
    @XmlElement(name = "FailureReason")
    protected String failureReason;
    // Required, free-form string. Nothing here checks that it is unique.
    @XmlAttribute(name = "Id", required = true)
    protected String id;
    // Required attribute. It starts null and must be set for schema-valid output.
    @XmlAttribute(name = "AssertionStatus", required = true)
    protected SignatureStatusEnum assertionStatus;

    /**
     * Gets the value of the qualityLevel property.
     * 
     * @return
     *     possible object is
     *     {@link QualityLevelType }
     *     
     */
    public QualityLevelType getQualityLevel() {
        // Null until this is set or unmarshalled.
        return qualityLevel;
    }

    /**
     * Sets the value of the qualityLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link QualityLevelType }
     *     
     */
    public void setQualityLevel(QualityLevelType value) {
        this.qualityLevel = value;
    }

    /**
     * Gets the value of the responseItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the responseItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResponseItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResponseItemType }
     * 
     * 
     */
    public List<ResponseItemType> getResponseItem() {
        // Created lazily. Callers add items through the returned live list.
        if (responseItem == null) {
            responseItem = new ArrayList<ResponseItemType>();
        }
        return this.responseItem;
    }

    /**
     * Gets the value of the failureReason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Sets the value of the failureReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFailureReason(String value) {
        this.failureReason = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        // Null when not set, even though the schema requires it.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the assertionStatus property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureStatusEnum }
     *     
     */
    public SignatureStatusEnum getAssertionStatus() {
        return assertionStatus;
    }

    /**
     * Sets the value of the assertionStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureStatusEnum }
     *     
     */
    public void setAssertionStatus(SignatureStatusEnum value) {
        this.assertionStatus = value;
    }

}
