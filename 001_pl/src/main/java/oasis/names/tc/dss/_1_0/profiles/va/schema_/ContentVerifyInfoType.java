package oasis.names.tc.dss._1_0.profiles.va.schema_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContentVerifyInfoType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ContentVerifyInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="VerifyInfo" type="{urn:oasis:names:tc:dss:1.0:profiles:VA:schema#}VerifyInfoType" maxOccurs="unbounded"/>
 *         &lt;element name="Reason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="OverallAssertionStatus" use="required" type="{urn:oasis:names:tc:dss:1.0:profiles:VA:schema#}ContentStatusEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentVerifyInfoType", propOrder = {
    "verifyInfo",
    "reason"
})
@XmlRootElement(name = "ContentVerifyInfo")
public class ContentVerifyInfoType {

    // The schema requires at least one VerifyInfo. An empty list still marshals, but the output
    // breaks that rule.
    @XmlElement(name = "VerifyInfo", required = true)
    protected List<VerifyInfoType> verifyInfo;
    // Optional. Null leaves the Reason element out.
    @XmlElement(name = "Reason")
    protected String reason;
    // Required by the schema, yet the field starts null. It must be set before marshalling for the
    // output to be schema-valid.
    @XmlAttribute(name = "OverallAssertionStatus", required = true)
    protected ContentStatusEnum overallAssertionStatus;

    /**
     * Gets the value of the verifyInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the verifyInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVerifyInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VerifyInfoType }
     * 
     * 
     */
    public List<VerifyInfoType> getVerifyInfo() {
        // The list is created lazily, so callers never get null and an object never touched stays
        // null. Both null and an empty list produce no VerifyInfo elements.
        if (verifyInfo == null) {
            verifyInfo = new ArrayList<VerifyInfoType>();
        }
        // This is the live field, so changes made through it change this object directly.
        return this.verifyInfo;
    }

    /**
     * Gets the value of the reason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReason() {
        return reason;
    }

    /**
     * Sets the value of the reason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReason(String value) {
        this.reason = value;
    }

    /**
     * Gets the value of the overallAssertionStatus property.
     * 
     * @return
     *     possible object is
     *     {@link ContentStatusEnum }
     *     
     */
    public ContentStatusEnum getOverallAssertionStatus() {
        return overallAssertionStatus;
    }

    /**
     * Sets the value of the overallAssertionStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContentStatusEnum }
     *     
     */
    public void setOverallAssertionStatus(ContentStatusEnum value) {
        this.overallAssertionStatus = value;
    }

}
