/*
 * Carries one signature-type code, limited to 1 through 4, as a QC statement value encoded as an
 * ASN.1 ENUMERATED under the fixed statementID. Creating any instance registers this class with
 * QCStatement under that identifier. decode reads the number back from an ENUMERATED and
 * toASN1Object writes it out, while the value constructor and the setter enforce the range.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

/**
 * Klasa reprezentuj??a element SubjectSignatureType QcStatement tworzony na potrzeby formowania rozszerze? qualified certificate.
 */
public class SubjectSignatureTypeQCStatement extends QCStatementInfo
{
    //statyczny identyfikator typu rozszerzenia
    public static final ObjectID statementID = new ObjectID("1.2.616.1.101.3.1.1.2", "SubjectSignatureTypeQCStatement");
    /**
     * These four codes are the only values the value constructor and setSubjectSignatureType
     * accept.
     */
    public static final int SST_WE_WLASNYM_IMIENIU = 1;
    public static final int SST_UPOWAZNIONY_PRZEDSTAWICIEL = 2;
    public static final int SST_CZLONEK_ORGANU = 3;
    public static final int SST_ORGAN_WLADZY_PUBLICZNEJ = 4;
    //typ podpisu
    private int subjectSignatureType = SST_WE_WLASNYM_IMIENIU;

    /**
     * Each instantiation repeats the registration with QCStatement; the type starts at 1.
     */
    public SubjectSignatureTypeQCStatement()
    {
        // zarejestruj dla tego oidu ten obiekt
        QCStatement.register(SubjectSignatureTypeQCStatement.statementID, SubjectSignatureTypeQCStatement.class);
    }

    /**
     * For example, 2 is stored, while 0 or 5 throws IllegalArgumentException after the
     * registration in this() has already run.
     */
    public SubjectSignatureTypeQCStatement (int newSubjectSignatureType)
    {
        this();
        if(newSubjectSignatureType >= 1 && newSubjectSignatureType <= 4)
            subjectSignatureType = newSubjectSignatureType;
        else
            throw new IllegalArgumentException("invalid subjectSignatureType");
    }

    public ObjectID getStatementID()
    {
        return statementID;
    }


    /**
     * Expects obj to be an ENUMERATED whose value is an Integer; a failed cast or a null is turned
     * into CodingException. The number is stored without the 1 to 4 check.
     */
    public void decode(ASN1Object obj) throws CodingException
    {
        try
        {
            Integer intValue = (Integer)((ENUMERATED)obj).getValue();
            subjectSignatureType = intValue.intValue();
        }
        catch (Exception ex)
        {
            throw new CodingException("B??d parsowanie struktury SubjectSignatureType.");
        }
    }


    public ASN1Object toASN1Object()
    {
        // Writes the stored code; for example, 3 becomes ENUMERATED 3.
        return new ENUMERATED(subjectSignatureType);
    }

    public void setSubjectSignatureType(int newSubjectSignatureType)
    {
        if(newSubjectSignatureType >= 1 && newSubjectSignatureType <= 4)
            subjectSignatureType = newSubjectSignatureType;
        else
            throw new IllegalArgumentException("invalid subjectSignatureType");
    }

    public int getSubjectSignatureType ()
    {
        return subjectSignatureType;
    }

    public String toString ()
    {
        // Output starts with a newline, for example "\nsubjectSignatureType: 2".
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("subjectSignatureType: ");
        sb.append(subjectSignatureType);
        return sb.toString();
    }
}
