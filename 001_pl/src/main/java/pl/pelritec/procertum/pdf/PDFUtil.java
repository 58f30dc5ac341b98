package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.tsp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * PDF Utility class to extraxt some information about PDF document.
 * 
 *
 */
public class PDFUtil
{

    /**
     * Gets names of all signatures present in document.
     * 
     * @param input
     *            A {@code java.io.InputStream} object with the
     *            document/container.
     * @return An array list of {@code java.lang.String} objects containing the
     *         signature names or an empty list if no signatures found.
     * @throws IOException
     *             If an I/O error occur.
     * @throws IllegalArgumentException
     *             If the input is not PDF.
     */
    public static List<String> getSignatureNames(InputStream input)
            throws IOException
    {
        // Stays null only if the reader constructor or field lookup throws, so a successful call
        // returns whatever list the AcroFields reports, possibly empty.
        List<String> signatureNames = null;
        try
        {
            // first check if we are able to read
            PdfReader reader = new PdfReader(input);
            // gather signature information
            AcroFields acroFields = reader.getAcroFields();

            signatureNames = acroFields.getSignatureNames();
        } catch (InvalidPdfException e)
        {
            // Only InvalidPdfException is mapped to IllegalArgumentException; other I/O failures
            // from the reader propagate as IOException.
            throw new IllegalArgumentException("Unsupported PDF file", e);
        }
        return signatureNames;
    }

    /**
     * Gets the location string set to signature object.
     * 
     * @param input
     *            A {@code java.io.InputStream} object with the
     *            document/container.
     * @param signatureName
     *            Name of signature field or object in which the signature is
     *            placed.
     * @return String containing the signature location.
     * @throws IOException
     *             If an I/O error occur.
     * @throws IllegalArgumentException
     *             If the document has no signatures or no signature with the
     *             given name.
     * @throws UniPDFException
     *             If a general PDF error occur or no location was set.
     */
    public static String getLocation(InputStream input, String signatureName)
            throws IOException, UniPDFException
    {
        String location = null;
        try
        {
            // first check if we are able to read
            PdfReader reader = new PdfReader(input);
            // gather signature information
            AcroFields acroFields = reader.getAcroFields();

            final ArrayList<String> namesList = acroFields.getSignatureNames();

            // An unsigned document is reported separately from a name that does not match, so
            // callers can tell the two cases apart.
            if (namesList.isEmpty())
            {
                throw new IllegalArgumentException(
                        "No signatures found in document");
            }

            for (String sigFieldName : namesList)
            {
                // Names are compared exactly and case-sensitively; the first match wins and the
                // loop stops.
                if (sigFieldName.equals(signatureName) == true)
                {
                    PdfDictionary signatureDictionary = acroFields
                            .getSignatureDictionary(sigFieldName);
                    // A signature without a Location entry gives null here, and the dereference
                    // below becomes a NullPointerException wrapped as UniPDFException.
                    PdfString signatureLocation = signatureDictionary
                            .getAsString(PdfName.LOCATION);
                    location = signatureLocation.toUnicodeString();
                    break;
                }
            }

        } catch (IllegalArgumentException e)
        {
            // Rethrown unchanged so the broad catch below does not wrap argument errors into
            // UniPDFException.
            throw e;
        } catch (Exception e)
        {
            // IOException from the reader is also caught here and wrapped, so despite the
            // signature this method reports I/O failures as UniPDFException.
            throw new UniPDFException(e);
        }

        // if no signature match
        if (location == null)
            throw new IllegalArgumentException("No signatures with id '"
                    + signatureName + "' found in document");

        return location;
    }

    /**
     * Gets the reason string set to signature object.
     * 
     * @param input
     *            A {@code java.io.InputStream} object with the
     *            document/container.
     * @param signatureName
     *            Name of signature field or object in which the signature is
     *            placed.
     * @return String containing the signature reason.
     * @throws IOException
     *             If an I/O error occur.
     * @throws IllegalArgumentException
     *             If the document has no signatures or no signature with the
     *             given name.
     * @throws UniPDFException
     *             If a general PDF error occur or no reason was set.
     */
    public static String getReason(InputStream input, String signatureName)
            throws IOException, UniPDFException
    {
        String reason = null;
        try
        {
            // first check if we are able to read
            PdfReader reader = new PdfReader(input);
            // gather signature information
            AcroFields acroFields = reader.getAcroFields();
            final ArrayList<String> namesList = acroFields.getSignatureNames();

            if (namesList.isEmpty())
            {
                throw new IllegalArgumentException(
                        "No signatures found in document");
            }

            for (String sigFieldName : namesList)
            {
                if (sigFieldName.equals(signatureName) == true)
                {
                    PdfDictionary signatureDictionary = acroFields
                            .getSignatureDictionary(sigFieldName);
                    // A missing Reason entry fails the same way as a missing Location: null
                    // dereference wrapped as UniPDFException.
                    PdfString signatureReason = signatureDictionary
                            .getAsString(PdfName.REASON);
                    reason = signatureReason.toUnicodeString();
                    break;
                }
            }
        } catch (IllegalArgumentException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new UniPDFException(e);
        }

        // if no signature match
        if (reason == null)
            throw new IllegalArgumentException("No signatures with id '"
                    + signatureName + "' found in document");
        return reason;
    }

    /**
     * Gets PKCS#7 signature from PDF document (CMS signature).
     * 
     * @param input A {@code java.io.InputStream} object with the PDF document.
     * @param sigName Name of signature field or object in which the signature is placed.
     * @return A byte array containing the signature.
     * @throws IllegalArgumentException If input file is not PDF or no such signature found.
     * @throws IOException If an I/O error occur.
     * @throws UniPDFException If a general PDF error occur.
     */
    public static byte[] getSignature(InputStream input, String sigName) throws IllegalArgumentException, IOException, UniPDFException
    {
        byte[] signature = null;
        try {
            // first check if we are able to read
            PdfReader reader = new PdfReader(input);
            // Delegates to the reader overload, which wraps most failures itself, so
            // InvalidPdfException is mapped here only when the reader cannot open the stream.
            signature = getSignature(reader, sigName);
        } catch (InvalidPdfException e) {
            throw new IllegalArgumentException("Unsupported PDF file", e);
        }
        return signature;
    }
    
    /**
     * Gets PKCS#7 signature from PDF document (CMS signature).
     * 
     * @param reader A {@code com.lowagie.text.pdf.PdfReader} object with the PDF document.
     * @param sigName Name of signature field or object in which the signature is placed.
     * @return A byte array containing the signature.
     * @throws IllegalArgumentException If the document has no signatures or no such signature found.
     * @throws IOException If an I/O error occur.
     * @throws UniPDFException If a general PDF error occur.
     */
    public static byte[] getSignature(PdfReader reader, String sigName) throws IllegalArgumentException, IOException, UniPDFException
    {   
        try
        {
            // gather signature information
            AcroFields acroFields = reader.getAcroFields();
            final ArrayList<String> names = acroFields.getSignatureNames();
            
            if(names.isEmpty()) {
                throw new IllegalArgumentException("No signatures found in document");
            }
        
            for (String name : names) {
                if(name.equals(sigName) == true) {
                    // getOriginalBytes returns the raw Contents bytes (the CMS blob, including any
                    // trailing zero padding); a missing Contents entry ends in the wrapped
                    // exception below.
                    return acroFields.getSignatureDictionary(name).getAsString(PdfName.CONTENTS).getOriginalBytes();
                }
            }
        }
        catch(IllegalArgumentException iae) {
            throw iae;
        }
        catch(Exception e) {
            // Covers parse and null-dereference failures from the lookup chain above.
            throw new UniPDFException(e);
        }
        
        // if no signature match
        throw new IllegalArgumentException("No signatures with id '" + sigName + "' found in document");
        
        
    }

    /**
     * Gets the first existing PDF document timestamp token next from specified signature independent of the profile
     * defined if it is LTV or T profile.
     * 
     * @param reader Instance of preopened PdfReader object.
     * @param sigName Name of signature from which we look for next document timestamp.
     * @return A TimeStampToken that could be manipulated as regular timestamp - but it's a docTimestamp!
     * @throws CMSParsingException
     * @throws CodingException
     */
    public static TimeStampToken getFirstDocumentTimestampToken(PdfReader reader, String sigName) throws CMSParsingException, CodingException
    {
        // Returns null when the named signature is absent, is the last one, or has no later
        // document timestamp.
        String nextName = getFirstDocumentTimeStampName(reader, sigName);
        if(nextName == null) return null;
        
        AcroFields acroFields = reader.getAcroFields();
        // Contents of a document timestamp field holds a timestamp token rather than a signer's
        // CMS, so it is parsed directly as a TimeStampToken.
        PdfString timestampContents = acroFields.getSignatureDictionary(nextName).getAsString(PdfName.CONTENTS);
        TimeStampToken docTsToken = new TimeStampToken(timestampContents.getOriginalBytes());
        return docTsToken;
    }

    /**
     * Gets the name of the first document timestamp placed after the specified signature.
     * 
     * @param reader Instance of preopened PdfReader object.
     * @param sigName Name of signature from which we look for next document timestamp.
     * @return Name of the next document timestamp or null if there is none.
     */
    public static String getFirstDocumentTimeStampName(PdfReader reader, String sigName)
    {
        String result = null;
        
        AcroFields acroFields = reader.getAcroFields();
        ArrayList<String> names = acroFields.getSignatureNames();
        // The search relies on getSignatureNames order: only entries after this index are
        // considered as later timestamps.
        int idx = names.indexOf(sigName);
        
        // Unknown name and last-in-list both mean nothing can follow, so the scan is skipped.
        if(idx == -1 || idx == names.size()-1) {
            return result; // no next signatures that could be a timestamp
        }
        
        for (ListIterator<String> iterator = names.listIterator(idx+1); iterator.hasNext();) {
            String signatureName = iterator.next();
            // The cast fails with ClassCastException if Type holds anything other than a name; a
            // missing Type gives null, which does not match.
            PdfName type = (PdfName)acroFields.getSignatureDictionary(signatureName).get(PdfName.TYPE);
            // Constant on the left so a null type compares false instead of throwing.
            if(PdfNames.DOCUMENT_TIMESTAMP.equals(type)) {
                result = signatureName;
                break;
            }
            
        }
        
        return result;
    }
    
}
