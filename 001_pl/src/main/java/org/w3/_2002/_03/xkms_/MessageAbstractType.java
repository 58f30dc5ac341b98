package org.w3._2002._03.xkms_;

import eu.brimezo.uri.xkmsext.v2_.RequestingNodeChainType;
import eu.brimezo.uri.xkmsext.v2_.ValidateRequestExtEUType;
import eu.brimezo.uri.xkmsext.v2_.ValidateResultExtEUType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2000._09.xmldsig_.SignatureType;

/**
 * Base of every request and result message. On the wire the order is Signature, then the extension
 * elements, then OpaqueClientData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageAbstractType", propOrder = {
    "signature",
    "validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain",
    "opaqueClientData"
})
@XmlSeeAlso({
    // The subclasses listed here become known to JAXB whenever this type is bound.
    ResultType.class,
    RequestAbstractType.class
})
public abstract class MessageAbstractType {

    @XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected SignatureType signature;
    // Each item is written under the element name chosen by its runtime class, e.g. a
    // ValidateRequestExtEUType entry becomes ValidateRequestExtEU. Other
    // MessageExtensionAbstractType subclasses have no element name listed here.
    @XmlElements({
        @XmlElement(name = "ValidateResultExtEU", namespace = "http://uri.brimezo.eu/xkmsExt/v2#", type = ValidateResultExtEUType.class),
        @XmlElement(name = "ValidateRequestExtEU", namespace = "http://uri.brimezo.eu/xkmsExt/v2#", type = ValidateRequestExtEUType.class),
        @XmlElement(name = "RequestingNodeChain", namespace = "http://uri.brimezo.eu/xkmsExt/v2#", type = RequestingNodeChainType.class)
    })
    protected List<MessageExtensionAbstractType> validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain;
    @XmlElement(name = "OpaqueClientData")
    protected OpaqueClientDataType opaqueClientData;
    // XmlID makes Id the target of IDREF references within one document, so Ids in a document must
    // be unique. Whitespace is collapsed before use.
    @XmlAttribute(name = "Id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // Service is held as a plain string, and nothing here checks that it is a URI.
    @XmlAttribute(name = "Service", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String service;
    // A byte[] attribute is written as base64 text.
    @XmlAttribute(name = "Nonce")
    protected byte[] nonce;

    /**
     * Gets the value of the signature property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureType }
     *     
     */
    public SignatureType getSignature() {
        return signature;
    }

    /**
     * Sets the value of the signature property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureType }
     *     
     */
    public void setSignature(SignatureType value) {
        this.signature = value;
    }

    /**
     * Gets the value of the validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateResultExtEUType }
     * {@link ValidateRequestExtEUType }
     * {@link RequestingNodeChainType }
     * 
     * 
     */
    public List<MessageExtensionAbstractType> getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain() {
        // Creates the list on first call. If it stays empty, no extension elements are written.
        if (validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain == null) {
            validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain = new ArrayList<MessageExtensionAbstractType>();
        }
        return this.validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain;
    }

    /**
     * Gets the value of the opaqueClientData property.
     * 
     * @return
     *     possible object is
     *     {@link OpaqueClientDataType }
     *     
     */
    public OpaqueClientDataType getOpaqueClientData() {
        return opaqueClientData;
    }

    /**
     * Sets the value of the opaqueClientData property.
     * 
     * @param value
     *     allowed object is
     *     {@link OpaqueClientDataType }
     *     
     */
    public void setOpaqueClientData(OpaqueClientDataType value) {
        this.opaqueClientData = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the service property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getService() {
        return service;
    }

    /**
     * Sets the value of the service property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setService(String value) {
        this.service = value;
    }

    /**
     * Gets the value of the nonce property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getNonce() {
        // Returns the stored array itself, so changing it changes this message's Nonce.
        return nonce;
    }

    /**
     * Sets the value of the nonce property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setNonce(byte[] value) {
        // Keeps the caller's array without copying, so later changes by the caller show up here.
        this.nonce = ((byte[]) value);
    }

}
