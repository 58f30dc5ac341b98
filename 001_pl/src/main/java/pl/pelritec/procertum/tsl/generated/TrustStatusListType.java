package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root type of the list. Only the provider list and two attributes are bound, and other content is
 * ignored on reading.
 */
@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustStatusListType", propOrder = { "trustServiceProviderList"
})
public class TrustStatusListType {

    // Optional, so this is null for a list that has no providers.
    @XmlElement(name = "TrustServiceProviderList")
    protected TrustServiceProviderListType trustServiceProviderList;
    // Attributes stay unqualified, because package-info qualifies only elements.
    @XmlAttribute(name = "TSLTag", required = true)
    protected String tslTag;
    @XmlAttribute(name = "Id")
    protected String id;

    public TrustServiceProviderListType getTrustServiceProviderList() {
        return trustServiceProviderList;
    }

    public void setTrustServiceProviderList(TrustServiceProviderListType value) {
        this.trustServiceProviderList = value;
    }

    public String getTSLTag() {
        return tslTag;
    }

    public void setTSLTag(String value) {
        this.tslTag = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
