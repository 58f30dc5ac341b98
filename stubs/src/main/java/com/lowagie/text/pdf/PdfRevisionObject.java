/*
 * Stand-in for com.lowagie.text.pdf.PdfRevisionObject of the patched PDF library the project was
 * built against (itext 2.1.7 lacks it): one object changed in an incremental update made after a
 * signature. Written from PdfSigner's calls.
 */
package com.lowagie.text.pdf;

public class PdfRevisionObject {

    private final PdfName type;
    private final String parentSignature;
    private final int signaturePosition;

    PdfRevisionObject(PdfName type, String parentSignature, int signaturePosition) {
        this.type = type;
        this.parentSignature = parentSignature;
        this.signaturePosition = signaturePosition;
    }

    /** @return /Type (or /Subtype) of the changed object; {@link PdfName#SIG} for a later signature */
    public PdfName getType() {
        return type;
    }

    /** @return name of the signature after which the change was made */
    public String getParentSignature() {
        return parentSignature;
    }

    /** @return revision number (1-based) of that signature in the document */
    public int getSignaturePosition() {
        return signaturePosition;
    }
}
