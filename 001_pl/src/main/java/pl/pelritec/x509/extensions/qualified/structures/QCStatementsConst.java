/*
 * Holds the object-ID string of an ETSI qualified-certificate compliance statement.
 */
package pl.pelritec.x509.extensions.qualified.structures;

public interface QCStatementsConst {

	public static final String ID_ETSI_QCS_QCCOMPILANCE = "0.4.0.1862.1.1";
	
}
