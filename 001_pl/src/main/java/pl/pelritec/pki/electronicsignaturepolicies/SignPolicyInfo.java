/*
 * Holds the SignPolicyInfo part of a signature policy and converts it between an IAIK ASN.1
 * SEQUENCE and typed fields. An object is built either from the five required values, with
 * extensions attached later through the setter, or from a parsed SEQUENCE whose components decode
 * reads by position. toASN1Object writes the same fields back in the same order and appends
 * extensions only when set, so decode and encode mirror each other. The issuer names, validation
 * policy and extensions are handed to their own classes in both directions.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralNames;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * ASN 1 definition:
 * 
 * <pre>
 *       SignPolicyInfo ::= SEQUENCE {
 *           signPolicyIdentifier      SignPolicyID,
 *           dateOfIssue               GeneralizedTime,
 *           policyIssuerName          GeneralNames,
 *           fieldOfApplication        DirectoryString,
 *           signatureValidationPolicy SignatureValidationPolicy,
 *           signPolExtensions         SignPolExtensions OPTIONAL
 *       }
 * </pre>
 * 
 */
public class SignPolicyInfo extends ParentStructure
{

    private ObjectID m_signPolicyIdentifier;

    private GeneralizedTime m_dateOfIssue;

    private GeneralNames m_policyIssuerName;

    private DirectoryString m_fieldOfApplication;

    private SignatureValidationPolicy m_signatureValidationPolicy;

    /**
     * Stays null unless a sixth component was decoded or the setter was called; toASN1Object and
     * toString both check it for null before use.
     */
    private SignPolExtensions m_signPolExtenstions = null;

    public SignPolicyInfo(ObjectID signPolicyIdentifier,
            GeneralizedTime dateOfIssue, GeneralNames policyIssuerName,
            DirectoryString fieldOfApplication,
            SignatureValidationPolicy signatureValidationPolicy)
    {
        m_signPolicyIdentifier = signPolicyIdentifier;
        m_dateOfIssue = dateOfIssue;
        m_policyIssuerName = policyIssuerName;
        m_fieldOfApplication = fieldOfApplication;
        m_signatureValidationPolicy = signatureValidationPolicy;
    }

    /**
     * Parses immediately through decode. A component of the wrong type shows up as an unchecked
     * ClassCastException from decode's casts, not as a CodingException.
     */
    public SignPolicyInfo(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public ObjectID getSignPolicyIdentifier()
    {
        return m_signPolicyIdentifier;
    }

    public GeneralizedTime getDateOfIssue()
    {
        return m_dateOfIssue;
    }

    public GeneralNames getPolicyIssuerName()
    {
        return m_policyIssuerName;
    }

    public DirectoryString getFiledOfApplication()
    {
        return m_fieldOfApplication;
    }

    public SignatureValidationPolicy getSignatureValidationPolicy()
    {
        return m_signatureValidationPolicy;
    }

    public SignPolExtensions getSignPolExtensions()
    {
        return m_signPolExtenstions;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions)
    {
        m_signPolExtenstions = signPolExtensions;
    }

    public void decode(ASN1Object seq) throws CodingException
    {
        // The component count decides whether the optional extensions are present. Six means
        // present and five means absent.
        int num = seq.countComponents();

        // Components are read by fixed positions 0 to 4 in the ASN.1 order. The first two are
        // cast, so the decoded ObjectID and GeneralizedTime instances themselves are kept in the
        // fields.
        m_signPolicyIdentifier = (ObjectID) seq.getComponentAt(0);
        m_dateOfIssue = (GeneralizedTime) seq.getComponentAt(1);
        m_policyIssuerName = new GeneralNames(seq.getComponentAt(2));
        // The DirectoryString choice is resolved by testing the runtime type against five IAIK
        // string classes. The value is then wrapped with the matching DirectoryString constructor.
        Object str = seq.getComponentAt(3);
        if (str instanceof T61String)
        {
            m_fieldOfApplication = new DirectoryString((T61String) str);
        }
        else if (str instanceof PrintableString)
        {
            m_fieldOfApplication = new DirectoryString((PrintableString) str);
        }
        else if (str instanceof UNIString)
        {
            m_fieldOfApplication = new DirectoryString((UNIString) str);
        }
        else if (str instanceof UTF8String)
        {
            m_fieldOfApplication = new DirectoryString((UTF8String) str);
        }
        else if (str instanceof BMPString)
        {
            m_fieldOfApplication = new DirectoryString((BMPString) str);
        }
        m_signatureValidationPolicy = new SignatureValidationPolicy(seq
                .getComponentAt(4));

        // Only exactly six components triggers extension decoding. decode never resets the field,
        // so with five components any previously held value stays.
        if (num == 6)
        {
            m_signPolExtenstions = new SignPolExtensions(seq.getComponentAt(5));
        }
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        // Components are added in the order decode reads them, so this output can be passed back
        // to the ASN1Object constructor.
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent(m_signPolicyIdentifier);
        seq.addComponent(m_dateOfIssue);
        seq.addComponent(m_policyIssuerName.toASN1Object());
        // The value from getDirectoryString is cast to ASN1Object and added as is. A
        // DirectoryString whose content is not an ASN1Object fails here with a ClassCastException.
        seq.addComponent((ASN1Object) m_fieldOfApplication.getDirectoryString());
        seq.addComponent(m_signatureValidationPolicy.toASN1Object());

        if (m_signPolExtenstions != null)
        {
            seq.addComponent(m_signPolExtenstions.toASN1Object());
        }

        return seq;
    }

    public String toString()
    {
        // Builds one labelled line per field. Only the extensions are checked for null; when
        // absent they print as the text null.
        StringBuffer sb = new StringBuffer();

        sb.append("\nsignPolicyIdentifier: ");
        sb.append(m_signPolicyIdentifier.toString());
        sb.append("\ndateOfIssue: ");
        sb.append(m_dateOfIssue.toString());
        sb.append("\npolicyIssuerName: ");
        sb.append(m_policyIssuerName.toString());
        sb.append("\nfieldOfApplication: ");
        sb.append(m_fieldOfApplication.toString());
        sb.append("\nsignatureValidationPolicy: ");
        sb.append(m_signatureValidationPolicy.toString());
        sb.append("\nsignPolExtenstions: ");
        if (m_signPolExtenstions != null)
        {
            sb.append(m_signPolExtenstions.toString());
        }
        else
        {
            sb.append("null");
        }

        return sb.toString();
    }

}
