package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every result. ResultMajor and ResultMinor hold the full URIs of ResultMajorEnum and
 * ResultMinorEnum; RequestId echoes the Id of the request answered.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultType", propOrder = {
    "requestSignatureValue"
})
@XmlSeeAlso({
    // JAXB learns these result subclasses through this list, so a field declared as ResultType can
    // still bind any of them.
    ValidateResultType.class,
    LocateResultType.class,
    RecoverResultType.class,
    ReissueResultType.class,
    RevokeResultType.class,
    CompoundResultType.class
})
public class ResultType
    extends MessageAbstractType
{

    @XmlElement(name = "RequestSignatureValue")
    protected byte[] requestSignatureValue;
    // The schema requires ResultMajor, but the setter accepts null, so callers must set it before
    // the result is marshalled.
    @XmlAttribute(name = "ResultMajor", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String resultMajor;
    @XmlAttribute(name = "ResultMinor")
    @XmlSchemaType(name = "anyURI")
    protected String resultMinor;
    @XmlAttribute(name = "RequestId")
    protected String requestId;

    // Returns the stored array itself, so changes to it change this result.
    public byte[] getRequestSignatureValue() {
        return requestSignatureValue;
    }

    public void setRequestSignatureValue(byte[] value) {
        this.requestSignatureValue = value;
    }

    public String getResultMajor() {
        return resultMajor;
    }

    public void setResultMajor(String value) {
        this.resultMajor = value;
    }

    public String getResultMinor() {
        return resultMinor;
    }

    public void setResultMinor(String value) {
        this.resultMinor = value;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String value) {
        this.requestId = value;
    }

}
