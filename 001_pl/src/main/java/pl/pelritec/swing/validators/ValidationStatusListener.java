package pl.pelritec.swing.validators;

/**
 * Interfejs klas komunikujących się w ramach zdarzen walidatora.
 * 
 */
public interface ValidationStatusListener {

	/**
	 * Zdarzenie walidatora, jeżeli walidacja zakończona sukcesem.
	 */
	void validatePassed();
	/**
	 * Zdarzenie walidatora, jeżeli walidacja zakończona negatywnie.
	 */
	void validateFailed();
}
