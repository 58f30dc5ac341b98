package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Recover result: the key bindings come first, then an optional PrivateKey, in that order on the
 * wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecoverResultType", propOrder = {
    "keyBinding",
    "privateKey"
})
public class RecoverResultType
    extends ResultType
{

    // Zero or more KeyBinding elements, kept in a list that has no setter.
    @XmlElement(name = "KeyBinding")
    protected List<KeyBindingType> keyBinding;
    // A null field leaves PrivateKey out of the XML.
    @XmlElement(name = "PrivateKey")
    protected PrivateKeyType privateKey;

    /**
     * Gets the value of the keyBinding property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyBinding property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyBinding().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyBindingType }
     * 
     * 
     */
    public List<KeyBindingType> getKeyBinding() {
        // Creates the list on first call so callers can add without a null check. An empty list
        // writes no KeyBinding.
        if (keyBinding == null) {
            keyBinding = new ArrayList<KeyBindingType>();
        }
        return this.keyBinding;
    }

    /**
     * Gets the value of the privateKey property.
     * 
     * @return
     *     possible object is
     *     {@link PrivateKeyType }
     *     
     */
    public PrivateKeyType getPrivateKey() {
        return privateKey;
    }

    /**
     * Sets the value of the privateKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrivateKeyType }
     *     
     */
    public void setPrivateKey(PrivateKeyType value) {
        this.privateKey = value;
    }

}
