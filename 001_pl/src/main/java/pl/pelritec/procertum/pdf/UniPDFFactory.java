package pl.pelritec.procertum.pdf;

public class UniPDFFactory {

	/**
	 * Get UniPDF as major interface for PDF operations.
	 * @return UniPDF instance.
	 */
    public static UniPDF getInstance()
    {
    	// Each call returns a new signer, so properties set on one instance do not affect others.
    	return new PdfSigner();
    }
}
