/*
 * Holds a private key in one of two encrypted forms, an EncryptedValue or a PKCS#7 EnvelopedData,
 * with tag 0 or 1 choosing between them. When encoded, an EncryptedValue is a bare SEQUENCE while
 * EnvelopedData is wrapped in a context-specific [0] tag, and decode tells them apart by that
 * difference. setEnvelopedData builds an envelope for one RSA recipient taken from a certificate,
 * and getEnvelopedData opens it with that recipient's private key.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

public class EncryptedKey implements ASN1Type {
    public static final int ENCRYPTED_VALUE = 0;
    public static final int ENVELOPED_DATA = 1;
    /**
     * The two alternatives. Every reader tests encryptedValue first, so if both fields are set the
     * EncryptedValue wins.
     */
    private EncryptedValue encryptedValue;
    private EnvelopedData envelopedData;

    public EncryptedKey(){
    }
    /**
     * Parses encryptedKeyAttribute as the untagged content selected by tag, unlike decode, which
     * expects the [0]-tagged form for EnvelopedData.
     */
    public EncryptedKey(int tag,ASN1Object encryptedKeyAttribute) throws CodingException,PKCSParsingException{
        switch(tag){
            case ENCRYPTED_VALUE:{
                encryptedValue = new EncryptedValue(encryptedKeyAttribute);
                break;
            }
            case ENVELOPED_DATA:{
                envelopedData = new EnvelopedData(encryptedKeyAttribute);
                break;
            }
            default:{
                throw new CodingException("Uknown tag: "+String.valueOf(tag));
            }
        }
    }
    public EncryptedKey(ASN1Object encryptedKey) throws CodingException{
        decode(encryptedKey);
    }

    /**
     * Returns 0 for EncryptedValue and 1 for EnvelopedData. With neither field set it throws
     * instead of returning -1.
     */
    public int getTag()throws CodingException{
        int tag = -1;
        if(this.encryptedValue!=null)
            tag = ENCRYPTED_VALUE;
        else if(this.envelopedData!=null)
            tag = ENVELOPED_DATA;
        else
            throw new CodingException("None field is set.");
        return tag;
    }
    /**
     * Unlike toASN1Object, this returns the EnvelopedData without its [0] wrapper, which is the
     * form the tag constructor accepts.
     */
    public ASN1Object getEncryptedKey() throws CodingException{
        ASN1Object result = null;
        try{
            if(encryptedValue!=null)
                result = encryptedValue.toASN1Object();
            else if(envelopedData!=null)
                result = envelopedData.toASN1Object();
            else
                throw new CodingException("None field is set.");
        }catch(PKCSException ex){
            throw new CodingException(ex.toString());
        }
        return result;
    }
    public ASN1Object toASN1Object() throws CodingException{
        ASN1Object result = null;
        try{
            if(encryptedValue!=null)
                result = encryptedValue.toASN1Object();
            else if(envelopedData!=null)
                result = new CON_SPEC(0,envelopedData.toASN1Object(),true);
            else
                throw new CodingException("None field is set.");
        }catch(PKCSException ex){
            throw new CodingException(ex.toString());
        }
        return result;
    }
    public void decode(ASN1Object encryptedKey) throws CodingException{
        // A SEQUENCE is read as an EncryptedValue. Any other object, or a CON_SPEC whose tag is
        // not 0, leaves both fields unchanged and raises no error.
        if(encryptedKey instanceof SEQUENCE)
            encryptedValue = new EncryptedValue(encryptedKey);
        else if(encryptedKey instanceof CON_SPEC){
            try{
                CON_SPEC cs = (CON_SPEC)encryptedKey; 
                if(cs.getAsnType().getTag()==0){
                    // Makes the tagged content be read as a SEQUENCE, so that getValue yields an
                    // object EnvelopedData can parse.
                    cs.forceImplicitlyTagged(ASN.SEQUENCE);
                    envelopedData = new EnvelopedData((ASN1Object)cs.getValue());
                }
            }catch(PKCSParsingException ex){
                throw new CodingException(ex.toString());
            }
        }
    }
    public void setEnvelopedData(PrivateKey privateKey, X509Certificate certificate) throws CodingException{
        setEnvelopedData(privateKey,certificate,AlgorithmID.des_EDE3_CBC);
    }

    /**
     * Umieszcza zaszyfrowany klucz prywatny w strukturze EncryptedKey.
     *
     * @param privateKey klucz prywatny podmiotu (podpis, deszyfrowaie, dodatkowe klucze prywatne)
     * @param certificate certyfikat publicznego klucza infrastruktury
     * @param contentEA algorytm dla zawartosci danych koperty cyfrowej
     */
    public void setEnvelopedData(PrivateKey privateKey, X509Certificate certificate,AlgorithmID contentEA) throws CodingException{
        try {
            // Cleared first because every reader prefers encryptedValue over envelopedData.
            encryptedValue = null;
            // The cast requires the key to be a PrivateKeyInfo. Any other key class ends in the
            // CodingException below.
            PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo)privateKey;
            RecipientInfo[] recipients = new RecipientInfo[1];
            // The certificate's public key wraps the content key with RSA. This is the single
            // recipient at index 0 that getEnvelopedData later uses.
            recipients[0] = new RecipientInfo(certificate, AlgorithmID.rsaEncryption);
            envelopedData = new EnvelopedData(privateKeyInfo.getEncoded(), contentEA);
            envelopedData.setRecipientInfos(recipients);
            // Encoding and then decoding replaces envelopedData with an instance parsed from its
            // own [0]-tagged encoding.
            decode(toASN1Object());
        }catch(Exception ex){
            throw new CodingException("An error occured during creating EnvelopedData");
        }
    }

    /**
     * Deszyfruje klucz prywatny zawarty w strukturze EncryptedKey.
     *
     * @param privateKey klucz prywatny odbiorcy koperty cyfrowej
     * @return klucz prywatny
     */
    public PrivateKey getEnvelopedData(PrivateKey privateKey) throws CodingException{
        try {
            // Decrypts the content key for recipient index 0, the only recipient that
            // setEnvelopedData adds.
            envelopedData.setupCipher(privateKey, 0);
            // The decrypted content is the PKCS#8 encoding that setEnvelopedData placed in the
            // envelope.
            return PrivateKeyInfo.getPrivateKey(envelopedData.getContent());
        }catch(Exception ex){
            throw new CodingException(ex.getMessage());
        }
    }

    public String toString(){
        StringBuffer sbEncryptedKey = new StringBuffer();
        if(encryptedValue!=null)
            sbEncryptedKey.append("\nencryptedValue: "+encryptedValue.toString());
        else if(envelopedData!=null)
            sbEncryptedKey.append("\nenvelopedData: "+envelopedData.toString(true));
        else
            throw new RuntimeException("None field is set.");
        return sbEncryptedKey.toString();
    }
}
