package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IdInstytucjiTyp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="IdInstytucjiTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="KRS" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="NIP" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="REGON" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="InnyIdentyfikator" type="{http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/}InnyIdentyfikatorTyp" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "IdInstytucjiTyp", propOrder = {
    "krs",
    "nip",
    "regon",
    "innyIdentyfikator"
})
public class IdInstytucjiTyp
{

    /** KRS. */
    @XmlElement (name = "KRS")
    protected String krs;

    /** NIP. */
    @XmlElement (name = "NIP")
    protected String nip;

    /** REGON. */
    @XmlElement (name = "REGON")
    protected String regon;

    /** InnyIdentyfikator. */
    @XmlElement (name = "InnyIdentyfikator")
    protected List<InnyIdentyfikatorTyp> innyIdentyfikator;

    /**
     * Gets the value of the krs property.
     *
     * @return possible object is {@link String }
     */
    public String getKRS()
    {
        // Returns null when the optional KRS element was absent; the value is kept exactly as
        // read, with no format check on the identifier.
        return krs;
    }

    /**
     * Sets the value of the krs property.
     *
     * @param value allowed object is {@link String }
     */
    public void setKRS(String value)
    {
        // Passing null drops the KRS element from marshalled output, because the element is
        // optional in the schema.
        this.krs = value;
    }

    /**
     * Gets the value of the nip property.
     *
     * @return possible object is {@link String }
     */
    public String getNIP()
    {
        // Null means the optional NIP element was absent; no validation or normalisation of the
        // string is done here.
        return nip;
    }

    /**
     * Sets the value of the nip property.
     *
     * @param value allowed object is {@link String }
     */
    public void setNIP(String value)
    {
        this.nip = value;
    }

    /**
     * Gets the value of the regon property.
     *
     * @return possible object is {@link String }
     */
    public String getREGON()
    {
        // Null means the optional REGON element was absent; the string is stored and returned
        // unchanged.
        return regon;
    }

    /**
     * Sets the value of the regon property.
     *
     * @param value allowed object is {@link String }
     */
    public void setREGON(String value)
    {
        this.regon = value;
    }

    /**
     * Gets the value of the innyIdentyfikator property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
     * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * innyIdentyfikator property.
     *
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getInnyIdentyfikator().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link InnyIdentyfikatorTyp }
     *
     */
    public List<InnyIdentyfikatorTyp> getInnyIdentyfikator()
    {
        // The list is created on first access, so callers never get null; an unmarshalled document
        // without any InnyIdentyfikator element leaves the field null until this getter runs, and
        // an empty list then marshals to no elements at all.
        if (innyIdentyfikator == null)
            innyIdentyfikator = new ArrayList<InnyIdentyfikatorTyp>();
        // The same list instance is returned on every call, so adding to or clearing it changes
        // what gets marshalled; there is no setter, and replacing the contents means working
        // through this reference.
        return this.innyIdentyfikator;
    }

}
