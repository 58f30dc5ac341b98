/*
 * Builds, DER-encodes, parses and password-protects a two-part ASN.1 message. The first part is a
 * body holding a MAC algorithm identifier, a name, a reference value, an irInfo keyword and an
 * optional list of CA certificate entries. The second is an optional OCTET STRING holding a MAC
 * over the DER encoding of that body. Setters and addCertificate fill the fields, while the byte
 * and stream constructors run decode to fill the same fields; protect derives a key from a shared
 * secret and the salt and iteration count carried in algorithmID. toASN1Object or getEncoded then
 * assemble the output, and changing the body after protect leaves a protection value that no
 * longer matches it.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;


import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

/**
 *
 * IAKMessage ::=SEQUENCE {
 *  IAKData  ::= SEQUENCE {
 *      algID			AlgorithmIdentifier,
 *      name			Name,
 *      refValue		OCTET STRING,
 *      irInfo  		PrintableString,
 *      caCerts SEQUENCE OF SEQUENCE {
 *          certificate CMPCertificate,        
 *          type        PrintableString,
 *              -	CER-SIG		(Signature verification key)
 *              -	MES-SIG		(Signature verification key)
 *              -	DH		(Diffie-Hellman public key)
 *          policyOID   PrintableString
 *      } OPTIONAL
 *   },
 * protection OCTET STRING OPTIONAL
 * }
 *
 * 
 */
public class IAKMessage implements ASN1Type {

    /**
     * Body fields are kept as ASN.1 objects so getANSObjectOfIAKData can add them directly;
     * algorithmID also carries the salt, one-way function, iteration count and MAC algorithm that
     * generateProtection reads back through getPBMParameter.
     */
    private AlgorithmID algorithmID;
    private Name name;
    private OCTET_STRING refValue;
    private PrintableString irInfo;
    /**
     * Starts as an empty SEQUENCE rather than null; an empty list counts as absent in getCaCerts,
     * getCaPubsArray, toString and encoding, and decode replaces it only when the body has a fifth
     * component.
     */
    private SEQUENCE caCerts = new SEQUENCE();
    /**
     * Null until protect, setProtection or decoding of a two-component message sets it; while null
     * the encoding holds only the body.
     */
    private OCTET_STRING protection;

        /**
         * wartosci mozliwe dla irInfo:
         *  NO-IR		żadne używane klucze nie zostaną poświadczone
         *  IR-IN-RA		żadne używana klucze nie zostaną poświadczone (możliwość elastycznego wystawiania certyfikatów)
         *  IR-CONFIRMED	do wystawienia certyfikatów będzie użyty jeden podpis wykorzystywany przez użytkownika
         *  GET-RESPONSE	wystawanie certyfikatów dla żądanych kluczy jednocześnie
         *  WAIT	wystawanie certyfikatu po poświadczeniu wszystkich żądanych kluczy oraz przy wykorzystaniu wszystkich żądanych podpisów
         */
    public static final String NO_IR = "NO-IR";
    public static final String IR_IN_RA = "IR-IN-RA";
    public static final String IR_CONFIRMED = "IR-CONFIRMED";
    public static final String IR_GET_RESPONSE = "GET-RESPONSE";
    public static final String IR_WAIT = "WAIT";

        /**
         * wartosci mozliwe dla atrybutu type:
         *  CER-SIG		Signature verification key
         *  MES-SIG		Signature verification key
         *  DH		Diffie-Hellman public key
         */
    public static final String MES_SIG = "MES-SIG";
    /**
     * addCertificate accepts only these three type strings, compared case-sensitively with equals.
     */
    public static final String DH = "DH";
    public static final String CER_SIG = "CER-SIG";

    public IAKMessage() {
    }

    /**
     * Creates a body ready for protect; setDefaultPasswordBaseMac puts a fresh random salt into
     * algorithmID, so two messages built with the same arguments give different protection values
     * for the same secret.
     */
    public IAKMessage(int iterationCount, Name aName, String aRefValue, String irInfo) throws CodingException {
        this();
        setDefaultPasswordBaseMac(iterationCount);
        setName(aName);
        setRefValue(aRefValue);
        setIrInfo(irInfo);
    }

    /**
     * Parses an encoded message; decode then requires its first component to be the body SEQUENCE.
     */
    public IAKMessage(byte[] array) throws CodingException {
        this();
        if (array == null) {
            throw new NullPointerException("Cannot parse IAKMessage from a null byte[]!");
        }
        ASN1 aSN1 = new ASN1(array);
        decode(aSN1.toASN1Object());

    }

    /**
     * Same as the byte array constructor but reads the encoding from the stream.
     */
    public IAKMessage(InputStream inputstream) throws IOException, CodingException {
        this();
        if (inputstream == null) {
            throw new IOException("Cannot parse IAKMessage from a null input stream!");
        }
        decode(inputstream);
    }

    /**
     * Dodaje certyfikat CA do listy caCerts.
     * @param cert certyfikat CA
     * @param type typ certyfikatu CA
     * @param policyOID OID polityki certyfikatu
     */
    public void addCACert(X509Certificate cert, String type, String policyOID) throws CertificateException {
        // Re-encodes the JCA certificate and parses it into an IAIK certificate so it can be
        // wrapped as a CMPCertificate; an encoding failure surfaces as CertificateException.
        CMPCertificate cmpcert = new CMPCertificate(new iaik.x509.X509Certificate(cert.getEncoded()));
        addCertificate(cmpcert, type, policyOID);
    }

    /**
     * Dodaje certyfikat CA do listy caCerts.
     * @param cert certyfikat CA
     * @param type typ certyfikatu CA
     * @param policyOID OID polityki certyfikatu
     */
    public void addCertificate(CMPCertificate cert, String type, String policyOID) {
        // Rejects null and any type other than CER-SIG, MES-SIG or DH; policyOID is not checked
        // and goes straight into a PrintableString.
        if (type == null || (!(type.equals(CER_SIG) || type.equals(MES_SIG) || type.equals(DH)))) {
            throw new IllegalArgumentException("parameter type=" + type + " not allowed");
        }
        // Each entry is a three-component SEQUENCE {certificate, type, policyOID}, appended in
        // call order; getCaPubsArray reads entries back by these positions.
        SEQUENCE seq = new SEQUENCE();
        try {
            seq.addComponent(cert.toASN1Object());
        } catch (CodingException ex) {
            throw new IllegalArgumentException("certificate can't be parsed");
        }
        seq.addComponent(new PrintableString(type));
        seq.addComponent(new PrintableString(policyOID));
        caCerts.addComponent(seq);

    }

    /**
     * Replaces the whole list; an empty SEQUENCE is refused, but entries are not checked for the
     * three-component layout that getCaPubsArray expects.
     */
    public void setCaCerts(SEQUENCE aCaCerts) {
        if (aCaCerts == null) {
            throw new NullPointerException();
        }
        if (aCaCerts.countComponents() == 0) {
            throw new IllegalArgumentException("aCaCerts shouldn't be empty");
        }
        this.caCerts = aCaCerts;
    }

    /**
     * @return null - jesli CAPubs_array nie zostala jeszcze ustawiona
     * lub tablice dwuwymiarowa, w ktorej pojedynczy wiersz sklada sie z:
     * - 1 element (zerowy) CMPCertificate
     * - 2 element (pierwszy) String - typ certyfikatu
     * - 3 element (drugi) String - oid polityki.
     */
    public Object[][] getCaPubsArray() {
        if (caCerts == null || caCerts.countComponents() == 0) {
            return (Object[][]) null;
        }
        // Rebuilds each entry by position: component 0 is parsed into a CMPCertificate and
        // components 1 and 2 are read as PrintableString values, so an entry of another shape
        // makes this throw. For a list of two entries the result is a 2x3 array whose row 1 holds
        // the second certificate, its type and its policy OID.
        Object[][] obj = new Object[caCerts.countComponents()][3];
        for (int i = 0; i < caCerts.countComponents(); i++) {

            SEQUENCE seq = (SEQUENCE) caCerts.getComponentAt(i);
            obj[i] = new Object[3];
            try {
                obj[i][0] = new CMPCertificate(seq.getComponentAt(0));
            } catch (CodingException ex) {
                throw new IllegalArgumentException("certificate can't be parsed");
            }
            obj[i][1] = ((PrintableString) seq.getComponentAt(1)).getValue();
            obj[i][2] = ((PrintableString) seq.getComponentAt(2)).getValue();
        }
        return obj;
    }

    public SEQUENCE getCaCerts() {
        // Returns null both when no list was set and when it is empty, matching the rule that an
        // empty list is left out of the encoding.
        if (caCerts == null || caCerts.countComponents() == 0) {
            return null;
        }

        return caCerts;
    }

    /**
     * Parses the input ASN.1 object and fills the structure with
     * parsed values.
     *
     *@param  aSN1Object  ASN.1 object with IAKMessage
     *@throws CodingException  if parsing exceptions occured
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        try {
            if (aSN1Object == null) {
                throw new CodingException("Cannot parse IAKMessage from a null object!");
            }
            // The outer SEQUENCE itself is not type-checked; only its first component must be the
            // body SEQUENCE, whose first four components are read by fixed position.
            ASN1Object bodyASN1Object = aSN1Object.getComponentAt(0);
            if (!bodyASN1Object.isA(ASN.SEQUENCE)) {
                throw new CodingException("IAKData should be SEQUENCE!");
            }
            this.algorithmID = new AlgorithmID(bodyASN1Object.getComponentAt(0));
            this.name = new Name(bodyASN1Object.getComponentAt(1));
            this.refValue = (OCTET_STRING) bodyASN1Object.getComponentAt(2);
            this.irInfo = (PrintableString) bodyASN1Object.getComponentAt(3);
            // A fifth body component is taken as the CA certificate list; without one, caCerts
            // keeps its current value.
            if (bodyASN1Object.countComponents() > 4) {
                caCerts = (SEQUENCE) bodyASN1Object.getComponentAt(4);
            }
            // Protection is read only when the outer sequence has exactly two components;
            // otherwise the field is left as it was.
            if (aSN1Object.countComponents() == 2) {
                this.protection = (OCTET_STRING) aSN1Object.getComponentAt(1);
            }
        } catch (CodingException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new CodingException(exception.getMessage());
        }

    }

     /**
     * Decodes ASN1Message with IAKMessage and sets the appropriate values
     * of this object
     *
     * @param inputstream  ASN1Message containing IAKMessage to be decoded
     */
    public void decode(InputStream inputstream) throws IOException, CodingException {
        if (inputstream == null) {
            throw new IOException("Cannot parse IAKMessage from a null input stream!");
        }
        ASN1 aSN1 = new ASN1(inputstream);
        ASN1Object o = aSN1.toASN1Object();
        decode(o);
    }
    /**
     * Output is the DER of toASN1Object, so it includes protection only when that field is set.
     */
    public byte[] getEncoded() throws CodingException {
        return DerCoder.encode(this.toASN1Object());
    }

    public byte[] getProtection() {
        if (protection == null) {
            return (byte[]) null;
        }
        // getWholeValue returns the full octet content; its IOException is turned into an
        // unchecked exception so callers need not declare it.
        try {
            return protection.getWholeValue();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void setProtection(byte[] newProtection) {
        this.protection = new OCTET_STRING(newProtection);
    }
    
    /**
     * Computes the MAC that protect stores and verify compares. It requires all four body fields,
     * reads the PBMParameter from algorithmID, derives the symmetric key from the secret with
     * SecretSymmetricalKey, and recognises only the HMAC-SHA1 MAC OID; for any other MAC it
     * returns null. The MAC input is the DER encoding of the body alone, so the protection value
     * never covers itself.
     */
    private OCTET_STRING generateProtection(byte[] secret) throws CodingException {
        if (getAlgorithmID() == null || getName() == null || getRefValue() == null || irInfo == null) {
            throw new CodingException("All fields of body of IAKMessage should be set.");
        }
        PBMParameter pBMParameter = getPBMParameter();
        if (pBMParameter == null) {
            throw new CodingException("pBMParameter is null");
        }
        SecretKey secretkey;
        javax.crypto.Mac hMac = null;
        try {
            SecretSymmetricalKey secretSymmetricalKey = new SecretSymmetricalKey(secret, pBMParameter);
            secretkey = secretSymmetricalKey.getSecretSymmetricalKey();
            String macOid = pBMParameter.getMac().getAlgorithm().getID();
            if (macOid.equals(OIDs.getOID("HMAC-SHA1"))) {
                hMac = Mac.getInstance("HMAC/SHA");
            }
            if (hMac == null) {
                return null;
            }
            hMac.init(secretkey);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new CodingException(ex.getMessage());
        } catch (pl.pelritec.pki.cryptomanager.CryptoManagerException ex) {
            throw new CodingException(ex.getMessage());
        } catch (java.io.IOException ex) {
            throw new CodingException(ex.getMessage());
        } catch (java.security.InvalidKeyException ex) {
            throw new CodingException(ex.getMessage());
        }
        // hMac is non-null here because the unrecognised-MAC case returned above.
        byte[] protectionBytes = hMac.doFinal(DerCoder.encode(getANSObjectOfIAKData()));
        OCTET_STRING protection = new OCTET_STRING(protectionBytes);
        return protection;
    }

    /**
     * Overwrites any earlier protection; call it after the last change to the body, since later
     * changes are not reflected in the stored MAC.
     */
    public void protect(byte[] secret) throws CodingException {
        protection = generateProtection(secret);
    }

    /**
     * Recomputes the MAC over the current body with the given secret, reusing the salt and
     * iteration count stored in algorithmID, and compares it with the stored protection;
     * protection must already be set by protect, setProtection or decoding.
     */
    public boolean verify(byte[] secret) throws CodingException {
        return protection.equals(generateProtection(secret));
    }
    
    /**
     * Returns the exact bytes that generateProtection feeds into the MAC.
     */
    public byte[] getIAKData() throws CodingException {
        return DerCoder.encode(getANSObjectOfIAKData());        
    }
    
    /**
     * Checks the four mandatory fields in order and names the first missing one in the exception;
     * the CA list is appended only when it has at least one entry.
     */
    private ASN1Object getANSObjectOfIAKData() throws CodingException {
        try {
            if (algorithmID == null) {
                throw new CodingException("algorithmIdentifier is empty.");
            } else if (name == null) {
                throw new CodingException("name is empty.");
            } else if (refValue == null) {
                throw new CodingException("refValue is empty.");
            } else if (irInfo == null) {
                throw new CodingException("irInfo is empty.");
            }

            SEQUENCE seqIAKData = new SEQUENCE();
            seqIAKData.addComponent(algorithmID.toASN1Object());
            seqIAKData.addComponent(name.toASN1Object());
            seqIAKData.addComponent(refValue);
            seqIAKData.addComponent(irInfo);
            if (caCerts != null && caCerts.countComponents() > 0) {
                seqIAKData.addComponent(caCerts);
            }
            return seqIAKData;
        } catch (Exception e) {
            throw new CodingException(e.getMessage());
        }
    }

    /**
     * @param algorithmID the algorithmID
     */
    public void setAlgorithmID(AlgorithmID algorithmID) {
        this.algorithmID = algorithmID;
    }

    /**
     * @return the algorithmID
     */
    public AlgorithmID getAlgorithmID() {
        return algorithmID;
    }

    /**
     * @param aName the name
     */
    public void setName(Name aName) {
        if (aName == null) {
            throw new NullPointerException();
        }
        this.name = aName;
    }

    /**
     * @return the name
     */
    public Name getName() {
        return name;
    }

    /**
     * @param aRefValue the refValue
     */
    public void setRefValue(String aRefValue) {
        // Stores the text as UTF-16 bytes; Java's UTF-16 encoder writes a big-endian byte order
        // mark first, so "ab" becomes FE FF 00 61 00 62, six bytes. getRefValue decodes with the
        // same charset, which reads that mark back.
        if (aRefValue == null) {
            throw new NullPointerException();
        }
        try {
            refValue = new OCTET_STRING(aRefValue.getBytes("UTF-16"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * @return the refValue
     */
    public String getRefValue() {
        try {
            return new String((byte[]) refValue.getValue(), "UTF-16");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * @param aIrInfo the irInfo
     */
    public void setIrInfo(String aIrInfo) {
        if (aIrInfo == null) {
            throw new NullPointerException();
        }
        // Only the five irInfo constants of this class are accepted; the comparison is
        // case-sensitive.
        if (!(aIrInfo.equals(NO_IR) || aIrInfo.equals(IR_IN_RA) || aIrInfo.equals(IR_CONFIRMED) || aIrInfo.equals(IR_GET_RESPONSE) || aIrInfo.equals(IR_WAIT))) {
            throw new IllegalArgumentException("Value=" + aIrInfo + " not allowed for irInfo!");
        }
        irInfo = new PrintableString(aIrInfo);
    }

    /**
     * @return the irInfo
     */
    public String getIrInfo() {
        return (String) irInfo.getValue();
    }

    /**
     * Builds the default PasswordBasedMac identifier: a fresh 20-character random salt, SHA-1 as
     * the one-way function, the given iteration count and HMAC-SHA1 as the MAC, wrapped as the
     * parameters of an AlgorithmID. An iteration count of 0 or below is rejected.
     */
    private static AlgorithmID buildDefaultPBMac(int iterationCount) throws CodingException {
        if (iterationCount < 1) {
            throw new IllegalArgumentException("iterationCount should be greater then 0");
        }
        OCTET_STRING salt = new OCTET_STRING(generateSalt().getBytes());
        PBMParameter pBMParameter = new PBMParameter(salt, AlgorithmID.sha1, new INTEGER(iterationCount), new AlgorithmID(OIDs.getOID("HMAC-SHA1"), "HMAC-SHA1"));
        ObjectID objectID = new ObjectID(OIDs.getOID("PasswordBasedMac"), "PasswordBasedMac");
        return new AlgorithmID(objectID, pBMParameter.toASN1Object());
    }

    /**
     * Returns the DER of a new default identifier; each call draws a new salt, so two calls give
     * different bytes.
     */
    public static byte[] buildPasswordBaseMac(int iterationCount) throws CodingException {
        return DerCoder.encode(buildDefaultPBMac(iterationCount).toASN1Object());
    }

    /**
     * Replaces algorithmID and with it the salt, so a message protected before this call no longer
     * verifies against its stored protection.
     */
    public void setDefaultPasswordBaseMac(int iterationCount ) throws CodingException {
        this.algorithmID = buildDefaultPBMac(iterationCount);
    }

    /**
     * Generuje ciag losowych znakow (A-Za-z0-9), wykorzystywany jako salt dla PBMac
     * @return randomString wylosowany ciąg estetycznych znakow
     */
    private static String generateSalt() {
        String pattern = "ABCDEFGHIJKLMNOPRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        String salt = "";
        int pos = 0;
        SecureRandom random = new SecureRandom();
        // Each of the 20 positions takes one character of pattern at an index drawn from
        // SecureRandom.
        for (int i = 0; i < 20; i++) {
            pos = random.nextInt(pattern.length() - 1);
            salt = salt + pattern.substring(pos, pos + 1);
        }
        return salt;
    }

    /**
     * @return pBMParameter from algorithmID
     */
    public PBMParameter getPBMParameter() throws CodingException {
        // Parses the parameters of algorithmID; works only when algorithmID carries PBMParameter
        // data, such as one built by setDefaultPasswordBaseMac or decoded from a message.
        return new PBMParameter(algorithmID.getParameter());
    }

    /**
     * Outer SEQUENCE is the body followed by protection when set; exceptions other than
     * CodingException are wrapped.
     */
    public ASN1Object toASN1Object() throws CodingException {
        try {
            SEQUENCE seqIAKMessage = new SEQUENCE();
            seqIAKMessage.addComponent(getANSObjectOfIAKData());
            if (protection != null) {
                seqIAKMessage.addComponent(protection);
            }
            return seqIAKMessage;
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * Prints every field or a placeholder line for it; the CA list is shown through
     * getCaPubsArray, so a malformed entry makes toString throw.
     */
    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        if (algorithmID != null) {
            stringbuffer.append("\nalgorithmID:" + algorithmID.toString());
        }else{
            stringbuffer.append("\nalgorithmID is null");
        }
        if (name != null) {
            stringbuffer.append("\nname:" + name.toString());
        }else{
            stringbuffer.append("\nname is null");
        }
        if (refValue != null) {
            stringbuffer.append("\nrefValue:" + refValue.toString());
        }else{
            stringbuffer.append("\nrefValue is null");
        }
        if (irInfo != null) {
            stringbuffer.append("\nirInfo:" + irInfo.toString());
        }else{
            stringbuffer.append("\nirInfo is null");
        }
        if (caCerts != null && caCerts.countComponents() > 0) {
            Object[][] obj = getCaPubsArray();
            for (int i = 0; i < obj.length; i++) {
                stringbuffer.append("\nCACert " + i + ":");
                stringbuffer.append("\ncertificate:\n" + ((CMPCertificate) obj[i][0]).toString());
                stringbuffer.append("\ntype:" + obj[i][1]);
                stringbuffer.append("\npolicyOID:" + obj[i][2]);
            }
        }else{
            stringbuffer.append("\nCACerts not set");
        }
        if (protection != null) {
            stringbuffer.append("\nprotection:" + protection.toString());
        }else{
            stringbuffer.append("\nprotection not set");
        }
        return stringbuffer.toString();
    }

    /**
     * Writes DER encoding of this object as an ASN1Message to an output stream
     * 
     * @param outputstream OutputStream to be written to
     */
    public void writeTo(OutputStream outputstream) throws IOException, CodingException {
        // Writes the DER bytes only; the stream is neither flushed nor closed here.
        outputstream.write(getEncoded());
    }
}
