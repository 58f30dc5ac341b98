package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
 *
 * The MsgSigDigest attribute value.
 */
public class MsgSigDigest extends ESSAttributeValue {
    /**
     * The debug switch.
     */
    private static boolean debugEnabled = false;
    
    /**
     * IDs of the MsgSigDigest
     */
    public final static ObjectID oid;
    
    
    /** The Message Digest */
    private byte[] digest;
    
    static{
        debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
        // Registers the attribute type with this class at class load, so parsed attributes with
        // this OID can be decoded into MsgSigDigest.
        Attribute.register(ObjectID.msgSigDigest, MsgSigDigest.class);
        oid = ObjectID.msgSigDigest;
    }
    
    /**
     * Constructor
     */
    public MsgSigDigest(){
    }
    
    /**
     * Constructor
     *
     * @param input DER encoded MsgSigDigest
     */
    public MsgSigDigest(ASN1Object input){
        this();
        // The value is assumed to be an OCTET STRING; any other ASN.1 type fails with a
        // ClassCastException.
        decode(input);
    }
    
    /**
     * Constructor
     *
     * @param signerInfo SignerInfo
     * @exception ESSException If coding error occurs
     */
    public MsgSigDigest(SignerInfo signerInfo) throws ESSException {
        this(signerInfo, null);
    }
    
    /**
     * Constructor
     *
     * @param signerInfo SignerInfo
     * @param secPro SecurityProvider to use. If <code>null</code>, the active SecurityProvider is used.
     * @exception ESSException If coding error occurs
     */
    public MsgSigDigest(SignerInfo signerInfo, SecurityProvider secPro) throws ESSException {
        this();
        
        // A null provider falls back to the globally active SecurityProvider.
        if (secPro == null) {
            secPro = SecurityProvider.getSecurityProvider();
        }
        // create message digest using signed attributes of SignerInfo
        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        // The digest is taken over the signed attributes, so a SignerInfo without any cannot
        // produce one.
        if (signedAttributes == null || signedAttributes.length == 0){
            throw new ESSException("Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");
        }
        
        AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
        try{
            // Hashes the DER encoding of the attributes as a SET OF, so DER ordering of the set
            // members decides the input bytes.
            digest = secPro.getHash(digestAlgorithm,
                DerCoder.encode(ASN.createSetOf(signedAttributes)));
        }
        catch(NoSuchAlgorithmException e){
            throw new ESSException("Cannot calculate hash over signed attributes. "
                + "Digest algorithm " + digestAlgorithm.getAlgorithm().getName() + "not supported!");
        }
        catch(CodingException e){
            throw new ESSException("Error encoding signed attributes: " + e.getMessage());
        }
    }
    
    /**
     * Constructor
     *
     * @param msgSigDigest The message signature digest data to put into this instance
     */
    public MsgSigDigest(byte[] msgSigDigest){
        this();
        // The array is stored without copying.
        this.digest = msgSigDigest;
    }
    
    /**
     * Deserializes the MsgSigDigest.
     *
     * @param input Abstract Syntax Notation One encoded MsgSigDigest
     */
    public void decode(ASN1Object input){
        digest = (byte[]) input.getValue();
    }
    
    /**
     * Compares this MsgSigDigest with the specified object for equality.
     *
     * @param obj The object for comparison
     *
     * @return true if those objects are equal, false otherwise
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MsgSigDigest)) {
            return false;
        }
        
        MsgSigDigest i = (MsgSigDigest) obj;
        
        if (this.digest != null && i.digest != null) {
           return  CryptoUtils.equalsBlock(this.digest, i.digest);
        }
        else if (this.digest == null && i.digest == null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns the Object Identifier of the Attribute holding this type
     * of AttributeValue
     *
     * @return Object Identifier
     */
    public ObjectID getAttributeType(){
        return oid;
    }
    
    /**
     * Returns the digest
     *
     * @return the digest
     */
    public byte[] getDigest(){
        return digest;
    }
    
    /**
     * Get a hash code value for the MsgSigDigest
     */
    public int hashCode() {
        // Works from the digest bytes, in step with the byte-wise comparison in equals().
        return Util.calculateHashCode(this.digest);
    }
    
    /**
     * Creates an unsigned ASN.1 MsgSigDigest from this
     * object.
     *
     * @return ASN1Object representing this object
     */
    public ASN1Object toASN1Object(){
        return new OCTET_STRING(digest);
    }
    
    /**
     * Returns a string representation for this MsgSigDigest.
     *
     * @return a string representation for this MsgSigDigest.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(Util.toString(digest));
        return sb.toString();
    }
}
