/*
 * Computes and holds the protection value of a CMP message as a bit string. setHeader and setBody
 * fill an internal ProtectedPart, and getProtectionOnSecret DER-encodes it and runs a MAC over it.
 * The MAC key comes from SecretSymmetricalKey, built from the caller's secret and the PBM
 * parameters. The computed value is stored, and toASN1Object returns whatever the last
 * getProtectionOnSecret or decode stored. Header and body must both be set before
 * getProtectionOnSecret, because encoding the ProtectedPart without them throws CodingException.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

/** 
 * ASN.1 Definition:
 * PKIProtection ::= BIT STRING 
 */
public class PKIProtection implements ASN1Type {

   
   /**
    * Written only by decode or getProtectionOnSecret; until one of them runs it stays null, and
    * toASN1Object then returns null.
    */
   private BIT_STRING pKIProtection;

   /**
    * Created up front so setHeader and setBody can fill it in any order before the MAC is
    * computed.
    */
   private ProtectedPart protectedPart = new ProtectedPart();


   public PKIProtection() {
    }


    public PKIProtection(ASN1Object pKIProtection) throws CodingException {
        decode(pKIProtection);
    }


    public void setHeader(PKIHeader header) {
        protectedPart.setHeader(header);
    }


    public void setBody(PKIBody body) {
        protectedPart.setBody(body);
    }


    /**
     * PBMParameter pBMParameter: parameters for key retrieving and password based MAC with HMAC/SHA1 algorithm.
     * byte[] input for key generation in password based MAC.
     */
    public BIT_STRING getProtectionOnSecret(PBMParameter pBMParameter, byte[] secret) 
                                                                                     throws CodingException {
         Mac hMac = null;
         try {
            SecretSymmetricalKey secretSymmetricalKey = new SecretSymmetricalKey(secret, pBMParameter);
            SecretKey secretKey = secretSymmetricalKey.getSecretSymmetricalKey();
            // The MAC algorithm is picked from the OID in the PBM parameters; only the OID
            // registered as "HMAC-SHA1" is mapped, to the provider name "HMAC/SHA".
            String macOid = pBMParameter.getMac().getAlgorithm().getID();

            if (macOid.equals(OIDs.getOID("HMAC-SHA1")))
               hMac = Mac.getInstance("HMAC/SHA");
            // Any other MAC OID leaves hMac null, and the method returns null instead of throwing.
            if (hMac == null)
               return null;

            hMac.init(secretKey);
         } catch (NoSuchAlgorithmException ex) {
            throw new CodingException(ex.getMessage());
         } catch (CryptoManagerException ex) {
            throw new CodingException(ex.getMessage());
         } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
         } catch (InvalidKeyException ex) {
            throw new CodingException(ex.getMessage());
         }

         // The MAC input is the DER encoding of the header-and-body SEQUENCE; the result also
         // replaces the stored field, so a later toASN1Object returns it.
         byte[] protection = hMac.doFinal(DerCoder.encode(protectedPart.toASN1Object()));
         pKIProtection = new BIT_STRING(protection);
         return pKIProtection;
    }


    /**
     * encode asn1 data - pki protection object. 
     */
    public ASN1Object toASN1Object() throws CodingException {
        return pKIProtection;
   }


   //**********************DECODER**************************************
   public void decode(ASN1Object pKIProtection) throws CodingException {
        // The cast throws ClassCastException if the decoded object is not a BIT_STRING.
        this.pKIProtection = (BIT_STRING) pKIProtection;
   }

}
