/*
 * Chooses the verifier implementation for a validation data format. The qualified flag goes to
 * every verifier it creates, while properties reach only the ETSI and archive verifiers.
 */
package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa udostepnia metode tworzace weryfikator.
 */
class VerifierFactory {
	public static SignatureVerifierBase createVerifier( ValidationDataFormat format, VerifyProperties properties, boolean qualified) throws IOException, PKIException, NoSuchAlgorithmException {
		
		// With a null format, a plain SignatureVerifier is built and properties go unused.
		if( null == format ) {
			return new SignatureVerifier( qualified );
		}
		
		switch( format ) {
			case ES:
                        case ES_T:
                        case ES_C:
                        case ES_X_TYPE_1:
                        case ES_X_TYPE_2:
                        case ES_X_LONG_TYPE_1:
                        case ES_X_LONG_TYPE_2:
                            // All of these formats share ETSI_X_LVerifier with true as the last
                            // argument; only ES_X_LONG below passes false.
                            return new ETSI_X_LVerifier(qualified, properties, format, true);
                        case ES_X_LONG:
                            return new ETSI_X_LVerifier(qualified, properties, format, false);
			case ES_A:
                            return new ArchiveTimeStampVerifier(qualified, properties);
			// Any enum constant not listed above ends up here as IllegalArgumentException.
			default:
                            throw new IllegalArgumentException("Incorrect format parameter value" );
		}
	}
}
