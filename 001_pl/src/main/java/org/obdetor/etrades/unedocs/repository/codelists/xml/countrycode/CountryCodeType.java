package org.obdetor.etrades.unedocs.repository.codelists.xml.countrycode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access: JAXB reads and writes the fields directly, so the defaults in the getters are
 * never stored in the fields or written to the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CountryCodeType", propOrder = {
    "value"
})
public class CountryCodeType {

    // The element text maps to value, and ID, agencyID and versionID are attributes beside it.
    @XmlValue
    protected CountryCoded value;
    // CollapsedStringAdapter trims and collapses inner whitespace on read, e.g. "  ISO   3166 "
    // becomes "ISO 3166".
    @XmlAttribute(name = "ID")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String id;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String agencyID;
    // No adapter here, so versionID keeps its whitespace as read.
    @XmlAttribute
    protected String versionID;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link CountryCoded }
     *     
     */
    public CountryCoded getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link CountryCoded }
     *     
     */
    public void setValue(CountryCoded value) {
        this.value = value;
    }

    /**
     * ISO 3166
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getID() {
        // A missing ID attribute reads as "ISO 3166", and setting null brings this default back.
        if (id == null) {
            return "ISO 3166";
        } else {
            return id;
        }
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setID(String value) {
        this.id = value;
    }

    /**
     * 6
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAgencyID() {
        // A missing agencyID reads as "6", and setting null brings this default back.
        if (agencyID == null) {
            return "6";
        } else {
            return agencyID;
        }
    }

    /**
     * Sets the value of the agencyID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAgencyID(String value) {
        this.agencyID = value;
    }

    /**
     * 0.3
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersionID() {
        // A missing versionID reads as "0.3", and setting null brings this default back.
        if (versionID == null) {
            return "0.3";
        } else {
            return versionID;
        }
    }

    /**
     * Sets the value of the versionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersionID(String value) {
        this.versionID = value;
    }

}
