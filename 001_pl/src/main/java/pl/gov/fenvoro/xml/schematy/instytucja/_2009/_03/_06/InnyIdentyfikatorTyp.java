package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InnyIdentyfikatorTyp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="InnyIdentyfikatorTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TypIdentyfikatora" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="WartoscIdentyfikatora" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "InnyIdentyfikatorTyp", propOrder = {
    "typIdentyfikatora",
    "wartoscIdentyfikatora"
})
public class InnyIdentyfikatorTyp
{

    /** TypIdentyfikatora. */
    @XmlElement (name = "TypIdentyfikatora", required = true)
    protected String typIdentyfikatora;

    /** WartoscIdentyfikatora. */
    @XmlElement (name = "WartoscIdentyfikatora", required = true)
    protected String wartoscIdentyfikatora;

    /**
     * Gets the value of the typIdentyfikatora property.
     *
     * @return possible object is {@link String }
     */
    public String getTypIdentyfikatora()
    {
        // Null can appear here even though the element is marked required, because unmarshalling
        // does not enforce required unless schema validation is switched on.
        return typIdentyfikatora;
    }

    /**
     * Sets the value of the typIdentyfikatora property.
     *
     * @param value allowed object is {@link String }
     */
    public void setTypIdentyfikatora(String value)
    {
        // Leaving this null produces a document that breaks the schema, since TypIdentyfikatora is
        // required; JAXB will not stop that while marshalling without a schema.
        this.typIdentyfikatora = value;
    }

    /**
     * Gets the value of the wartoscIdentyfikatora property.
     *
     * @return possible object is {@link String }
     */
    public String getWartoscIdentyfikatora()
    {
        // Like the type field, this is required by the schema but can still be null on an object
        // built or read without validation.
        return wartoscIdentyfikatora;
    }

    /**
     * Sets the value of the wartoscIdentyfikatora property.
     *
     * @param value allowed object is {@link String }
     */
    public void setWartoscIdentyfikatora(String value)
    {
        // This value pairs with typIdentyfikatora; the two are only meaningful together, and both
        // must be set for a valid element.
        this.wartoscIdentyfikatora = value;
    }

}
