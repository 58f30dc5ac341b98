package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface in the pl.gov.fenvoro.xml.schematy.ppzp package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _IdZaufanegoProfilu_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdZaufanegoProfilu");
    private final static QName _IdKontaUzytkownikaEpuap_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdKontaUzytkownikaEpuap");
    private final static QName _IdKontaOrganizacjiEpuap_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "IdKontaOrganizacjiEpuap");
    private final static QName _PodpisZP_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "PodpisZP");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.gov.fenvoro.xml.schematy.ppzp
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DaneZPOsobyFizycznejTyp }
     *
     */
    public DaneZPOsobyFizycznejTyp createDaneZPOsobyFizycznejTyp() {
        // These factory methods only call the no-argument constructor, so every field of the new
        // object starts out null.
        return new DaneZPOsobyFizycznejTyp();
    }

    /**
     * Create an instance of {@link PodpisZPTyp }
     *
     */
    public PodpisZPTyp createPodpisZPTyp() {
        return new PodpisZPTyp();
    }

    /**
     * Create an instance of {@link DaneZPOrganizacjiTyp }
     *
     */
    public DaneZPOrganizacjiTyp createDaneZPOrganizacjiTyp() {
        return new DaneZPOrganizacjiTyp();
    }

    /**
     * Create an instance of {@link DaneZPTyp }
     *
     */
    public DaneZPTyp createDaneZPTyp() {
        return new DaneZPTyp();
    }

    /**
     * Create an instance of {@link DanePodpisuTyp }
     *
     */
    public DanePodpisuTyp createDanePodpisuTyp() {
        return new DanePodpisuTyp();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     *
     * @param value
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdZaufanegoProfilu")
    public JAXBElement<BigInteger> createIdZaufanegoProfilu(BigInteger value) {
        // The null scope marks a global element. The wrapper carries the element name, which a
        // bare BigInteger cannot supply.
        return new JAXBElement<BigInteger>(_IdZaufanegoProfilu_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     * @param value
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdKontaUzytkownikaEpuap")
    public JAXBElement<String> createIdKontaUzytkownikaEpuap(String value) {
        return new JAXBElement<String>(_IdKontaUzytkownikaEpuap_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     * @param value
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "IdKontaOrganizacjiEpuap")
    public JAXBElement<String> createIdKontaOrganizacjiEpuap(String value) {
        return new JAXBElement<String>(_IdKontaOrganizacjiEpuap_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PodpisZPTyp }{@code >}}
     *
     * @param value
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link PodpisZPTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "PodpisZP")
    public JAXBElement<PodpisZPTyp> createPodpisZP(PodpisZPTyp value) {
        // PodpisZPTyp has no @XmlRootElement, so writing it as a document root needs this wrapper
        // with the PodpisZP name.
        return new JAXBElement<PodpisZPTyp>(_PodpisZP_QNAME, PodpisZPTyp.class, null, value);
    }

}
