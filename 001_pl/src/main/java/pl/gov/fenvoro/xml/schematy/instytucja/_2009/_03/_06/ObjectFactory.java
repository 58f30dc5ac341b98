package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06 package.
 * <p>An ObjectFactory allows you to
 * programatically construct new instances of the Java representation for XML
 * content. The Java representation of XML content can consist of schema
 * derived interfaces and classes representing the binding of schema type
 * definitions, element declarations and model groups.  Factory methods for
 * each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * The QName constants must match the namespace and local names in the XmlElementDecl
     * annotations; a mismatch would make the elements built here differ from the declared ones.
     */
    private final static QName _NIP_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                      "NIP");

    private final static QName _InnyIdentyfikator_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                                    "InnyIdentyfikator");

    private final static QName _REGON_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                        "REGON");

    private final static QName _NazwaInstytucji_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                                  "NazwaInstytucji");

    /**
     * Instytucja is the only root-like element declared for an institution; createInstytucja uses
     * this QName to wrap an InstytucjaTyp for marshalling.
     */
    private final static QName _Instytucja_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                             "Instytucja");

    /**
     * Funkcja is declared as a global element here as well as being a field of PracownikTyp.
     */
    private final static QName _Funkcja_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                          "Funkcja");

    private final static QName _IdInstytucji_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                               "IdInstytucji");

    private final static QName _KRS_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                      "KRS");

    private final static QName _Pracownik_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                            "Pracownik");

    private final static QName _Poziom_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                         "Poziom");

    private final static QName _Jednostka_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                                                            "Jednostka");

    /** Creates a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06 */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link InstytucjaTyp }.
     *
     * @return InstytucjaTyp
     */
    public InstytucjaTyp createInstytucjaTyp()
    {
        // Factory methods build empty instances with all fields null; the lists are only created
        // when their getters are first called.
        return new InstytucjaTyp();
    }

    /**
     * Create an instance of {@link InnyIdentyfikatorTyp }.
     *
     * @return InnyIdentyfikatorTyp
     */
    public InnyIdentyfikatorTyp createInnyIdentyfikatorTyp()
    {
        return new InnyIdentyfikatorTyp();
    }

    /**
     * Create an instance of {@link JednostkaTyp }.
     *
     * @return JednostkaTyp
     */
    public JednostkaTyp createJednostkaTyp()
    {
        return new JednostkaTyp();
    }

    /**
     * Create an instance of {@link IdInstytucjiTyp }.
     *
     * @return IdInstytucjiTyp
     */
    public IdInstytucjiTyp createIdInstytucjiTyp()
    {
        return new IdInstytucjiTyp();
    }

    /**
     * Create an instance of {@link PracownikTyp }.
     *
     * @return PracownikTyp
     */
    public PracownikTyp createPracownikTyp()
    {
        return new PracownikTyp();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "NIP")
    public JAXBElement<String> createNIP(String value)
    {
        // The null scope marks a global element declaration. The value may be null, which JAXB
        // writes as an empty or nil element depending on the nillable setting.
        return new JAXBElement<String>(_NIP_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InnyIdentyfikatorTyp }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "InnyIdentyfikator")
    public JAXBElement<InnyIdentyfikatorTyp> createInnyIdentyfikator(InnyIdentyfikatorTyp value)
    {
        // Wrapping an object in a JAXBElement lets it be marshalled as a standalone element,
        // because the class has no XmlRootElement annotation.
        return new JAXBElement<InnyIdentyfikatorTyp>(_InnyIdentyfikator_QNAME,
                                                     InnyIdentyfikatorTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "REGON")
    public JAXBElement<String> createREGON(String value)
    {
        return new JAXBElement<String>(_REGON_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "NazwaInstytucji")
    public JAXBElement<String> createNazwaInstytucji(String value)
    {
        return new JAXBElement<String>(_NazwaInstytucji_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InstytucjaTyp }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "Instytucja")
    public JAXBElement<InstytucjaTyp> createInstytucja(InstytucjaTyp value)
    {
        // Marshal the result of this method, not a bare InstytucjaTyp, because the type has no
        // root element annotation of its own and would otherwise fail to marshal.
        return new JAXBElement<InstytucjaTyp>(_Instytucja_QNAME, InstytucjaTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "Funkcja")
    public JAXBElement<String> createFunkcja(String value)
    {
        // Funkcja wraps a plain string, so its content is not checked against anything.
        return new JAXBElement<String>(_Funkcja_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IdInstytucjiTyp }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "IdInstytucji")
    public JAXBElement<IdInstytucjiTyp> createIdInstytucji(IdInstytucjiTyp value)
    {
        // Each wrapper uses its own QName, so reusing a different constant would silently rename
        // the element in output.
        return new JAXBElement<IdInstytucjiTyp>(_IdInstytucji_QNAME, IdInstytucjiTyp.class, null,
                                                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "KRS")
    public JAXBElement<String> createKRS(String value)
    {
        return new JAXBElement<String>(_KRS_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PracownikTyp }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "Pracownik")
    public JAXBElement<PracownikTyp> createPracownik(PracownikTyp value)
    {
        return new JAXBElement<PracownikTyp>(_Pracownik_QNAME, PracownikTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "Poziom")
    public JAXBElement<String> createPoziom(String value)
    {
        return new JAXBElement<String>(_Poziom_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link JednostkaTyp }{@code >}.
     *
     * @param value Value to create instance with
     * @return JAXBElement 
     */
    @XmlElementDecl (namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/",
                     name = "Jednostka")
    public JAXBElement<JednostkaTyp> createJednostka(JednostkaTyp value)
    {
        // Jednostka can be marshalled on its own as a top-level element, including its nested
        // units.
        return new JAXBElement<JednostkaTyp>(_Jednostka_QNAME, JednostkaTyp.class, null, value);
    }

}
