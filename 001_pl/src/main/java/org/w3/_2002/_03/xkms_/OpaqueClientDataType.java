package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for any number of OpaqueData elements, each holding base64 bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OpaqueClientDataType", propOrder = {
    "opaqueData"
})
public class OpaqueClientDataType {

    @XmlElement(name = "OpaqueData")
    protected List<byte[]> opaqueData;

    /**
     * Gets the value of the opaqueData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the opaqueData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOpaqueData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * byte[]
     * 
     * 
     */
    public List<byte[]> getOpaqueData() {
        // Live list created on first call. Each byte[] added becomes one OpaqueData element, and
        // the arrays are held by reference.
        if (opaqueData == null) {
            opaqueData = new ArrayList<byte[]>();
        }
        return this.opaqueData;
    }

}
