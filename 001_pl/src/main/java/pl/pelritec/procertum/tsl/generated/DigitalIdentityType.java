package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalIdentityType", propOrder = { "x509Certificate", "x509SubjectName", "x509SKI"
})
public class DigitalIdentityType {

    @XmlElement(name = "X509Certificate")
    protected byte[] x509Certificate;
    @XmlElement(name = "X509SubjectName")
    protected String x509SubjectName;
    // JAXB binds byte[] as base64Binary, so the value holds decoded bytes.
    @XmlElement(name = "X509SKI")
    protected byte[] x509SKI;

    public byte[] getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(byte[] value) {
        this.x509Certificate = value;
    }

    public String getX509SubjectName() {
        return x509SubjectName;
    }

    public void setX509SubjectName(String value) {
        this.x509SubjectName = value;
    }

    public byte[] getX509SKI() {
        return x509SKI;
    }

    public void setX509SKI(byte[] value) {
        this.x509SKI = value;
    }

}
