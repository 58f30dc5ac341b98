package pl.pelritec.itext.ext;

/**
 * Representation of signature verification informations.
 */
public class VerifyInfo {
    
    /** 
     * Signature verification result.  
     */
    public boolean verifyStatus;

    /**
     * Calculated hash algorithm.
     */
    public String hashAlg;
    
    /**
     * Calculated digest.
     * This is hashAlg( ByteRange ).
     */
    public byte[] digest;

    /**
     * Message digest, extracted from CMSSignedData 
     */
    public byte[] msgDigest;
 
}
