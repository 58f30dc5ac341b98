package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element declarations of the XML-DSig types the XKMS messages carry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace must match exactly, trailing '#' included; a mismatch leaves these elements
     * unrecognised.
     */
    private final static String NS = "http://www.w3.org/2000/09/xmldsig#";
    private final static QName _Signature_QNAME = new QName(NS, "Signature");
    private final static QName _KeyInfo_QNAME = new QName(NS, "KeyInfo");
    /**
     * This is the same name as X509DataType's root element, so both forms write the same X509Data
     * element.
     */
    private final static QName _X509Data_QNAME = new QName(NS, "X509Data");
    private final static QName _X509DataTypeX509SKI_QNAME = new QName(NS, "X509SKI");
    private final static QName _X509DataTypeX509SubjectName_QNAME = new QName(NS, "X509SubjectName");
    private final static QName _X509DataTypeX509Certificate_QNAME = new QName(NS, "X509Certificate");
    private final static QName _X509DataTypeX509CRL_QNAME = new QName(NS, "X509CRL");

    public ObjectFactory() {
    }

    public SignatureType createSignatureType() {
        return new SignatureType();
    }

    public KeyInfoType createKeyInfoType() {
        return new KeyInfoType();
    }

    public X509DataType createX509DataType() {
        return new X509DataType();
    }

    @XmlElementDecl(namespace = NS, name = "Signature")
    public JAXBElement<SignatureType> createSignature(SignatureType value) {
        return new JAXBElement<SignatureType>(_Signature_QNAME, SignatureType.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "KeyInfo")
    public JAXBElement<KeyInfoType> createKeyInfo(KeyInfoType value) {
        return new JAXBElement<KeyInfoType>(_KeyInfo_QNAME, KeyInfoType.class, null, value);
    }

    // Scoped to KeyInfo, so KeyInfo content reads back as JAXBElement; X509DataType itself is the
    // global X509Data element.
    @XmlElementDecl(namespace = NS, name = "X509Data", scope = KeyInfoType.class)
    public JAXBElement<X509DataType> createKeyInfoTypeX509Data(X509DataType value) {
        return new JAXBElement<X509DataType>(_X509Data_QNAME, X509DataType.class, KeyInfoType.class, value);
    }

    /**
     * Subject key identifier bytes, base64-encoded like the certificate. The scope limits this
     * name to X509Data children.
     */
    @XmlElementDecl(namespace = NS, name = "X509SKI", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509SKI(byte[] value) {
        return new JAXBElement<byte[]>(_X509DataTypeX509SKI_QNAME, byte[].class, X509DataType.class, ((byte[]) value));
    }

    /**
     * The distinguished name travels as given; nothing here parses or normalises it.
     */
    @XmlElementDecl(namespace = NS, name = "X509SubjectName", scope = X509DataType.class)
    public JAXBElement<String> createX509DataTypeX509SubjectName(String value) {
        return new JAXBElement<String>(_X509DataTypeX509SubjectName_QNAME, String.class, X509DataType.class, value);
    }

    // The DER bytes travel base64-encoded.
    @XmlElementDecl(namespace = NS, name = "X509Certificate", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509Certificate(byte[] value) {
        return new JAXBElement<byte[]>(_X509DataTypeX509Certificate_QNAME, byte[].class, X509DataType.class, ((byte[]) value));
    }

    /**
     * CRL bytes, base64-encoded like the certificate.
     */
    @XmlElementDecl(namespace = NS, name = "X509CRL", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509CRL(byte[] value) {
        return new JAXBElement<byte[]>(_X509DataTypeX509CRL_QNAME, byte[].class, X509DataType.class, ((byte[]) value));
    }

}
