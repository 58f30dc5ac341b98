/*
 * Rejects MD5-based algorithms: checkSupportedAlgorithm compares the given identifier with the MD5
 * digest OID and two XML Signature MD5 URIs and throws a PKIException with a digest or signature
 * error code; any other identifier returns normally.
 */
package pl.pelritec.procertum;

import iaik.asn1.structures.AlgorithmID;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa pomocnicza sprawdzajaca obslugiwane algorytmy.
 *
 *
 */
public class Algorithms {

    /**
     * Metoda sprawdzajaca czy dany algorytm jest obslugiwany przez aplikacje.
     *
     * @param algorithmOID identyfikator algorytmu
     * @throws PKIException wyjatek zawierajacy szczegoly niepowodzenia
     */
    public static void checkSupportedAlgorithm(String algorithmOID)
            throws PKIException {
        // A null identifier fails here with NullPointerException, since equals is called on it.
        if (algorithmOID.equals(AlgorithmID.md5.getAlgorithm().getID())) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM,
                    AlgorithmID.md5.getAlgorithm().getNameAndID());

        } else if (algorithmOID.equals("http://www.w3.org/2001/04/xmldsig-more#md5")) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM,
                    "MD5 (http://www.w3.org/2001/04/xmldsig-more#md5)");

        } else if (algorithmOID.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-md5")) {
            // RSA-MD5 is reported as a signature algorithm, not a digest one.
            throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM,
                    "RSA-MD5 (http://www.w3.org/2001/04/xmldsig-more#rsa-md5)");
        }

    }

}
