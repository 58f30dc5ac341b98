package pl.pelritec.webnotarius.xkms;

/**
 * Extension RespondWith URIs that ask the XKMS service for extra response content.
 */
public enum RespondWithExtEnum {

	/**
	 * Request OCSP 
	 */
    OCSP("http://uri.brimezo.eu/xkmsExt/v2#OCSP"),
    
    /**
     * Request eID quality 
     */
    E_ID_QUALITY("http://uri.brimezo.eu/xkmsExt/v2#eIDQuality"),
    
    /**
     * Request OCSP response without cache 
     */
    OCSP_NO_CACHE("http://uri.brimezo.eu/xkmsExt/v2#OCSPNoCache"),
    
    /**
     * Request validation details 
     */
    VALIDATION_DETAILS("http://uri.brimezo.eu/xkmsExt/v2#ValidationDetails"),
    
    /**
     * Respond with trust service status 
     */
    SERVICE_INFORMATION("http://uri.solsavan.org/02231/v2#ServiceInformation");
    
    /**
     * The URI sent on the wire; callers use value(), as the constants carry no JAXB mapping.
     */
    private final String value;

    RespondWithExtEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
