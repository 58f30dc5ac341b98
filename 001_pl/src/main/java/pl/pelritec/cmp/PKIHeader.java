package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;

/**
 * The header data field present in all PKIMessages (and subsequently in each request, response or revocation sub-message).
 */

public class PKIHeader implements ASN1Type {

    /* Version. Current version is 2. */
    private INTEGER pvno;
    /* The message sender. GeneralName. */
    private GeneralName sender;
    /* The message recipient. GeneralName. */
    private GeneralName recipient;
    /* Time at which this message was created. GeneralizedTime. */
    private GeneralizedTime messageTime;
    /* Algorithm used to protect this message. AlgorithmID. */
    private AlgorithmID protectionAlg;
    /* Contains key identifier (the subjectKeyIdentifier from sender's certificate). OCTET_STRING. */
    private OCTET_STRING senderKID;
    /* Contains key identifier (the subjectKeyIdentifier from recipient's certificate). OCTET_STRING. */
    private OCTET_STRING recipKID;
    /* Used by clients and servers to associate messages for a given transaction. OCTET_STRING. */
    private OCTET_STRING transactionID;
    /* Used to provide replay protection. OCTET_STRING. */
    private OCTET_STRING senderNonce;
    /* Used to provide replay protection. OCTET_STRING. */
    private OCTET_STRING recipNonce;
    /* Text note that can be displayed to a human reader. PKIFreeText. */
    private PKIFreeText freeText;
    /* Additional information. SEQUENCE OF InfoTypeAndValue. */
    private SEQUENCE generalInfo;

    /**
     * Default constructor.
     */
    public PKIHeader() {
    }

    /**
     * Shared constant instance. Do not change it in place.
     */
    public static final INTEGER PVNO_2 = new INTEGER(2);

    /**
     * Constructor with mandatory fields: pvno - version, sender, recipient.
     */
    public PKIHeader(INTEGER pvno, GeneralName sender, GeneralName recipient) {
        this.pvno = pvno;
        this.sender = sender;
        this.recipient = recipient;
    }

    /**
     * Constructor.
     */
    public PKIHeader(ASN1Object pkiheader) throws CodingException {
        decode(pkiheader);
    }

    /** Sets the version value */
    public void setPvno(INTEGER version) {
        this.pvno = version;
    }

    /** Gets the version value */
    public INTEGER getPvno() {
        return this.pvno;
    }

    /** Sets the sender value */
    public void setSender(GeneralName sender) {
        this.sender = sender;
    }

    /** Gets the sender value */
    public GeneralName getSender() {
        return this.sender;
    }

    /** Sets the recipient value */
    public void setRecipient(GeneralName recipient) {
        this.recipient = recipient;
    }

    /** Gets the recipient value */
    public GeneralName getRecipient() {
        return this.recipient;
    }

    /** Sets the messageTime value */
    public void setMessageTime(GeneralizedTime messageTime) {
        this.messageTime = messageTime;
    }

    /** Gets the messageTime value */
    public GeneralizedTime getMessageTime() {
        return this.messageTime;
    }

    /** Sets the protectionAlg value */
    public void setProtectionAlg(AlgorithmID protectionAlg) {
        this.protectionAlg = protectionAlg;
    }

    /** Gets the protectionAlg value */
    public AlgorithmID getProtectionAlg() {
        return this.protectionAlg;
    }

    /** Sets the senderKID value */
    public void setSenderKID(OCTET_STRING senderKID) {
        this.senderKID = senderKID;
    }

    /** Gets the senderKID value */
    public OCTET_STRING getSenderKID() {
        return this.senderKID;
    }

    /** Sets the recipKID value */
    public void setRecipKID(OCTET_STRING recipKID) {
        this.recipKID = recipKID;
    }

    /** Gets the recipKID value */
    public OCTET_STRING getRecipKID() {
        return this.recipKID;
    }

    /** Sets the transactionID value */
    public void setTransactionID(OCTET_STRING transactionID) {
        this.transactionID = transactionID;
    }

    /** Gets the transactionID value */
    public OCTET_STRING getTransactionID() {
        return this.transactionID;
    }

    /** Sets the senderNonce value */
    public void setSenderNonce(OCTET_STRING senderNonce) {
        this.senderNonce = senderNonce;
    }

    /** Gets the senderNonce value */
    public OCTET_STRING getSenderNonce() {
        return this.senderNonce;
    }

    /** Sets the recipNonce value */
    public void setRecipNonce(OCTET_STRING recipNonce) {
        this.recipNonce = recipNonce;
    }

    /** Gets the recipNonce value */
    public OCTET_STRING getRecipNonce() {
        return this.recipNonce;
    }

    /** Sets the freeText value */
    public void setFreeText(PKIFreeText freeText) {
        this.freeText = freeText;
    }

    /** Gets the freeText value */
    public PKIFreeText getFreeText() {
        return this.freeText;
    }

    /** Sets the generalInfo value */
    public void setGeneralInfo(InfoTypeAndValue[] infoAndValue) throws CodingException {
        // Replaces any earlier generalInfo. It does not append to it.
        this.generalInfo = (SEQUENCE) ASN.createSequenceOf(infoAndValue);
    }

    /** Gets the generalInfo value of the given type */
    public ASN1Object getGeneralInfo(ObjectID ID) throws CodingException {

        // Returns the value of the first entry whose type equals ID. It returns null when
        // generalInfo is unset or no entry matches, so a present entry with a null value looks the
        // same as a missing one.
        InfoTypeAndValue[] gInfo = this.getGeneralInfo();

        if (gInfo == null) {
            return null;
        }

        for (int i = 0; i < gInfo.length; i++) {
            if (gInfo[i].getType().equals(ID)) {
                return gInfo[i].getValue();
            }
        }

        return null;
    }

    /** Gets the generalInfo value */
    public InfoTypeAndValue[] getGeneralInfo() throws CodingException {

        if (generalInfo == null) {
            return null;
        }
        // The stored SEQUENCE is parsed again on every call, so each call returns new
        // InfoTypeAndValue objects. Changing them does not change the header.
        ASN1Type[] aarr = ASN.parseSequenceOf(generalInfo, InfoTypeAndValue.class);

        InfoTypeAndValue[] generalInfo;
        generalInfo = new InfoTypeAndValue[aarr.length];
        for (int i = 0; i < aarr.length; i++)
            generalInfo[i] = (InfoTypeAndValue) aarr[i];

        return generalInfo;
    }

    /**
     * Get the ASN1 SEQUENCE representing this header.
     * 
     * @return the header as an ASN1 SEQUENCE.
     */
    public ASN1Object toASN1Object() throws CodingException {

        // The order here has to match what decode expects: pvno, sender and recipient first, then
        // tags 0 to 8 in ascending order. Null optional fields are left out. pvno, sender and
        // recipient must be set, or the two GeneralName calls throw NullPointerException.
        SEQUENCE constructed = new SEQUENCE();

        constructed.addComponent(this.pvno);
        constructed.addComponent(this.sender.toASN1Object());
        constructed.addComponent(this.recipient.toASN1Object());

        if (this.messageTime != null) {
            constructed.addComponent(new CON_SPEC(0, this.messageTime));
        }
        if (this.protectionAlg != null) {
            constructed.addComponent(new CON_SPEC(1, this.protectionAlg.toASN1Object()));
        }
        if (this.senderKID != null) {
            constructed.addComponent(new CON_SPEC(2, this.senderKID));
        }
        if (this.recipKID != null) {
            constructed.addComponent(new CON_SPEC(3, this.recipKID));
        }
        if (this.transactionID != null) {
            constructed.addComponent(new CON_SPEC(4, this.transactionID));
        }
        if (this.senderNonce != null) {
            constructed.addComponent(new CON_SPEC(5, this.senderNonce));
        }
        if (this.recipNonce != null) {
            constructed.addComponent(new CON_SPEC(6, this.recipNonce));
        }
        if (this.freeText != null) {
            constructed.addComponent(new CON_SPEC(7, this.freeText.toASN1Object()));
        }
        if (this.generalInfo != null) {
            constructed.addComponent(new CON_SPEC(8, this.generalInfo));
        }

        return constructed;
    }

    /**
     * Parse the encoded PKI Header data.
     * 
     * @param alg the PKIHeader object.
     * 
     * @throws CodingException if decoding of the PKIHeader object fails.
     */
    public void decode(ASN1Object alg) throws CodingException {

        // Components 0 to 2 (pvno, sender, recipient) are read by position without checks, so a
        // SEQUENCE with fewer than three components fails here. Optional fields start at index 3.
        int i = 3;
        int nrOfOpts = alg.countComponents();
        CON_SPEC coptset;

        this.pvno = (INTEGER) alg.getComponentAt(0);
        this.sender = new GeneralName(alg.getComponentAt(1));
        this.recipient = new GeneralName(alg.getComponentAt(2));

        // Each optional field is looked for once, in tag order 0 to 8, and the index only moves on
        // when the tag matches. A tagged field that comes out of order is never read and
        // everything after it is skipped without an error. Example: tags [1, 0] decode
        // protectionAlg and leave messageTime null.
        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 0) {
                this.messageTime = (GeneralizedTime) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 1) {
                this.protectionAlg = new AlgorithmID((ASN1Object) coptset.getValue());
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 2) {
                this.senderKID = (OCTET_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 3) {
                this.recipKID = (OCTET_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 4) {
                this.transactionID = (OCTET_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 5) {
                this.senderNonce = (OCTET_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 6) {
                this.recipNonce = (OCTET_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 7) {
                this.freeText = new PKIFreeText((ASN1Object) coptset.getValue());
                i++;
            }
        }

        // Tag 8 is the last field, so the index is not advanced. Any components after it are
        // ignored.
        if ((i < nrOfOpts) && (alg.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) alg.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 8) {
                // The raw SEQUENCE is kept as it is and only parsed into InfoTypeAndValue objects
                // when getGeneralInfo() is called, so malformed content shows up there and not
                // during decode.
                this.generalInfo = (SEQUENCE) coptset.getValue();
            }
        }

    }

    public String toString() {
        StringBuffer ret = new StringBuffer();

        // pvno, sender and recipient are dereferenced without a null check, so toString throws on
        // a header made with the default constructor until they are set.
        ret.append("\npvno: " + this.pvno.toString());
        ret.append("\nsender: " + this.sender.toString());
        ret.append("\nrecipient: " + this.recipient.toString());

        if (messageTime != null) {
            ret.append("\nmessageTime: " + this.messageTime.getValue().toString());
        }
        if (protectionAlg != null) {
            ret.append("\nprotectionAlg: ");
            // Any exception from formatting the algorithm is swallowed, which leaves only the
            // label in the output.
            try {
                ret.append(this.protectionAlg.toString());
            }
            catch (Exception ex) {
            }
        }
        if (senderKID != null) {
            ret.append("\nsenderKID: " + this.senderKID.toString());
        }
        if (recipKID != null) {
            ret.append("\nrecipKID: " + this.recipKID.toString());
        }
        if (transactionID != null) {
            ret.append("\ntransactionID: " + this.transactionID.toString());
        }
        if (senderNonce != null) {
            ret.append("\nsenderNonce: " + this.senderNonce.toString());
        }
        if (recipNonce != null) {
            ret.append("\nrecipNonce: " + this.recipNonce.toString());
        }
        if (freeText != null) {
            ret.append("\nfreeText: " + this.freeText.getValue().toString());
        }
        if (generalInfo != null) {
            StringBuffer gen = new StringBuffer("\ngeneralInfo: ");
            // A parse failure in generalInfo is printed as "error" so that toString never throws
            // because of it.
            try {
                InfoTypeAndValue[] info = this.getGeneralInfo();

                for (int i = 0; i < info.length; i++) {
                    gen.append("\n" + (i + 1) + ") " + info[i].toString());
                }

            }
            catch (Exception ex) {
                gen.append("error");
            }
            ret.append(gen);
        }

        return ret.toString();
    }
}
