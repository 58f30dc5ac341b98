package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of PDF DSS structure and files on which singatures should
 * be placed.
 */
public class ResultSets {

    /**
     * Certificates array.  
     */
    public PdfArray certsArray = new PdfArray();

    /**
     * OCSP responses array.  
     */
    public PdfArray ocspsArray = new PdfArray();

    /**
     * CRLs array.  
     */
    public PdfArray crlsArray = new PdfArray();

    /**
     * SignatureResultSet map containing signatures. 
     */
    public Map<String, SignatureResultSet> signatureMap = new HashMap<String, SignatureResultSet>();

    /**
     * Reference to input objects.
     */
    public Map<String, Collection<Object>> inputObjects; 
   
}
