package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * The recovered private key, an xenc:EncryptedData kept as DOM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivateKeyType", propOrder = {
    "encryptedData"
})
public class PrivateKeyType {

    // Any single element is kept as DOM whatever its name; nothing here checks that it is
    // EncryptedData.
    @XmlAnyElement
    protected Element encryptedData;

    public Element getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(Element value) {
        this.encryptedData = value;
    }

}
