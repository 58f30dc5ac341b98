package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 *
 * CertReqMsg as described in RFC 2511 specification.<p>
 * <code>
 * CertReqMsg ::= SEQUENCE {<br>
 *     certReq          CertRequest,<br>
 *     pop              ProofOfPossession  OPTIONAL,<br>
 *     -- content depends upon key type<br>
 *     regInfo          SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue OPTIONAL<br>
 * }<br>
 * </code><p>
 */

public class CertReqMsg implements ASN1Type {

    private CertRequest certReq;
    private ProofOfPossession pop;
    private RegInfo regInfo;

    public CertReqMsg() {
    }

    public CertReqMsg(CertRequest certReq) {
        this.certReq = certReq;
    }

    public CertReqMsg(ASN1Object certReqMsg) throws CodingException {
        decode(certReqMsg);
    }

    /**
     * Returns the new certificate template that is to be used during the
     * Certificate Enrollment
     * @return <code>CertRequest</code> new certificate template
     */
    public CertRequest getCertReq() {
        return certReq;
    }

    /**
     * Sets the new certificate template
     * @param certReq <code>CertRequest</code> new certificate template
     */
    public void setCertReq(CertRequest certReq) {
        this.certReq = certReq;
    }

    /**
     * Sets the Proof Of Possession without checking its integrity.
     * @param pop <code>ProofOfPossession</code> to be set.
     */
    public void setPop(ProofOfPossession pop) {
        this.pop = pop;
    }

    /**
     * Returns the Proof Of Possession
     * @return <code>ProofOfPossession</code> taken from CertReqMsg
     */
    public ProofOfPossession getPop() {
        return pop;
    }

    /**
     * Protects (signs) the msg with the given private key.
     */
    public void setSignature(CertRequest certRequest, PrivateKey privateKey) throws CodingException {
        POPOSigningKey pOPOSigningKey = new POPOSigningKey();
        pOPOSigningKey.setSignatureOnCertRequest(certRequest, privateKey);
        // Tag 1 marks the signature choice of ProofOfPossession; verifyPOP accepts only this tag.
        pop = new ProofOfPossession(1, pOPOSigningKey.toASN1Object());
    }

    /**
     * Returns data to sign before adding it to CertReqMsg.
     * @return data to sign to protect the message
     */
    public byte[] getBytesToSign() throws CodingException {
        // These bytes are the DER encoding of certReq, the same data verifyPOP checks, so certReq
        // must be final before signing.
        return DerCoder.encode(certReq.toASN1Object());
    }

    /**
     * Sets the CertReqMsg signature with the given parameter values, that are
     * provided by an user code.
     */
    public void setSignature(byte[] signBytes, AlgorithmID signAlg) throws CodingException {
        // The raw signature is wrapped as given; nothing checks that it matches signAlg or
        // getBytesToSign.
        BIT_STRING bitString = new BIT_STRING(signBytes);
        POPOSigningKey pOPOSigningKey = new POPOSigningKey(signAlg, bitString);
        pop = new ProofOfPossession(1, pOPOSigningKey.toASN1Object());
    }

    /**
     * Verifies the signature provided within this CertReqMsg Object with the
     * specified PublicKey.
     *
     * @param publicKey PublicKey to check the signature within the CertReqMsg.
     * @return true if this is valid signature, otherwise false.
     */
    public boolean verifyPOP(PublicKey publicKey) throws CodingException {
        // Only tag 1 holds a POPOSigningKey; pop must be set first, as a null pop throws a
        // NullPointerException here.
        if (pop.getTag() != 1) {
            throw new CodingException("This is not a POPOSigninKey.");
        }
        POPOSigningKey pOPOSigningKey = new POPOSigningKey(pop.getProofOfPossession());
        // The signature is checked over the current certReq, so changing certReq after signing
        // makes verification fail.
        return pOPOSigningKey.validSignatureOnCertRequest(certReq, publicKey);
    }

    /**
     * Verifies the signature provided within this CertReqMsg Object with the
     * specified Certificate.
     *
     * @param certificate Certificate to check the signature within the CertReqMsg.
     * @return true if this is valid signature, otherwise false.
     */
    public boolean verifyPOP(Certificate certificate) throws CodingException {
        return verifyPOP(certificate.getPublicKey());
    }

    /**
     * Sets the registration info.
     */
    public void setRegInfo(RegInfo regInfo) throws CodingException {
        this.regInfo = regInfo;
    }

    /**
     * Returns the registration info.
     */
    public RegInfo getRegInfo() throws CodingException {
        return regInfo;
    }

    /**
     * Sets the publication info. Not implemented yet.
     */
    public void setPublish(PKIPublicationInfo publication) {
    }

    /**
     * Returns the publication info. Not implemented yet.
     */
    public PKIPublicationInfo getPublish() {
        return null;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        // certReq is required; encoding without it throws a NullPointerException. Optional pop and
        // regInfo are left out when null.
        sequence.addComponent(certReq.toASN1Object());
        if (pop != null)
            sequence.addComponent(pop.toASN1Object());
        if (regInfo != null)
            sequence.addComponent(regInfo.toASN1Object());
        return sequence;
    }

    public void decode(ASN1Object certReqMsg) throws CodingException {
        // Optional fields are told apart by type: pop is context-tagged (CON_SPEC) and regInfo is
        // a SEQUENCE, so i moves past pop only when it is present.
        int i = 1,
                size = certReqMsg.countComponents();
        certReq = new CertRequest(certReqMsg.getComponentAt(0));
        if (i < size && certReqMsg.getComponentAt(i) instanceof CON_SPEC) {
            pop = new ProofOfPossession(certReqMsg.getComponentAt(i));
            i++;
        }
        // A trailing component of any other type is silently ignored.
        if (i < size && certReqMsg.getComponentAt(i) instanceof SEQUENCE) {
            regInfo = new RegInfo(certReqMsg.getComponentAt(i));
        }
    }

    /**
     * Each section prints its label even when the field is null, so the output always has the same
     * three lines.
     */
    public String toString() {
        StringBuffer sbCertReq = new StringBuffer();
        sbCertReq.append("\ncertReq: ");
        if (certReq != null)
            sbCertReq.append(certReq.toString());
        StringBuffer sbPop = new StringBuffer();
        sbPop.append("\npop: ");
        if (pop != null)
            sbPop.append(pop.toString());
        StringBuffer sbRegInfo = new StringBuffer();
        sbRegInfo.append("\nregInfo: ");
        if (regInfo != null)
            sbRegInfo.append(regInfo.toString());
        return sbCertReq.toString() + sbPop.toString() + sbRegInfo.toString();
    }
}
