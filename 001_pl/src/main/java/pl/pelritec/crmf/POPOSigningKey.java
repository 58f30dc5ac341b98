package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Class <i>POPOSigningKey</i>.
 */
public class POPOSigningKey implements ASN1Type {

    /** Input. */
    private POPOSigningKeyInput poposkInput;

    /** Algorithm identifier field. */
    private AlgorithmID algorithmIdentifier;

    /** The signature. */
    private BIT_STRING signature;

    /**
     * Creates an empty POPOSigningKey.
     */
    public POPOSigningKey() {
    }

    /**
     * Constructor.
     * @param algorithmIdentifier algorithm identifier
     * @param signature signature
     */
    public POPOSigningKey(AlgorithmID algorithmIdentifier,
                          BIT_STRING signature) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.signature = signature;
    }

    /**
     * Constructor.
     * @param pOPOSigningKey - ASN1-encoded pOPOSigningKey
     * @throws CodingException if coding fails
     */
    public POPOSigningKey(ASN1Object pOPOSigningKey)
      throws CodingException {
        decode(pOPOSigningKey);
    }

    /**
     * Sets the POPOSigning key input. This is the poposkInput field in the ASN1 definition.
     * @param poposkInput - the input
     */
    public void setPOPOSkInput(POPOSigningKeyInput poposkInput) {
        this.poposkInput = poposkInput;
    }

    /**
     * Returns the POPOSigning key input. This is the poposkInput field in the ASN1 definition.
     * @return the input
     */
    public POPOSigningKeyInput getPOPOSkInput() {
        return this.poposkInput;
    }

    /**
     * Sets the algorithm identifier.
     * @param alg - the algorithm identifier
     */
    public void setAlgorithmIdentifier(AlgorithmID alg) {
        this.algorithmIdentifier = alg;
    }

    /**
     * Returns the algorithm identifier.
     * @return the algorithm identifier
     */
    public AlgorithmID getAlgorithmIdentifier() {
        return this.algorithmIdentifier;
    }

    /**
     * Sets signature. That is performed by signing its subject field
     * or, if "poposkInput" is present, the input with the subject's private key.
     * The value parameter is taken as byte[] input to sign. This can be tbs
     * structure in a x509 certificate or CertRequest subject field.
     * @param value to sign
     * @param key to compute the signature
     * @throws CodingException signing fails
     */
    public void setSignature(byte[] value, PrivateKey key)
      throws CodingException {
        // Any key whose algorithm name does not match RSA, ignoring case, is given DSA with SHA-1,
        // whatever its actual type.
        AlgorithmID alg = null;
        // RSA signature
        if (key.getAlgorithm()
                .equalsIgnoreCase(AlgorithmID.rsa.getName())) {
            alg = AlgorithmID.sha256WithRSAEncryption;
        } else { // DSA signature
            alg = AlgorithmID.dsa_With_SHA1;
        }
        // The identifier is stored before signing. If signing then fails, the object keeps the new
        // algorithm with the old signature value.
        this.setAlgorithmIdentifier(alg);
        try {
            // Create and prepare signature object
            Signature signature = alg.getSignatureInstance();
            signature.initSign(key);
            signature.update(value);
            // The raw signature bytes are wrapped in a BIT_STRING; verify reads them back as
            // byte[] from this field.
            this.signature = new BIT_STRING(signature.sign());

        } catch (NoSuchAlgorithmException ex) {
            // The original exception is discarded, so only the fixed message reaches the caller.
            throw new CodingException("Unknow algorithm for signing.");
        } catch (InvalidKeyException ex) {
            throw new CodingException("Invalid key for signing.");
        } catch (SignatureException ex) {
            throw new CodingException("Signature object is not initialized properly.");
        }
    }

    /**
     * Verifies the signature.
     * @param value to verify the signature for
     * @param cert the certificate (with a subject's public key to use)
     * @return <b>true</b> if signature is valid. <b>false</b> otherwise.
     * @throws CodingException coding fails
     */
    public boolean verify(byte[] value, Certificate cert)
      throws CodingException {
        boolean valid = verify(value, cert.getPublicKey());
        return valid;
    }

    /**
     * Verifies the signature.
     * @param value to verify the signature for
     * @param key the subject's public key to use
     * @return <b>true</b> if signature is valid. <b>false</b> otherwise.
     * @throws CodingException coding fails
     */
    public boolean verify(byte[] value, PublicKey key)
      throws CodingException {
        boolean valid = false;
        try {
            // Create and prepare signature object
            Signature signature = algorithmIdentifier.getSignatureInstance();
            signature.initVerify(key);
            signature.update(value);
            valid = signature.verify((byte[])this.signature.getValue());

        } catch (NoSuchAlgorithmException ex) {
            throw new CodingException("Unknow algorithm for signing.");
        } catch (InvalidKeyException ex) {
            throw new CodingException("Invalid key for signing.");
        } catch (SignatureException ex) {
            throw new CodingException("Signature object is not initialized properly.");
        }
        return valid;
    }

    /**
     * Sets signature on a CertRequest. It means that "poposkInput" as null
     * and signature is performed on ASN withoughting poposkInput field in
     * certRequest.
     * @param certRequest - the CertRequest on which signature is done
     * @param key - the private key
     * @throws CodingException signing fails
     */
    public void setSignatureOnCertRequest(CertRequest certRequest,
                                          PrivateKey key)
      throws CodingException {
        // With poposkInput absent, the signature covers the request itself, so the input is
        // cleared first. What gets signed is the DER encoding of certRequest.toASN1Object.
        this.poposkInput = null;
        ASN1 asn = new ASN1(certRequest.toASN1Object());
        this.setSignature(asn.toByteArray(), key);
    }

    /**
     * Checks the signature on a CertRequest.
     * @param certRequest - the CertRequest to verify
     * @param key the subject public key to use
     * @return <b>true</b> if signature is valid. <b>false</b> otherwise.
     * @throws CodingException coding fails
     */
    public boolean validSignatureOnCertRequest(CertRequest certRequest,
                                               PublicKey key)
      throws CodingException {
        // This must rebuild exactly the bytes that setSignatureOnCertRequest signed; any change to
        // the request after signing makes the check return false. poposkInput is not consulted
        // here.
        ASN1 asn = new ASN1(certRequest.toASN1Object());
        boolean valid = this.verify(asn.toByteArray(), key);
        return valid;
    }

    /**
     * Checks the signature.
     * @param certRequest - the CertRequest to verify
     * @param cert - the certificate (with a subject public key to use)
     * @return <b>true</b> if signature is valid. <b>false</b> otherwise.
     * @throws CodingException coding fails
     */
    public boolean validSignatureOnCertRequest(CertRequest certRequest,
                                               Certificate cert)
      throws CodingException {
        boolean valid = validSignatureOnCertRequest(certRequest,
                                                    cert.getPublicKey());
        return valid;
    }

    /**
     * Returns the signature.
     * @return the signature
     */
    public BIT_STRING getSignature() {
        return this.signature;
    }

    /**
     * Encodes object.
     * @return ASN1-encoded object
     * @throws CodingException if coding fails
     */
    @Override
    public ASN1Object toASN1Object()
      throws CodingException {
        SEQUENCE pOPOSigningKey = new SEQUENCE();
        if (poposkInput != null) {
            // poposkInput is implicitly tagged [0], replacing its SEQUENCE tag; decode restores
            // the type with forceImplicitlyTagged.
            pOPOSigningKey.addComponent(new CON_SPEC(0,poposkInput.toASN1Object(), true));
        }
        pOPOSigningKey.addComponent(algorithmIdentifier.toASN1Object());
        pOPOSigningKey.addComponent(signature);
        return pOPOSigningKey;
    }

    /**
     * Decodes the object.
     * @param pOPOSigningKey - the ASN1-encoded pOPOSigningKey object
     * @throws CodingException if decoding fails
     */
    @Override
    public void decode(ASN1Object pOPOSigningKey)
      throws CodingException {
        // The optional [0] input shifts the rest by one. Without it the algorithm is at index 0
        // and the signature at 1; with it they are at 1 and 2.
        int i = 0;
        if (pOPOSigningKey.getComponentAt(i) instanceof CON_SPEC) {
            CON_SPEC cs = (CON_SPEC)pOPOSigningKey.getComponentAt(i);
            // Only tag 0 counts as the input; any other context tag leaves the index at 0.
            if (cs.getAsnType().getTag() == 0) {
                cs.forceImplicitlyTagged(ASN.SEQUENCE);
                poposkInput = new POPOSigningKeyInput((ASN1Object)cs.getValue());
                i++;
            }
        }
        algorithmIdentifier = new AlgorithmID(pOPOSigningKey.getComponentAt(i));
        signature = (BIT_STRING)pOPOSigningKey.getComponentAt(i + 1);
    }

    /**
     * Returns a string representation of this.
     * @return this formatted string
     */
    @Override
    public String toString() {
        StringBuffer sbPoposkInput = new StringBuffer("\npoposkInput: ");
        if (poposkInput != null) {
            sbPoposkInput.append(poposkInput.toString());
        }
        StringBuffer sbAlgorithmIdentifier = new StringBuffer("\nalgorithmIdentifier: ");
        sbAlgorithmIdentifier.append(algorithmIdentifier.toString());
        StringBuffer sbSignature = new StringBuffer("\nsignature: ");
        byte[] bytes = (byte[])signature.getValue();
        sbSignature.append(bytes.length + " bytes=" + Util.toString(bytes));
        String string = sbPoposkInput.toString() + sbAlgorithmIdentifier.toString() +
                     sbSignature.toString();
        return string;
    }

}
