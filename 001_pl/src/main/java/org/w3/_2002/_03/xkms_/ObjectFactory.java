package org.w3._2002._03.xkms_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Global elements of the XKMS messages the client exchanges.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace must match exactly, trailing '#' included; elements in any other namespace are
     * not matched by these declarations.
     */
    private final static String NS = "http://www.w3.org/2002/03/xkms#";
    private final static QName _ValidateRequest_QNAME = new QName(NS, "ValidateRequest");
    private final static QName _ValidateResult_QNAME = new QName(NS, "ValidateResult");
    private final static QName _LocateRequest_QNAME = new QName(NS, "LocateRequest");
    private final static QName _LocateResult_QNAME = new QName(NS, "LocateResult");
    private final static QName _CompoundRequest_QNAME = new QName(NS, "CompoundRequest");
    private final static QName _CompoundResult_QNAME = new QName(NS, "CompoundResult");

    public ObjectFactory() {
    }

    /**
     * These are plain objects; each one's element name comes from the matching create* wrapper
     * below.
     */
    public ValidateRequestType createValidateRequestType() {
        return new ValidateRequestType();
    }

    public ValidateResultType createValidateResultType() {
        return new ValidateResultType();
    }

    public QueryKeyBindingType createQueryKeyBindingType() {
        return new QueryKeyBindingType();
    }

    public KeyBindingType createKeyBindingType() {
        return new KeyBindingType();
    }

    public StatusType createStatusType() {
        return new StatusType();
    }

    /**
     * The null scope makes each a global element, so it can be a document root.
     */
    @XmlElementDecl(namespace = NS, name = "ValidateRequest")
    public JAXBElement<ValidateRequestType> createValidateRequest(ValidateRequestType value) {
        return new JAXBElement<ValidateRequestType>(_ValidateRequest_QNAME, ValidateRequestType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValidateResult")
    public JAXBElement<ValidateResultType> createValidateResult(ValidateResultType value) {
        return new JAXBElement<ValidateResultType>(_ValidateResult_QNAME, ValidateResultType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "LocateRequest")
    public JAXBElement<LocateRequestType> createLocateRequest(LocateRequestType value) {
        return new JAXBElement<LocateRequestType>(_LocateRequest_QNAME, LocateRequestType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "LocateResult")
    public JAXBElement<LocateResultType> createLocateResult(LocateResultType value) {
        return new JAXBElement<LocateResultType>(_LocateResult_QNAME, LocateResultType.class, null, value);
    }

    /**
     * A compound message nests its requests inside one CompoundRequest, which is answered by one
     * CompoundResult.
     */
    @XmlElementDecl(namespace = NS, name = "CompoundRequest")
    public JAXBElement<CompoundRequestType> createCompoundRequest(CompoundRequestType value) {
        return new JAXBElement<CompoundRequestType>(_CompoundRequest_QNAME, CompoundRequestType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "CompoundResult")
    public JAXBElement<CompoundResultType> createCompoundResult(CompoundResultType value) {
        return new JAXBElement<CompoundResultType>(_CompoundResult_QNAME, CompoundResultType.class, null, value);
    }

}
