/*
 * Classifies a failed PKI check by its error code. Seven listed codes give INCOMPLETELY:
 * undetermined or unknown revocation status, on-hold CRL status, caution-period timing and an
 * unsupported unsigned attribute. Any other code gives NEGATIVE.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class PkiExceptionUtils {

    /**
     * Example: a CRL status on hold gives INCOMPLETELY, while a null error code matches none of
     * the seven and gives NEGATIVE.
     */
    public static VerificationStatus getVerificationStatus(PKIException pki){
        return(
                PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(pki.getErrorCode()) ||
                PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(pki.getErrorCode()) || 
                PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(pki.getErrorCode()) || 
                PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(pki.getErrorCode()) ||
                PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(pki.getErrorCode()) ||
                PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(pki.getErrorCode()) ||
                PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(pki.getErrorCode())
                )
            ? VerificationStatus.INCOMPLETELY
            : VerificationStatus.NEGATIVE ;
    }
}
