package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element główny listy TSL, odczytywany przez UniTSL jako JAXBElement.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Uses the same name and namespace as the XmlElementDecl below, so a marshalled root carries
     * the name that JAXB expects when reading.
     */
    private final static QName _TrustServiceStatusList_QNAME = new QName("http://uri.solsavan.org/02231/v2#", "TrustServiceStatusList");

    public ObjectFactory() {
    }

    public TrustStatusListType createTrustStatusListType() {
        return new TrustStatusListType();
    }

    @XmlElementDecl(namespace = "http://uri.solsavan.org/02231/v2#", name = "TrustServiceStatusList")
    public JAXBElement<TrustStatusListType> createTrustServiceStatusList(TrustStatusListType value) {
        // A null scope makes this a global element declaration rather than one local to another
        // type.
        return new JAXBElement<TrustStatusListType>(_TrustServiceStatusList_QNAME, TrustStatusListType.class, null, value);
    }

}
