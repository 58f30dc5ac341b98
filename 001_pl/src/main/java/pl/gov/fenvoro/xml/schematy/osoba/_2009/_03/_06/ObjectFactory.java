package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the pl.gov.fenvoro.xml.schematy.osoba._2009._03._06 package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName pairs the schema namespace with an element name; a typo in either makes the
     * element fail to match when unmarshalling.
     */
    private final static QName _StopienPokrewienstwa_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "StopienPokrewienstwa");
    /**
     * Several elements share NazwiskoTyp, and only this QName tells a previous surname apart from
     * the other surname elements.
     */
    private final static QName _NazwiskoPoprzednie_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NazwiskoPoprzednie");
    private final static QName _NazwiskoRodoweOjca_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NazwiskoRodoweOjca");
    private final static QName _NIP_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NIP");
    private final static QName _InnyIdentyfikator_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "InnyIdentyfikator");
    /**
     * Osoba is the usual document root; wrap an OsobaTyp with createOsoba before marshalling,
     * because OsobaTyp has no XmlRootElement of its own.
     */
    private final static QName _Osoba_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Osoba");
    private final static QName _WyksztalceniePoziom_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "WyksztalceniePoziom");
    private final static QName _StanCywilny_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "StanCywilny");
    private final static QName _ImieDrugie_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "ImieDrugie");
    private final static QName _Nazwisko_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Nazwisko");
    private final static QName _WyksztalcenieOpis_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "WyksztalcenieOpis");
    private final static QName _Plec_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Plec");
    private final static QName _ImieOjca_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "ImieOjca");
    /**
     * IdOsoby is declared both as a global element here and as a child inside OsobaTyp; both use
     * the same namespace.
     */
    private final static QName _IdOsoby_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "IdOsoby");
    private final static QName _NazwiskoRodowe_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NazwiskoRodowe");
    private final static QName _ImieMatki_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "ImieMatki");
    private final static QName _NrDowoduTozsamosci_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NrDowoduTozsamosci");
    /**
     * The date elements carry XMLGregorianCalendar, so the timezone and fields actually set decide
     * the lexical form that is written.
     */
    private final static QName _DataUrodzenia_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "DataUrodzenia");
    private final static QName _Zawod_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Zawod");
    private final static QName _MiejsceUrodzenia_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "MiejsceUrodzenia");
    private final static QName _RodzajDowoduTozsamosci_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "RodzajDowoduTozsamosci");
    private final static QName _Imie_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Imie");
    private final static QName _Narodowosc_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Narodowosc");
    private final static QName _PESEL_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "PESEL");
    private final static QName _NazwiskoRodoweMatki_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "NazwiskoRodoweMatki");
    private final static QName _DataWydaniaDowoduTozsamosci_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "DataWydaniaDowoduTozsamosci");
    private final static QName _Obywatelstwo_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", "Obywatelstwo");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.gov.fenvoro.xml.schematy.osoba._2009._03._06
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link IdOsobyTyp }
     * 
     */
    public IdOsobyTyp createIdOsobyTyp() {
        // Equivalent to calling the constructor; kept so JAXB and callers can create types through
        // the registry.
        return new IdOsobyTyp();
    }

    /**
     * Create an instance of {@link OsobaTyp }
     * 
     */
    public OsobaTyp createOsobaTyp() {
        return new OsobaTyp();
    }

    /**
     * Create an instance of {@link InnyIdentyfikatorTyp }
     * 
     */
    public InnyIdentyfikatorTyp createInnyIdentyfikatorTyp() {
        return new InnyIdentyfikatorTyp();
    }

    /**
     * Create an instance of {@link NazwiskoTyp }
     * 
     */
    public NazwiskoTyp createNazwiskoTyp() {
        return new NazwiskoTyp();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "StopienPokrewienstwa")
    public JAXBElement<String> createStopienPokrewienstwa(String value) {
        // Every create method passes null as the scope, which marks the element as global rather
        // than local to one type.
        return new JAXBElement<String>(_StopienPokrewienstwa_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NazwiskoPoprzednie")
    public JAXBElement<NazwiskoTyp> createNazwiskoPoprzednie(NazwiskoTyp value) {
        // Wrapping a NazwiskoTyp gives it an element name; without the wrapper it cannot be
        // marshalled as a root element.
        return new JAXBElement<NazwiskoTyp>(_NazwiskoPoprzednie_QNAME, NazwiskoTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NazwiskoRodoweOjca")
    public JAXBElement<NazwiskoTyp> createNazwiskoRodoweOjca(NazwiskoTyp value) {
        // The same type with a different QName yields a different element; the QName, not the
        // value, decides the tag.
        return new JAXBElement<NazwiskoTyp>(_NazwiskoRodoweOjca_QNAME, NazwiskoTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NIP")
    public JAXBElement<String> createNIP(String value) {
        // The value is stored as given; a null value gives an element with no content rather than
        // an exception here.
        return new JAXBElement<String>(_NIP_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InnyIdentyfikatorTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link InnyIdentyfikatorTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "InnyIdentyfikator")
    public JAXBElement<InnyIdentyfikatorTyp> createInnyIdentyfikator(InnyIdentyfikatorTyp value) {
        return new JAXBElement<InnyIdentyfikatorTyp>(_InnyIdentyfikator_QNAME, InnyIdentyfikatorTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link OsobaTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link OsobaTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Osoba")
    public JAXBElement<OsobaTyp> createOsoba(OsobaTyp value) {
        // The declared type OsobaTyp.class tells the marshaller how to bind the value; a subclass
        // value would be written with an xsi:type attribute.
        return new JAXBElement<OsobaTyp>(_Osoba_QNAME, OsobaTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WyksztalceniePoziomTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link WyksztalceniePoziomTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "WyksztalceniePoziom")
    public JAXBElement<WyksztalceniePoziomTyp> createWyksztalceniePoziom(WyksztalceniePoziomTyp value) {
        // WyksztalceniePoziomTyp, StanCywilnyTyp and the other enum types marshal through their
        // XmlEnumValue strings, not their constant names.
        return new JAXBElement<WyksztalceniePoziomTyp>(_WyksztalceniePoziom_QNAME, WyksztalceniePoziomTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StanCywilnyTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link StanCywilnyTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "StanCywilny")
    public JAXBElement<StanCywilnyTyp> createStanCywilny(StanCywilnyTyp value) {
        // The enum constant text goes into the element, for example ŻONATY_ZAMĘŻNA becomes
        // żonaty/zamężna.
        return new JAXBElement<StanCywilnyTyp>(_StanCywilny_QNAME, StanCywilnyTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "ImieDrugie")
    public JAXBElement<String> createImieDrugie(String value) {
        return new JAXBElement<String>(_ImieDrugie_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Nazwisko")
    public JAXBElement<NazwiskoTyp> createNazwisko(NazwiskoTyp value) {
        return new JAXBElement<NazwiskoTyp>(_Nazwisko_QNAME, NazwiskoTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "WyksztalcenieOpis")
    public JAXBElement<String> createWyksztalcenieOpis(String value) {
        return new JAXBElement<String>(_WyksztalcenieOpis_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PlecTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link PlecTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Plec")
    public JAXBElement<PlecTyp> createPlec(PlecTyp value) {
        // PlecTyp uses its constant names K and M directly as the XML text.
        return new JAXBElement<PlecTyp>(_Plec_QNAME, PlecTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "ImieOjca")
    public JAXBElement<String> createImieOjca(String value) {
        return new JAXBElement<String>(_ImieOjca_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IdOsobyTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link IdOsobyTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "IdOsoby")
    public JAXBElement<IdOsobyTyp> createIdOsoby(IdOsobyTyp value) {
        // Use this to emit a standalone IdOsoby element; inside OsobaTyp the field is marshalled
        // without this wrapper.
        return new JAXBElement<IdOsobyTyp>(_IdOsoby_QNAME, IdOsobyTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NazwiskoRodowe")
    public JAXBElement<NazwiskoTyp> createNazwiskoRodowe(NazwiskoTyp value) {
        return new JAXBElement<NazwiskoTyp>(_NazwiskoRodowe_QNAME, NazwiskoTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "ImieMatki")
    public JAXBElement<String> createImieMatki(String value) {
        return new JAXBElement<String>(_ImieMatki_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NrDowoduTozsamosci")
    public JAXBElement<String> createNrDowoduTozsamosci(String value) {
        return new JAXBElement<String>(_NrDowoduTozsamosci_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "DataUrodzenia")
    public JAXBElement<XMLGregorianCalendar> createDataUrodzenia(XMLGregorianCalendar value) {
        // DataUrodzenia and DataWydaniaDowoduTozsamosci share a value type, so only their QNames
        // tell them apart.
        return new JAXBElement<XMLGregorianCalendar>(_DataUrodzenia_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Zawod")
    public JAXBElement<String> createZawod(String value) {
        return new JAXBElement<String>(_Zawod_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "MiejsceUrodzenia")
    public JAXBElement<String> createMiejsceUrodzenia(String value) {
        return new JAXBElement<String>(_MiejsceUrodzenia_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RodzajDowoduTozsamosciTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link RodzajDowoduTozsamosciTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "RodzajDowoduTozsamosci")
    public JAXBElement<RodzajDowoduTozsamosciTyp> createRodzajDowoduTozsamosci(RodzajDowoduTozsamosciTyp value) {
        // Values are written as dowód osobisty, paszport or prawo jazdy, with a space and a Polish
        // letter, so output encoding must preserve them.
        return new JAXBElement<RodzajDowoduTozsamosciTyp>(_RodzajDowoduTozsamosci_QNAME, RodzajDowoduTozsamosciTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Imie")
    public JAXBElement<String> createImie(String value) {
        return new JAXBElement<String>(_Imie_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Narodowosc")
    public JAXBElement<String> createNarodowosc(String value) {
        return new JAXBElement<String>(_Narodowosc_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "PESEL")
    public JAXBElement<String> createPESEL(String value) {
        // PESEL here is a global element; IdOsobyTyp holds its own PESEL child, which is
        // marshalled without going through this method.
        return new JAXBElement<String>(_PESEL_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link NazwiskoTyp }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "NazwiskoRodoweMatki")
    public JAXBElement<NazwiskoTyp> createNazwiskoRodoweMatki(NazwiskoTyp value) {
        return new JAXBElement<NazwiskoTyp>(_NazwiskoRodoweMatki_QNAME, NazwiskoTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "DataWydaniaDowoduTozsamosci")
    public JAXBElement<XMLGregorianCalendar> createDataWydaniaDowoduTozsamosci(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_DataWydaniaDowoduTozsamosci_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", name = "Obywatelstwo")
    public JAXBElement<String> createObywatelstwo(String value) {
        return new JAXBElement<String>(_Obywatelstwo_QNAME, String.class, null, value);
    }

}
