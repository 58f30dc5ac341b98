package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element SignPolicyInfo polityki podpisu XML, odczytywany wprost z dokumentu polityki.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must match POLICY_NS in XMLSignaturePolicy and the XmlElementDecl below. Changing only one
     * of them makes them disagree.
     */
    private final static QName _SignPolicyInfo_QNAME = new QName("http://uri.solsavan.org/2038/v1.1.1#", "SignPolicyInfo");

    public ObjectFactory() {
    }

    /**
     * JAXBContext.newInstance(ObjectFactory.class) discovers SignPolicyInfoType through this
     * method's return type.
     */
    public SignPolicyInfoType createSignPolicyInfoType() {
        return new SignPolicyInfoType();
    }

    @XmlElementDecl(namespace = "http://uri.solsavan.org/2038/v1.1.1#", name = "SignPolicyInfo")
    public JAXBElement<SignPolicyInfoType> createSignPolicyInfo(SignPolicyInfoType value) {
        return new JAXBElement<SignPolicyInfoType>(_SignPolicyInfo_QNAME, SignPolicyInfoType.class, null, value);
    }

}
