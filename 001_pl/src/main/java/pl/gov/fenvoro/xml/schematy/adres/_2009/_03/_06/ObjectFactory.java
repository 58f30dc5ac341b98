package pl.gov.fenvoro.xml.schematy.adres._2009._03._06;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the pl.gov.fenvoro.xml.schematy.adres._2009._03._06 package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions,
 * element declarations and model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName pairs with one createX method below; the JAXBElement built there is written under
     * that element name in the address namespace.
     */
    private final static QName adresName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Adres");
    private final static QName kodPocztowyName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "KodPocztowy");
    private final static QName wojewodztwoName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Wojewodztwo");
    private final static QName ulicaName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Ulica");
    private final static QName kontaktName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Kontakt");
    private final static QName skrytkaPocztowaName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "SkrytkaPocztowa");
    private final static QName uriKontaktName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "URIKontakt");
    private final static QName telefonName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Telefon");
    private final static QName simcName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "SIMC");
    private final static QName budynekName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Budynek");
    private final static QName powiatName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Powiat");
    private final static QName faksName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Faks");
    private final static QName pocztaName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Poczta");
    private final static QName innyKontaktName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "InnyKontakt");
    private final static QName lokalName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Lokal");
    private final static QName tercName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "TERC");
    private final static QName krajName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Kraj");
    private final static QName emailName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Email");
    private final static QName gminaName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Gmina");
    private final static QName miejscowoscName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Miejscowosc");
    private final static QName ulicName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "ULIC");
    private final static QName uwagiName = new QName("http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", "Uwagi");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.gov.fenvoro.xml.schematy.adres._2009._03._06
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AdresTyp }
     *
     */
    public AdresTyp createAdresTyp() {
        // Plain instance with no element name; to marshal it as a root element, wrap it with
        // createAdres.
        return new AdresTyp();
    }

    /**
     * Create an instance of {@link KontaktTyp }
     *
     */
    public KontaktTyp createKontaktTyp() {
        return new KontaktTyp();
    }

    /**
     * Create an instance of {@link UlicaTyp }
     *
     */
    public UlicaTyp createUlicaTyp() {
        return new UlicaTyp();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AdresTyp }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link AdresTyp }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Adres")
    public JAXBElement<AdresTyp> createAdres(AdresTyp value) {
        // Null scope marks Adres as a global element, not one local to some type.
        return new JAXBElement<AdresTyp>(adresName, AdresTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "KodPocztowy")
    public JAXBElement<String> createKodPocztowy(String value) {
        // The String value goes out as element text unchanged, with no format check on the postal
        // code.
        return new JAXBElement<String>(kodPocztowyName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Wojewodztwo")
    public JAXBElement<String> createWojewodztwo(String value) {
        return new JAXBElement<String>(wojewodztwoName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UlicaTyp }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link UlicaTyp }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Ulica")
    public JAXBElement<UlicaTyp> createUlica(UlicaTyp value) {
        return new JAXBElement<UlicaTyp>(ulicaName, UlicaTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link KontaktTyp }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link KontaktTyp }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Kontakt")
    public JAXBElement<KontaktTyp> createKontakt(KontaktTyp value) {
        // Kontakt holds a KontaktTyp, whose list may repeat any mix of the five contact elements.
        return new JAXBElement<KontaktTyp>(kontaktName, KontaktTyp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "SkrytkaPocztowa")
    public JAXBElement<String> createSkrytkaPocztowa(String value) {
        return new JAXBElement<String>(skrytkaPocztowaName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "URIKontakt")
    public JAXBElement<String> createURIKontakt(String value) {
        // URIKontakt, Telefon, Faks, Email and InnyKontakt are the only elements KontaktTyp
        // accepts in its contact list.
        return new JAXBElement<String>(uriKontaktName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Telefon")
    public JAXBElement<String> createTelefon(String value) {
        // A JAXBElement built by any other factory method, even one holding a String, cannot be
        // put in a KontaktTyp list.
        return new JAXBElement<String>(telefonName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "SIMC")
    public JAXBElement<String> createSIMC(String value) {
        return new JAXBElement<String>(simcName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Budynek")
    public JAXBElement<String> createBudynek(String value) {
        return new JAXBElement<String>(budynekName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Powiat")
    public JAXBElement<String> createPowiat(String value) {
        return new JAXBElement<String>(powiatName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Faks")
    public JAXBElement<String> createFaks(String value) {
        return new JAXBElement<String>(faksName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Poczta")
    public JAXBElement<String> createPoczta(String value) {
        return new JAXBElement<String>(pocztaName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "InnyKontakt")
    public JAXBElement<String> createInnyKontakt(String value) {
        return new JAXBElement<String>(innyKontaktName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Lokal")
    public JAXBElement<String> createLokal(String value) {
        return new JAXBElement<String>(lokalName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "TERC")
    public JAXBElement<String> createTERC(String value) {
        return new JAXBElement<String>(tercName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Kraj")
    public JAXBElement<String> createKraj(String value) {
        return new JAXBElement<String>(krajName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Email")
    public JAXBElement<String> createEmail(String value) {
        return new JAXBElement<String>(emailName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Gmina")
    public JAXBElement<String> createGmina(String value) {
        return new JAXBElement<String>(gminaName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Miejscowosc")
    public JAXBElement<String> createMiejscowosc(String value) {
        return new JAXBElement<String>(miejscowoscName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "ULIC")
    public JAXBElement<String> createULIC(String value) {
        // The TERC, SIMC and ULIC elements are plain strings here, and no code format is checked
        // on them.
        return new JAXBElement<String>(ulicName, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", name = "Uwagi")
    public JAXBElement<String> createUwagi(String value) {
        // Uwagi is free text.
        return new JAXBElement<String>(uwagiName, String.class, null, value);
    }

}
