package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

/**
 * Obsługiwane formaty kart; każdemu odpowiada osobny sterownik PKCS#11 (zob. DriversManager).
 *
 */
public enum CertumCardType {
    /** cryptoCertum 2.3 */
    V_2_3,
    /** cryptoCertum 3.0 */
    V_3_0,
    /**
     * These constant names are the strings accepted in cardTypes, without regard to case.
     */
    GEMALTO,
    OBERTHUR,
    SIMPLY_SIGN
}
