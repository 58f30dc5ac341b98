package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the oasis.names.tc.dss._1_0.profiles.va.schema_ package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName here uses the package namespace from package-info. A mismatch would make the
     * declared elements unresolvable when unmarshalling.
     */
    private final static QName _ResponderIdentity_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "ResponderIdentity");
    private final static QName _GatewayRequesterIdentity_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "GatewayRequesterIdentity");
    private final static QName _QualityLevelRequirements_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "QualityLevelRequirements");
    private final static QName _ResponseItem_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "ResponseItem");
    private final static QName _RespondWith_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "RespondWith");
    private final static QName _VerifyInfo_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "VerifyInfo");
    private final static QName _QualityLevel_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "QualityLevel");
    private final static QName _ContentVerifyInfo_QNAME = new QName("urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", "ContentVerifyInfo");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oasis.names.tc.dss._1_0.profiles.va.schema_
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ContentVerifyInfoType }
     * 
     */
    public ContentVerifyInfoType createContentVerifyInfoType() {
        // Holds no state. Each create method returns a new, empty instance.
        return new ContentVerifyInfoType();
    }

    /**
     * Create an instance of {@link QualityLevelType }
     * 
     */
    public QualityLevelType createQualityLevelType() {
        return new QualityLevelType();
    }

    /**
     * Create an instance of {@link VerifyInfoType }
     * 
     */
    public VerifyInfoType createVerifyInfoType() {
        return new VerifyInfoType();
    }

    /**
     * Create an instance of {@link ResponseItemType }
     * 
     */
    public ResponseItemType createResponseItemType() {
        return new ResponseItemType();
    }

    /**
     * Create an instance of {@link IdentityType }
     * 
     */
    public IdentityType createIdentityType() {
        return new IdentityType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IdentityType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "ResponderIdentity")
    public JAXBElement<IdentityType> createResponderIdentity(IdentityType value) {
        // ResponderIdentity and GatewayRequesterIdentity share IdentityType. Only the QName chosen
        // here tells them apart in XML.
        return new JAXBElement<IdentityType>(_ResponderIdentity_QNAME, IdentityType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IdentityType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "GatewayRequesterIdentity")
    public JAXBElement<IdentityType> createGatewayRequesterIdentity(IdentityType value) {
        // Same type as ResponderIdentity but a different element name. Pick the method for the
        // element you want written.
        return new JAXBElement<IdentityType>(_GatewayRequesterIdentity_QNAME, IdentityType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QualityLevelType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "QualityLevelRequirements")
    public JAXBElement<QualityLevelType> createQualityLevelRequirements(QualityLevelType value) {
        // QualityLevelRequirements and QualityLevel both wrap QualityLevelType. The element name
        // comes only from the QName passed in.
        return new JAXBElement<QualityLevelType>(_QualityLevelRequirements_QNAME, QualityLevelType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ResponseItemType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "ResponseItem")
    public JAXBElement<ResponseItemType> createResponseItem(ResponseItemType value) {
        // ResponseItemType is not a root element, so it needs this wrapper to be marshalled on its
        // own.
        return new JAXBElement<ResponseItemType>(_ResponseItem_QNAME, ResponseItemType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RespondWithEnum }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "RespondWith")
    public JAXBElement<RespondWithEnum> createRespondWith(RespondWithEnum value) {
        // Wraps an enum constant. Its XML text is the annotated literal, not the Java constant
        // name.
        return new JAXBElement<RespondWithEnum>(_RespondWith_QNAME, RespondWithEnum.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link VerifyInfoType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "VerifyInfo")
    public JAXBElement<VerifyInfoType> createVerifyInfo(VerifyInfoType value) {
        // The scope argument is null, so this is a global element declaration, usable at top
        // level.
        return new JAXBElement<VerifyInfoType>(_VerifyInfo_QNAME, VerifyInfoType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QualityLevelType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "QualityLevel")
    public JAXBElement<QualityLevelType> createQualityLevel(QualityLevelType value) {
        // Same type as QualityLevelRequirements but written under the QualityLevel name.
        return new JAXBElement<QualityLevelType>(_QualityLevel_QNAME, QualityLevelType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ContentVerifyInfoType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", name = "ContentVerifyInfo")
    public JAXBElement<ContentVerifyInfoType> createContentVerifyInfo(ContentVerifyInfoType value) {
        // ContentVerifyInfoType already carries XmlRootElement, so this wrapper matters only when
        // an explicit JAXBElement is needed.
        return new JAXBElement<ContentVerifyInfoType>(_ContentVerifyInfo_QNAME, ContentVerifyInfoType.class, null, value);
    }

}
