package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2000._09.xmldsig_.KeyInfoType;

/**
 * Common part of key bindings: the key (ds:KeyInfo) and its usages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyBindingAbstractType", propOrder = {
    "keyInfo",
    "keyUsage"
})
@XmlSeeAlso({
    // Lists the subclasses so that a context built from this base can also bind them.
    QueryKeyBindingType.class,
    UnverifiedKeyBindingType.class
})
public abstract class KeyBindingAbstractType {

    // KeyInfo belongs to the signature namespace, while KeyUsage stays in XKMS. propOrder writes
    // KeyInfo first.
    @XmlElement(name = "KeyInfo", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected KeyInfoType keyInfo;
    @XmlElement(name = "KeyUsage")
    protected List<KeyUsageEnum> keyUsage;
    // XmlID requires an NCName that is unique in the document. Collapsing reads " kb1 " as "kb1".
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    public KeyInfoType getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfoType value) {
        this.keyInfo = value;
    }

    // Live list, created on first call. Each entry becomes one KeyUsage element, and an empty list
    // writes none.
    public List<KeyUsageEnum> getKeyUsage() {
        if (keyUsage == null) {
            keyUsage = new ArrayList<KeyUsageEnum>();
        }
        return this.keyUsage;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
