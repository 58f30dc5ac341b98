/*
 * Chooses the verifier for a signed document. A null format gives the basic
 * XAdESSignatureVerifier, and each format listed in the switch gives an XAdESArchiveVerifier that
 * is told which format to expect.
 */
package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

class ValidatorFactory {

	public static XAdESSignatureVerifier2 create(ValidationDataFormat format, InputStream doc, VerifyProperties properties)
			throws IOException, PKIException {
		if (null == format) {
			return new XAdESSignatureVerifier(doc, properties);
		} else {
			switch (format) {
			case XADES:
			case XADES_T:
			case XADES_C:
			case XADES_X_TYPE_1:
			case XADES_X_TYPE_2:
			case XADES_X_LONG:
			case XADES_X_LONG_TYPE_1:
			case XADES_X_LONG_TYPE_2:
			case XADES_A:
				return new XAdESArchiveVerifier(doc, properties, format);
			}
		}
		// Any non-null format not listed in the switch reaches this throw.
		throw new IllegalArgumentException("Incorrect format parameter value");

	}
}
