package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for QualityLevelType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="QualityLevelType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CertificateQuality" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="IndependentAssurance" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="HashAlgQuality" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PublicKeyAlgQuality" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QualityLevelType", propOrder = {
    "certificateQuality",
    "independentAssurance",
    "hashAlgQuality",
    "publicKeyAlgQuality"
})
public class QualityLevelType {

    // All four elements are required and are written in propOrder sequence. A null field is left
    // out, which makes the output schema-invalid.
    @XmlElement(name = "CertificateQuality", required = true)
    protected String certificateQuality;
    @XmlElement(name = "IndependentAssurance", required = true)
    protected String independentAssurance;
    @XmlElement(name = "HashAlgQuality", required = true)
    protected String hashAlgQuality;
    @XmlElement(name = "PublicKeyAlgQuality", required = true)
    protected String publicKeyAlgQuality;

    /**
     * Gets the value of the certificateQuality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCertificateQuality() {
        // Returns null until this is set or unmarshalled.
        return certificateQuality;
    }

    /**
     * Sets the value of the certificateQuality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCertificateQuality(String value) {
        // No validation is done here. Null is accepted and leads to the element being left out
        // when marshalling.
        this.certificateQuality = value;
    }

    /**
     * Gets the value of the independentAssurance property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIndependentAssurance() {
        return independentAssurance;
    }

    /**
     * Sets the value of the independentAssurance property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIndependentAssurance(String value) {
        // Required element. Stored as given, with no checks.
        this.independentAssurance = value;
    }

    /**
     * Gets the value of the hashAlgQuality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHashAlgQuality() {
        return hashAlgQuality;
    }

    /**
     * Sets the value of the hashAlgQuality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHashAlgQuality(String value) {
        // Required element. Stored as given, with no checks.
        this.hashAlgQuality = value;
    }

    /**
     * Gets the value of the publicKeyAlgQuality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPublicKeyAlgQuality() {
        return publicKeyAlgQuality;
    }

    /**
     * Sets the value of the publicKeyAlgQuality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPublicKeyAlgQuality(String value) {
        // Required element. Stored as given, with no checks.
        this.publicKeyAlgQuality = value;
    }

}
