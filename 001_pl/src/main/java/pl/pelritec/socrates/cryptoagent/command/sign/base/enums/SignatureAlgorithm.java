/*
 * Parses "sha1" or "sha256" ignoring case, and gives the algorithm names that each signature
 * family's library expects. Each getter returns the SHA-256 spelling only for SHA256 and falls
 * back to the SHA-1 spelling for any other constant.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base.enums;

public enum SignatureAlgorithm {
    /**
     * Algorytm SHA-1
     */
    SHA1("sha1"),
    /**
     * Algorytm SHA-256
     */
    SHA256("sha256");

    private String value;

    SignatureAlgorithm(String value) {
        this.value = value;
    }

    public static SignatureAlgorithm fromString(String value) {
        for (SignatureAlgorithm signatureAlgorithm : SignatureAlgorithm.values()) {
            if (signatureAlgorithm.value.equalsIgnoreCase(value)) {
                return signatureAlgorithm;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    /**
     * The spellings differ between families: SHA256 gives "SHA-256" here but "SHA256" for the
     * XAdES and CAdES digests, and "RSA_SHA256" for the XAdES signature.
     */
    public String getPADESAlgorithmName() {
        switch(this){
            case SHA256 : return "SHA-256";
            default: return "SHA-1";
        }
    }

    public String getXADESDigestAlgorithmName() {
        switch(this){
            case SHA256 : return "SHA256";
            default: return "SHA1";
        }
    }

    public String getXADESSignatureAlgorithmName() {
        switch(this){
            case SHA256 : return "RSA_SHA256";
            default: return "RSA_SHA1";
        }
    }

    public String getCADESDigestAlgorithmName() {
        switch(this){
            case SHA256 : return "SHA256";
            default: return "SHA1";
        }
    }
}
