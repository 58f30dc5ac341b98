package pl.pelritec.procertum.xades;

/**
 * XAdES signature type
 * 
 */
public enum SignatureType {
	/**
	 * The three placement modes a Reference can declare; the constructors reject a null type.
	 */
	ENVELOPED, ENVELOPING, DETACHED
}
