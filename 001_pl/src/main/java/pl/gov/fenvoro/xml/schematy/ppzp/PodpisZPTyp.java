package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Podpis: dane podpisującego (DaneZP) i dane podpisu (DanePodpisu)
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PodpisZPTyp", propOrder = {
    "daneZP",
    "danePodpisu"
})
public class PodpisZPTyp {

    // Both elements are required, with DaneZP written before DanePodpisu as propOrder fixes. To
    // write this class as a document root, wrap it with ObjectFactory.createPodpisZP.
    @XmlElement(name = "DaneZP", required = true)
    protected DaneZPTyp daneZP;
    @XmlElement(name = "DanePodpisu", required = true)
    protected DanePodpisuTyp danePodpisu;

    /**
     * Gets the value of the daneZP property.
     * 
     * @return
     *     possible object is
     *     {@link DaneZPTyp }
     *     
     */
    public DaneZPTyp getDaneZP() {
        return daneZP;
    }

    /**
     * Sets the value of the daneZP property.
     * 
     * @param value
     *     allowed object is
     *     {@link DaneZPTyp }
     *     
     */
    public void setDaneZP(DaneZPTyp value) {
        this.daneZP = value;
    }

    /**
     * Gets the value of the danePodpisu property.
     * 
     * @return
     *     possible object is
     *     {@link DanePodpisuTyp }
     *     
     */
    public DanePodpisuTyp getDanePodpisu() {
        return danePodpisu;
    }

    /**
     * Sets the value of the danePodpisu property.
     * 
     * @param value
     *     allowed object is
     *     {@link DanePodpisuTyp }
     *     
     */
    public void setDanePodpisu(DanePodpisuTyp value) {
        this.danePodpisu = value;
    }

}
