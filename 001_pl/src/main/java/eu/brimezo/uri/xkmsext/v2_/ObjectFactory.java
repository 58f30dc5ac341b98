package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Global elements of the EU XKMS extension.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace must match the wire form exactly, trailing '#' included, or these elements are
     * not recognised.
     */
    private final static String NS = "http://uri.brimezo.eu/xkmsExt/v2#";
    private final static QName _ValidateRequestExtEU_QNAME = new QName(NS, "ValidateRequestExtEU");
    private final static QName _ValidateResultExtEU_QNAME = new QName(NS, "ValidateResultExtEU");
    private final static QName _RequestingNodeChain_QNAME = new QName(NS, "RequestingNodeChain");

    public ObjectFactory() {
    }

    /**
     * EIDQuality has no global element here; it appears only inside ValidateResultExtEU.
     */
    public EIDQualityType createEIDQualityType() {
        return new EIDQualityType();
    }

    @XmlElementDecl(namespace = NS, name = "ValidateRequestExtEU")
    public JAXBElement<ValidateRequestExtEUType> createValidateRequestExtEU(ValidateRequestExtEUType value) {
        return new JAXBElement<ValidateRequestExtEUType>(_ValidateRequestExtEU_QNAME, ValidateRequestExtEUType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValidateResultExtEU")
    public JAXBElement<ValidateResultExtEUType> createValidateResultExtEU(ValidateResultExtEUType value) {
        return new JAXBElement<ValidateResultExtEUType>(_ValidateResultExtEU_QNAME, ValidateResultExtEUType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "RequestingNodeChain")
    public JAXBElement<RequestingNodeChainType> createRequestingNodeChain(RequestingNodeChainType value) {
        return new JAXBElement<RequestingNodeChainType>(_RequestingNodeChain_QNAME, RequestingNodeChainType.class, null, value);
    }

}
