package pl.gov.fenvoro.xml.schematy.adres._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Address with every part optional and settable to null. A null part is left out of the XML.
 * Element order follows propOrder. Each propOrder entry must name a field here, and each mapped
 * field must be listed, or creating the JAXB context fails. A new part therefore needs both a
 * field and an entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdresTyp", propOrder = {
    "kraj",
    "wojewodztwo",
    "powiat",
    "gmina",
    "miejscowosc",
    "kodPocztowy",
    "poczta",
    "ulica",
    "budynek",
    "lokal",
    "skrytkaPocztowa"
})
public class AdresTyp {

    // Every part of the address is optional and is written in the adres namespace, like the
    // global elements of ObjectFactory.
    @XmlElement(name = "Kraj", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String kraj;
    @XmlElement(name = "Wojewodztwo", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String wojewodztwo;
    @XmlElement(name = "Powiat", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String powiat;
    @XmlElement(name = "Gmina", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String gmina;
    @XmlElement(name = "Miejscowosc", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String miejscowosc;
    // KodPocztowy is kept as plain text, and nothing here checks its format.
    @XmlElement(name = "KodPocztowy", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String kodPocztowy;
    @XmlElement(name = "Poczta", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String poczta;
    // Ulica is the one structured part, a UlicaTyp, while the other parts are plain strings.
    @XmlElement(name = "Ulica", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected UlicaTyp ulica;
    @XmlElement(name = "Budynek", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String budynek;
    @XmlElement(name = "Lokal", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String lokal;
    @XmlElement(name = "SkrytkaPocztowa", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected String skrytkaPocztowa;

    public String getKraj() {
        return kraj;
    }

    public void setKraj(String value) {
        this.kraj = value;
    }

    public String getWojewodztwo() {
        return wojewodztwo;
    }

    public void setWojewodztwo(String value) {
        this.wojewodztwo = value;
    }

    public String getPowiat() {
        return powiat;
    }

    public void setPowiat(String value) {
        this.powiat = value;
    }

    public String getGmina() {
        return gmina;
    }

    public void setGmina(String value) {
        this.gmina = value;
    }

    public String getMiejscowosc() {
        return miejscowosc;
    }

    public void setMiejscowosc(String value) {
        this.miejscowosc = value;
    }

    public String getKodPocztowy() {
        return kodPocztowy;
    }

    public void setKodPocztowy(String value) {
        this.kodPocztowy = value;
    }

    public String getPoczta() {
        return poczta;
    }

    public void setPoczta(String value) {
        this.poczta = value;
    }

    public UlicaTyp getUlica() {
        return ulica;
    }

    public void setUlica(UlicaTyp value) {
        this.ulica = value;
    }

    public String getBudynek() {
        return budynek;
    }

    public void setBudynek(String value) {
        this.budynek = value;
    }

    public String getLokal() {
        return lokal;
    }

    public void setLokal(String value) {
        this.lokal = value;
    }

    public String getSkrytkaPocztowa() {
        return skrytkaPocztowa;
    }

    public void setSkrytkaPocztowa(String value) {
        this.skrytkaPocztowa = value;
    }

}
