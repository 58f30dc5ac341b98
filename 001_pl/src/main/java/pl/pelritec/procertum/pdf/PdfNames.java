/*
 * Shared PDF name constants; PDFUtil compares a signature dictionary's Type entry with
 * DOCUMENT_TIMESTAMP to find document timestamps.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfName;

public class PdfNames {
    
    public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");

    public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");

    public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
    
}
