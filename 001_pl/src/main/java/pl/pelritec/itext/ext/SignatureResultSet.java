package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfIndirectReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Signature block and DSS object references of a single signature.
 */
public class SignatureResultSet {
    
    /**
     * Generated signature block.
     */
    public byte[] signatureBlock;

    /**
     * Objects that requires addition to DSS catalog block.
     */
    public Map<Object, PdfIndirectReference> objectRefs = new HashMap<Object, PdfIndirectReference>();

}
