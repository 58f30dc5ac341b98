package pl.pelritec.procertum.pdf;

/**
 * PDF annotation positions for visible signature images.
 * 
 *
 */
public class PdfAnnotations {

    /**
     * Value is stored as given; no range is enforced here.
     */
    private int signaturePosition;
    private String signatureName;

    /**
     * Gets visualization position of signature.
     * 
     * @return signature position
     */
    public int getSignaturePosition() {
        return signaturePosition;
    }

    /**
     * Sets visualization position of signature.
     * 
     * @param position signature position
     */
    public void setSignaturePosition(int position) {
        this.signaturePosition = position;
    }

    /**
     * Gets the signature name.
     * 
     * @return signature name
     */
    public String getSignatureName() {
        return signatureName;
    }

    /**
     * Sets the signature name.
     * 
     * @param signatureName signature name
     */
    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }
}
