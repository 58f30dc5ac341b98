/*
 * Holds a certificate subject's personal data as plain Java fields and converts it to and from an
 * IAIK SubjectDirectoryAttributes extension. The data covers gender, birth date and place,
 * citizenship and residence countries, title, roles, e-mail, telephone and fax. decode walks the
 * extension's attributes, fills the fields and records for each text value which ASN.1 string type
 * carried it. createSubjectDirectoryAttributes builds a fresh extension from the fields and uses
 * those recorded types, so a decoded value is written back with the same string type.
 * getSubjectDirectoryAttributes, toASN1Object and toString each rebuild the shared extension field
 * first; when at least one attribute is set, the result reflects the current fields.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Rozszerzenia subject directory attributes
 */
public class SubjectDirectoryAttributesExtension
{
    /** Sformatowane rozszerzenie subject directory attributes*/
    private SubjectDirectoryAttributes subjectDirectoryAttributes;

    /** p?e? */
    private String gender;
    /**
     * Name of the ASN.1 string type used for gender, as produced by getASN1Type and read by
     * getASN1Object; null or an unrecognised name encodes as PrintableString.
     */
    private String gender_asn1type;
    /** miejsce urodzenia */
    private String placeOfBirth;
    /**
     * Same role as gender_asn1type, for placeOfBirth.
     */
    private String placeOfBirth_asn1type;
    /** data urodzenia */
    private Date dateOfBirth;
    /** tytu? zawodowy */
    private String title;
    /**
     * Same role as gender_asn1type, for title.
     */
    private String title_asn1type;
    /** kraj pobytu */
    private ArrayList countryOfResidences;
    /**
     * One type name for all residence entries: decode overwrites it for each residence attribute,
     * so it ends up holding the type of the last one, and every entry is encoded with it.
     */
    private String countryOfResidence_asn1type;
    /** kraj obywatela */
    private ArrayList countryOfCitizenships;
    /**
     * Shared by every citizenship entry in the same way as countryOfResidence_asn1type.
     */
    private String countryOfCitizenship_asn1type;
    /** adres email */
    private ArrayList emails;
    /**
     * When this is null, e-mails are encoded as IA5String, unlike the other fields, which fall
     * back to PrintableString.
     */
    private String email_asn1type;
    /** role */
    private ArrayList roles;
    /** telefon */
    private ArrayList telephones;
    /**
     * Shared by all telephone entries; the last decoded telephone sets it.
     */
    private String telephone_asn1type;
    /** fax */
    private ArrayList faxs;
    /**
     * Shared by all fax entries; the last decoded fax sets it.
     */
    private String fax_asn1type;
    /** czy critical */
    private boolean critical = false;


    /**
     * Starts with no extension; subjectDirectoryAttributes stays null until at least one attribute
     * is set and a build is triggered.
     */
    public SubjectDirectoryAttributesExtension()
    {
    }


    /**
     * Parses the given extension at once; null is accepted and leaves every field unset because
     * decode returns immediately.
     */
    public SubjectDirectoryAttributesExtension(SubjectDirectoryAttributes subjectDirectoryAttributes)
        throws CodingException, X509ExtensionException
    {
        this.subjectDirectoryAttributes = subjectDirectoryAttributes;
        decode();
    }


    /**
     * Pobierz/utw?rz rozszerzenie DirectoryAttributes.
     *
     * Je?li wcze?niej pobierano wywo?uj?c metod? decode()
     * nowe dane b?dzie mo?na dodawa? i bedzie to automatycznie uwzgl?dniane przy
     * tworzeniu rozszerzenia. Je?li nie ustawiono ?adnego atrybutu, metoda zwr?ci null.
     */
    public SubjectDirectoryAttributes getSubjectDirectoryAttributes()
    {
        // If no attribute is set, the build does nothing, so this returns the extension given to
        // the constructor or built earlier (null after the no-argument constructor).
        createSubjectDirectoryAttributes();
        return subjectDirectoryAttributes;
    }


    public void setCritical(boolean critical) {
        // Only takes effect at the next build; decode overwrites it with the flag of the parsed
        // extension.
        this.critical = critical;
    }


    public boolean isCritical() {
        return critical;
    }


    /**
     * Pobierz p?e?
     */
    public String getGender()
    {
        return gender;
    }


    /**
     * Ustaw p?e?
     */
    public void setGender(String gender)
    {
        // A null, empty or whitespace-only gender is left out of the built extension.
        this.gender = gender;
    }


    /**
     * Pobierz typ ASN1
     */
    public String getGender_asn1Type()
    {
        return gender_asn1type;
    }

     /**
     * Ustaw typ ASN1
     */
    public void setGender_asn1Type(String gender_asn1type)
    {
        this.gender_asn1type = gender_asn1type;
    }


    /**
     * Pobierz dateOfBirth
     */
    public Date getDateOfBirth()
    {
        return dateOfBirth;
    }


    /**
     * Ustaw dateOfBirth
     */
    public void setDateOfBirth(Date dateOfBirth)
    {
        // Only year through seconds, read in the default time zone, are written when building;
        // milliseconds are dropped.
        this.dateOfBirth = dateOfBirth;
    }


    /**
     * Pobierz placeOfBirth
     */
    public String getPlaceOfBirth()
    {
        return placeOfBirth;
    }


    /**
     * ustaw placeOfBirth
     */
    public void setPlaceOfBirth(String placeOfBirth)
    {
        // Blank or null values are skipped when building.
        this.placeOfBirth = placeOfBirth;
    }

    /**
     * Pobierz typ ASN1
     */
    public String getPlaceOfBirth_asn1Type()
    {
        return placeOfBirth_asn1type;
    }

      /**
     * Ustaw typ ASN1
     */
    public void setPlaceOfBirth_asn1Type(String placeOfBirth_asn1type)
    {
        this.placeOfBirth_asn1type = placeOfBirth_asn1type;
    }


    /**
     * pobierz countryOfCitizenship. Zwraca pierwszy element z tablicy countryOfCitizenships.
     */
    public String getCountryOfCitizenship()
    {
        // Returns null only when no list exists; an empty list, as left by
        // setCountryOfCitizenships(new String[0]), makes get(0) throw IndexOutOfBoundsException.
        if(countryOfCitizenships == null)return null;
        return (String)countryOfCitizenships.get(0);
    }


    /**
     * Pobierz countryOfCitizenship.
     */
    public String[] getCountryOfCitizenships()
    {
        if(countryOfCitizenships == null)return null;
        // Fills a new array, so changing the returned array does not touch the stored list.
        String[] t = new String[countryOfCitizenships.size()];
        countryOfCitizenships.toArray(t);
        return t;
    }


    /**
     * ustaw countryOfCitizenship. W rzeczywisto?ci doda element do tablicy countryOfCitizenships,
     * gdy?? ten atrybut mo?e wyst?powa? kilka razy.
     */
    public void setCountryOfCitizenship(String countryOfCitizenship)
    {
        // Appends rather than replaces, so setting the same value twice yields two identical
        // citizenship attributes.
        if(countryOfCitizenships == null)countryOfCitizenships = new ArrayList();
        countryOfCitizenships.add(countryOfCitizenship);
    }

    /**
     * Pobierz typ ASN1
     */
    public String getCountryOfCitizenship_asn1Type()
    {
        return countryOfCitizenship_asn1type;
    }


    /**
     * Ustaw typ ASN1
     */
    public void setCountryOfCitizenship_asn1Type(String countryOfCitizenship_asn1type)
    {
        this.countryOfCitizenship_asn1type = countryOfCitizenship_asn1type;
    }


    /**
     * ustaw tablic? countryOfCitizenship. Wewn?trznie tablica jest od nowa tworzona i na podstawie przekazanej tablicy t
     * na nowo nadawane s? wszystkie atrybuty countryOfCitizenship.
     */
    public void setCountryOfCitizenships(String[] t)
    {
        // A null array keeps the current list; any other array, even an empty one, replaces it
        // entirely.
        if(t == null)return;
        countryOfCitizenships = new ArrayList();
        // Elements are copied one by one, so later changes to t do not reach the stored list.
        for(int i = 0; i < t.length; i++)countryOfCitizenships.add(t[i]);
    }


    /**
     * pobierz countryOfResidence. Zwraca pierwszy element z tablicy countryOfResidences.
     */
    public String getCountryOfResidence()
    {
        // Same rule as getCountryOfCitizenship: null without a list, an exception on an empty one.
        if(countryOfResidences == null)return null;
        return (String)countryOfResidences.get(0);
    }


    /**
     * Pobierz countryOfResidence.
     */
    public String[] getCountryOfResidences()
    {
        if(countryOfResidences == null)return null;
        String[] t = new String[countryOfResidences.size()];
        countryOfResidences.toArray(t);
        return t;
    }


    /**
     * ustaw countryOfResidence. W rzeczywisto?ci doda?e element do tablicy countryOfResidences,
     * gdy? ten atrybut mo?e wyst?powa? kilka razy.
     */
    public void setCountryOfResidence(String countryOfResidence)
    {
        // Appends; each entry later becomes its own countryOfResidence attribute.
        if(countryOfResidences == null)countryOfResidences = new ArrayList();
        countryOfResidences.add(countryOfResidence);
    }

    /**
     * Pobierz typ ASN1
     */
    public String getCountryOfResidence_asn1Type()
    {
        return countryOfResidence_asn1type;
    }

 /**
     * Ustaw typ ASN1
     */
    public void setCountryOfResidence_asn1Type(String countryOfResidence_asn1type)
    {
        this.countryOfResidence_asn1type = countryOfResidence_asn1type;
    }

    /**
     * ustaw tablic? countryOfResidence. Wewn?trznie tablica jest od nowa tworzona i na podstawie przekazanej tablicy t
     * na nowo nadawane s? wszystkie atrybuty countryOfResidence.
     */
    public void setCountryOfResidences(String[] t)
    {
        // A null array leaves the list as it is.
        if(t == null)return;
        countryOfResidences = new ArrayList();
        for(int i = 0; i < t.length; i++)countryOfResidences.add(t[i]);
    }


    /**
     * pobierz tytu?
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Ustaw tytu?
     */
    public void setTitle(String title)
    {
        // Blank or null titles are skipped when building.
        this.title = title;
    }


    /**
     * Pobierz typ ASN1
     */
    public String getTitle_asn1Type()
    {
        return title_asn1type;
    }


    /**
     * Ustaw typ ASN1
     */
    public void setTitle_asn1Type(String title_asn1type)
    {
        this.title_asn1type = title_asn1type;
    }


    /**
     * Pobierz role
     * getRole zwraca pierwszy element z tablicy roles
     */
    public String getRole()
    {
        // Null without a list; an empty list makes get(0) throw.
        if(roles == null)return null;
        return (String)roles.get(0);
    }


    /**
     * Pobierz role
     * getRoles zwraca wszystkie elementy z tablicy roles
     */
    public String[] getRoles()
    {
        if(roles == null)return null;
        String[] t = new String[roles.size()];
        roles.toArray(t);
        return t;
    }


    /**
     * Ustaw role
     */
    public void setRole(String role)
    {
        // Each appended role becomes a separate attribute when building.
        if(roles == null)roles = new ArrayList();
        roles.add(role);
    }


    /**
     * Ustaw tablic? role
     */
    public void setRoles(String[] t)
    {
        if(t == null)return;
        roles = new ArrayList();
        for(int i = 0; i < t.length; i++)roles.add(t[i]);
    }


    /**
     * Pobierz adresy email.
     * getEmail zwraca pierwszy element z tablicy emails
     */
    public String getEmail()
    {
        // Null without a list; an empty list makes get(0) throw.
        if(emails == null)return null;
        return (String)emails.get(0);
    }


    /**
     * Pobierz adresy email
     */
    public String[] getEmails()
    {
        if(emails == null)return null;
        String[] t = new String[emails.size()];
        emails.toArray(t);
        return t;
    }


    /**
     * Ustaw adres email.
     */
    public void setEmail(String email)
    {
        // Appends; duplicates are kept.
        if(emails == null)emails = new ArrayList();
        emails.add(email);
    }

    /**
     * Pobierz typ ASN1
     */
    public String getEmail_asn1Type()
    {
        return email_asn1type;
    }


    /**
     * Ustaw typ ASN1
     */
    public void setEmail_asn1Type(String email_asn1type)
    {
        this.email_asn1type = email_asn1type;
    }

    /**
     * Ustaw tablic? adres?w email.
     */
    public void setEmails(String[] t)
    {
        if(t == null)return;
        emails = new ArrayList();
        for(int i = 0; i < t.length; i++)emails.add(t[i]);
    }


    /**
     * Pobierz telephone.
     * getTelephone zwraca pierwszy element z tablicy telephones
     */
    public String getTelephone()
    {
        // Null without a list; an empty list makes get(0) throw.
        if(telephones == null)return null;
        return (String)telephones.get(0);
    }


    /**
     * Pobierz telephone
     */
    public String[] getTelephones()
    {
        if(telephones == null)return null;
        String[] t = new String[telephones.size()];
        telephones.toArray(t);
        return t;
    }


    /**
     * Ustaw telephone
     */
    public void setTelephone(String telephone)
    {
        // Appends; each entry becomes its own attribute.
        if(telephones == null)telephones = new ArrayList();
        telephones.add(telephone);
    }


    /**
     * Pobierz typ ASN1
     */
    public String getTelephone_asn1Type()
    {
        return telephone_asn1type;
    }


    /**
     * Ustaw typ ASN1
     */
    public void setTelephone_asn1Type(String telephone_asn1type)
    {
        this.telephone_asn1type = telephone_asn1type;
    }

     /**
     * Ustaw tablic? telephone
     */
    public void setTelephones(String[] t)
    {
        if(t == null)return;
        telephones = new ArrayList();
        for(int i = 0; i < t.length; i++)telephones.add(t[i]);
    }


    /**
     * Pobierz fax
     * getFax zwraca pierwszy element z tablicy faxs
     */
    public String getFax()
    {
        // Null without a list; an empty list makes get(0) throw.
        if(faxs == null)return null;
        return (String)faxs.get(0);
    }


    /**
     * Pobierz fax
     */
    public String[] getFaxs()
    {
        if(faxs == null)return null;
        String[] t = new String[faxs.size()];
        faxs.toArray(t);
        return t;
    }


    /**
     * Ustaw fax
     */
    public void setFax(String fax)
    {
        // Appends; each entry becomes its own attribute.
        if(faxs == null)faxs = new ArrayList();
        faxs.add(fax);
    }

    /**
     * Pobierz typ ASN1
     */
    public String getFax_asn1Type()
    {
        return fax_asn1type;
    }


    /**
     * Ustaw typ ASN1
     */
    public void setFax_asn1Type(String fax_asn1type)
    {
        this.fax_asn1type = fax_asn1type;
    }


    /**
     * Ustaw tablic? fax
     */
    public void setFaxs(String[] t)
    {
        if(t == null)return;
        faxs = new ArrayList();
        for(int i = 0; i < t.length; i++)faxs.add(t[i]);
    }


    /**
     * Pobierz obiekt ASN1 rozszerzenia.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
       // Any exception raised while building or encoding surfaces as a new CodingException with no
       // message. One example is having no attribute set and no extension yet.
       try
       {
            createSubjectDirectoryAttributes();
            return subjectDirectoryAttributes.toASN1Object();
       }
       catch (Exception ex)
       {
            throw new CodingException();
       }

    }

    /**
     * Wype?nij pola klasy na podstawie obiektu SubjectDirectoryAttributes.
     */
    public void decode() throws CodingException {

        // Without an extension there is nothing to read, and all fields keep their current values.
        if(subjectDirectoryAttributes == null) return;
        // decode fills the lists through the appending setters, so they are reset first; otherwise
        // a second decode, as in main, would double every entry. Single-valued fields are not
        // reset and are only overwritten when their attribute is present.
        countryOfCitizenships = countryOfResidences = roles = emails = telephones = faxs = null;
        // The parsed extension's critical flag replaces the local one.
        critical = subjectDirectoryAttributes.isCritical();
        Attribute[] attributes = subjectDirectoryAttributes.getAttributes();
        // Each attribute type is tested by a separate if, and only the first value aSN1Obj[0] of
        // an attribute is read.
        for(int j = 0; j < attributes.length; j++) {

            if(attributes[j].getType().equals(ObjectID.gender)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                // The cast expects a string-valued ASN.1 object; getASN1Type then records which
                // string class it was.
                gender = (String)aSN1Obj[0].getValue();
                gender_asn1type = getASN1Type(aSN1Obj[0]);
            }

            if(attributes[j].getType().equals(ObjectID.dateOfBirth)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                // The text is read as digits yyyyMMddHHmmss. For example, "19800512093000Z" gives
                // 12 May 1980 09:30:00; month 05 minus 1 becomes Calendar index 4 because Calendar
                // months count from 0.
                String _dateOfBirth = (String)aSN1Obj[0].getValue();
                // The calendar starts at the current instant in the default time zone, and the
                // fields set below replace its date and time, so the digits are taken as local
                // time.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(_dateOfBirth.substring(0,4)));
                calendar.set(Calendar.MONTH, Integer.parseInt(_dateOfBirth.substring(4,6))-1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(_dateOfBirth.substring(6,8)));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(_dateOfBirth.substring(8,10)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(_dateOfBirth.substring(10,12)));
                calendar.set(Calendar.SECOND, Integer.parseInt(_dateOfBirth.substring(12,14)));
                int idx = -1;
                // For "19800512093000.250Z" the dot is at index 14, and the characters from 15 up
                // to the last one ("250") become the milliseconds. Without a dot, the milliseconds
                // keep the value from the current instant.
                if((idx = _dateOfBirth.lastIndexOf('.')) != -1) {
                    calendar.set(Calendar.MILLISECOND, Integer.parseInt(_dateOfBirth.substring(idx+1,_dateOfBirth.length()-1)));
                }
                dateOfBirth = calendar.getTime();
            }

            if(attributes[j].getType().equals(ObjectID.placeOfBirth)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                placeOfBirth = (String)aSN1Obj[0].getValue();
                placeOfBirth_asn1type = getASN1Type(aSN1Obj[0]);
            }

            if(attributes[j].getType().equals(ObjectID.countryOfCitizenship)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                String countryOfCitizenship = (String)aSN1Obj[0].getValue();
                // Each citizenship attribute adds one list entry.
                setCountryOfCitizenship(countryOfCitizenship);
                countryOfCitizenship_asn1type = getASN1Type(aSN1Obj[0]);
            }

            if(attributes[j].getType().equals(ObjectID.countryOfResidence)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                String countryOfResidence = (String)aSN1Obj[0].getValue();
                setCountryOfResidence(countryOfResidence);
                countryOfResidence_asn1type = getASN1Type(aSN1Obj[0]);
            }

            if(attributes[j].getType().equals(ObjectID.title)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                title = (String)aSN1Obj[0].getValue();
                title_asn1type = getASN1Type(aSN1Obj[0]);
            }

            // rola: SEQUENCE z GeneralName w CON_SPEC
            if(attributes[j].getType().equals(new ObjectID ("2.5.4.72"))) {
                // Expects a SEQUENCE whose first component is a context-specific tag wrapping a
                // GeneralName, the same shape that createSubjectDirectoryAttributes writes for
                // roles. The name is cast to String, and no string type is recorded for roles.
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                SEQUENCE seq = (SEQUENCE)aSN1Obj[0];
                CON_SPEC cs = (CON_SPEC)seq.getComponentAt(0);
                GeneralName _role = new GeneralName((ASN1Object)cs.getValue());
                setRole((String)_role.getName());
            }

            if(attributes[j].getType().equals(ObjectID.emailAddress)) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                // Each e-mail attribute adds one entry, and the last one fixes email_asn1type.
                setEmail((String)aSN1Obj[0].getValue());
                email_asn1type = getASN1Type(aSN1Obj[0]);
            }

            // Telephone and fax attributes are matched by explicit object identifiers and handled
            // like e-mail: one list entry per attribute, and the last type is kept.
            if(attributes[j].getType().equals(new ObjectID("2.5.4.20"))) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                setTelephone((String)aSN1Obj[0].getValue());
                telephone_asn1type = getASN1Type(aSN1Obj[0]);
            }
            if(attributes[j].getType().equals(new ObjectID("2.5.4.23"))) {
                ASN1Object[] aSN1Obj = ((Attribute)attributes[j]).getValue();
                setFax((String)aSN1Obj[0].getValue());
                fax_asn1type = getASN1Type(aSN1Obj[0]);
            }
        }

        return;
    }


    /**
     * Utw?rz nowy obiekt SubjectDirectoryAttributes na podstawie p?l klasy.
     */
    private void createSubjectDirectoryAttributes() {

        // Attributes are collected in a fixed order, which is their order inside the built
        // extension: gender, birth date, birth place, citizenships, residences, title, roles,
        // e-mails, telephones, faxes.
        ArrayList attributes= new ArrayList();

        ASN1Object _gender, _dateOfBirth, _placeOfBirth, _countryOfCitizenship, _countryOfResidence, _title;
        // Null, empty and whitespace-only values are skipped; non-blank values are encoded
        // untrimmed.
        if(gender != null && !gender.trim().equals("")) {
            _gender = getASN1Object(gender_asn1type, gender);
            attributes.add(new Attribute(ObjectID.gender, new ASN1Object[]{_gender}));
        }

        if(dateOfBirth != null) {
            // Worked example: local 5 March 2001 14:07:09 gives "2001", "03", "05", "14", "07",
            // "09" and 'Z', so "20010305140709Z". MONTH is 0-based, hence the +1.
            Calendar local = Calendar.getInstance();
            local.setTime(dateOfBirth);
            DecimalFormat FOUR_DF = new DecimalFormat("0000");
            DecimalFormat TWO_DF = new DecimalFormat("00");
            StringBuffer sb = new StringBuffer();
            sb.append(FOUR_DF.format(local.get(Calendar.YEAR)));
            sb.append(TWO_DF.format(local.get(Calendar.MONTH)+1));
            sb.append(TWO_DF.format(local.get(Calendar.DAY_OF_MONTH)));
            sb.append(TWO_DF.format(local.get(Calendar.HOUR_OF_DAY)));
            sb.append(TWO_DF.format(local.get(Calendar.MINUTE)));
            sb.append(TWO_DF.format(local.get(Calendar.SECOND)));
            // The fields come from the default time zone, as in decode, so a build followed by a
            // decode in the same zone gives back the same wall-clock time.
            sb.append('Z');

            _dateOfBirth = new GeneralizedTime(sb.toString());
            attributes.add(new Attribute(ObjectID.dateOfBirth, new ASN1Object[]{_dateOfBirth}));
        }

        if(placeOfBirth != null && !placeOfBirth.trim().equals("")) {
            _placeOfBirth = getASN1Object(placeOfBirth_asn1type, placeOfBirth);
            attributes.add(new Attribute(ObjectID.placeOfBirth, new ASN1Object[]{_placeOfBirth}));
        }

        // One attribute per entry, all using the single countryOfCitizenship_asn1type; the size
        // check only skips an empty list.
        if(countryOfCitizenships != null && countryOfCitizenships.size()>0) {
            for(int i = 0; i < countryOfCitizenships.size(); i++) {
                _countryOfCitizenship = getASN1Object(countryOfCitizenship_asn1type, (String)countryOfCitizenships.get(i));
                attributes.add(new Attribute(ObjectID.countryOfCitizenship, new ASN1Object[]{_countryOfCitizenship}));
            }
        }

        if(countryOfResidences != null && countryOfResidences.size()>0) {
            for(int i = 0; i < countryOfResidences.size(); i++) {
                _countryOfResidence = getASN1Object(countryOfResidence_asn1type, (String)countryOfResidences.get(i));
                attributes.add(new Attribute(ObjectID.countryOfResidence, new ASN1Object[]{_countryOfResidence}));
            }
        }

        if(title != null && !title.trim().equals("")) {
            _title = getASN1Object(title_asn1type, title);
            attributes.add(new Attribute(ObjectID.title, new ASN1Object[]{_title}));
        }

        if(roles != null && roles.size()>0) {
            try
            {
                for(int i=0; i<roles.size(); i++)
                {
                    // GeneralName typu 6 opakowany w CON_SPEC [1]
                    SEQUENCE seq = new SEQUENCE();
                    // Each role goes into its own attribute as SEQUENCE { [1] GeneralName of type
                    // 6 }, the shape decode reads back.
                    GeneralName _role = new GeneralName(6, (String)roles.get(i));
                    seq.addComponent(new CON_SPEC(1, _role.toASN1Object()));
                    attributes.add(new Attribute(new ObjectID ("2.5.4.72"), new ASN1Object[]{(ASN1Object)seq}));
                }
            }
            catch(Exception ex)
            {
                // An exception while building any role is printed, and the remaining roles are
                // skipped. Attributes already collected, including earlier roles, are kept.
                ex.printStackTrace();
            }
        }

        if(emails != null && emails.size()>0) {
            for(int i=0; i<emails.size(); i++) {
                // E-mail defaults to IA5String when no type was recorded; every other field
                // defaults to PrintableString.
                ASN1Object _email = getASN1Object(email_asn1type == null ? "ia5String" : email_asn1type, (String)emails.get(i));
                attributes.add(new Attribute(ObjectID.emailAddress, new ASN1Object[]{_email}));
            }
        }

        if(telephones != null && telephones.size()>0) {
            for(int i=0; i<telephones.size(); i++) {
                // One telephone attribute per entry, each typed by telephone_asn1type.
                ASN1Object _telephone = getASN1Object(telephone_asn1type, (String)telephones.get(i));
                attributes.add(new Attribute(new ObjectID ("2.5.4.20"), new ASN1Object[]{_telephone}));
            }
        }

        if(faxs != null && faxs.size()>0) {
            for(int i=0; i<faxs.size(); i++) {
                // One fax attribute per entry, each typed by fax_asn1type.
                ASN1Object _fax = getASN1Object(fax_asn1type, (String)faxs.get(i));
                attributes.add(new Attribute(new ObjectID ("2.5.4.23"), new ASN1Object[]{_fax}));
            }
        }

        // Dopisywanie atrybutow DirectorySubjectAttributes
        if(attributes.size() > 0) {
            // Converts the collected list into the array the extension constructor takes.
            Attribute[] attr = new Attribute[attributes.size()];
            for(int i = 0; i < attr.length; i++){
                attr[i] = (Attribute)attributes.get(i);
            }
            // A non-empty build always replaces the previous object; with nothing collected, the
            // old object (or null) stays in place.
            subjectDirectoryAttributes = new SubjectDirectoryAttributes(attr);
            // The flag from setCritical or from the last decode is applied to the fresh object.
            subjectDirectoryAttributes.setCritical(critical);
        }

    }


    /**
     * Zwraca String.
     */
    public String toString() {
        // Needs at least one attribute set or an extension from the constructor; otherwise
        // subjectDirectoryAttributes is still null at the next line.
        createSubjectDirectoryAttributes();
        return subjectDirectoryAttributes.toString();
    }


    /**
     * Maps a type name, compared ignoring case, to the matching IAIK string class; for example,
     * "UTF8String" gives UTF8String. Null or any other name gives PrintableString.
     */
    private ASN1Object getASN1Object(String asn1Type, String strValue) {
        ASN1Object object;
        if (asn1Type==null) {
            object = new PrintableString(strValue);
        }
        else if (asn1Type.equalsIgnoreCase("printableString"))
            object = new PrintableString(strValue);
        else if (asn1Type.equalsIgnoreCase("teletextString"))
            object = new T61String(strValue);
        else if (asn1Type.equalsIgnoreCase("universalString"))
            object = new UNIString(strValue);
        else if (asn1Type.equalsIgnoreCase("utf8String"))
            object = new UTF8String(strValue);
        else if (asn1Type.equalsIgnoreCase("bmpString"))
            object = new BMPString(strValue);
        else if (asn1Type.equalsIgnoreCase("ia5String"))
            object = new IA5String(strValue);
        else
            object = new PrintableString(strValue);
        return object;
    }

    /**
     * Returns the name that getASN1Object maps back to the same class, so a decode-then-build
     * round trip keeps the string type. Any other object yields "printableString".
     */
    private String getASN1Type(ASN1Object aSN1Object) {
        String aSN1Type="printableString";
         if (aSN1Object instanceof PrintableString) {
            aSN1Type = "printableString";
        }
        else if (aSN1Object instanceof T61String) {
            aSN1Type = "teletextString";
        }
        else if (aSN1Object instanceof UNIString) {
            aSN1Type = "universalString";
        }
        else if (aSN1Object instanceof UTF8String) {
            aSN1Type = "utf8String";
        }
        else if (aSN1Object instanceof BMPString) {
            aSN1Type = "bmpString";
        }
        else if (aSN1Object instanceof IA5String) {
            aSN1Type = "ia5String";
        }
        else
            aSN1Type = "printableString";
        return aSN1Type;
    }


    /**
     * Przyk?adowe u?ycie klasy.
     */
    public static void main(String[] args)
    {
        try
        {
        // With null nothing is decoded, so all values below come from the setters.
        SubjectDirectoryAttributesExtension subjectDirectoryAttributes = new SubjectDirectoryAttributesExtension(null);
        subjectDirectoryAttributes.setGender("F");
        subjectDirectoryAttributes.setDateOfBirth(new Date());
        subjectDirectoryAttributes.setPlaceOfBirth("Koluszki");
        subjectDirectoryAttributes.setCountryOfCitizenships(new String[]{"PL", "DE"});
        subjectDirectoryAttributes.setCountryOfResidences(new String[]{"PL", "US"});
        subjectDirectoryAttributes.setTitle("Dyrektor generalny");
        subjectDirectoryAttributes.setRoles(new String[]{"Prokurator generalny", "Prokurator generalny2"});
        subjectDirectoryAttributes.setEmails(new String[]{"jan.nowak@mail.example", "jnowak2@mail.example"});
        // Builds the extension from the fields; the return value is not needed because the built
        // object stays in the field.
        subjectDirectoryAttributes.getSubjectDirectoryAttributes();
        // Reads the built extension back into the fields. The list reset at the start of decode
        // keeps the entries from doubling.
        subjectDirectoryAttributes.decode();


        // Printing rebuilds once more, from the fields that decode just refilled.
        System.out.println(subjectDirectoryAttributes.toString());

        System.out.println("*** KONIEC ***");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
