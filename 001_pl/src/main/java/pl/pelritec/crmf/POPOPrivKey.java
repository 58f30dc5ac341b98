package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.utils.Util;

/**
 * Class <i>POPOPrivKey</i>.
 */
public class POPOPrivKey implements ASN1Type {

    /** Tag for "this message" field. */
    public static final int THIS_MESSAGE = 0;
    /** Tag for "subsequent message"  field. */
    public static final int SUBSEQUENT_MESSAGE = 1;
    /** Tag for "dhMAC"  field. */
    public static final int DH_MAC = 2;

    /** This message field. */
    private BIT_STRING thisMessage;

    /** Subsequent message field. */
    private INTEGER subsequentMessage;

    /** dhMAC field. */
    private BIT_STRING dhMAC;

    /**
     * Creates an empty pOPOPrivKey.
     */
    public POPOPrivKey() {
    }

    /**
     * Constructor.
     * @param tag - field tag
     * @param pOPOPrivKeyAttribute - one of field
     * @throws CodingException if the tag is unknown
     * @see #THIS_MESSAGE
     * @see #SUBSEQUENT_MESSAGE
     * @see #DH_MAC
     */
    public POPOPrivKey(int tag,
                       ASN1Object pOPOPrivKeyAttribute)
      throws CodingException {
        // Sets exactly one field. The attribute must already be the matching type, BIT_STRING for
        // 0 and 2 and INTEGER for 1; otherwise the cast throws a ClassCastException.
        switch (tag) {
            case THIS_MESSAGE:
                thisMessage = (BIT_STRING)pOPOPrivKeyAttribute;
                break;
            case SUBSEQUENT_MESSAGE:
                subsequentMessage = (INTEGER)pOPOPrivKeyAttribute;
                break;
            case DH_MAC:
                dhMAC = (BIT_STRING)pOPOPrivKeyAttribute;
                break;
            default:
                throw new CodingException("Uknown tag: " + tag);
        }
    }

    /**
     * Constructor.
     * @param pOPOPrivKey - ASN1-encoded pOPOPrivKey
     * @throws CodingException if coding fails
     */
    public POPOPrivKey(ASN1Object pOPOPrivKey)
      throws CodingException {
        // Decoding fills at most one field; unrecognised input leaves the object empty.
        decode(pOPOPrivKey);
    }

    /**
     * Returns the current field tag. Only one filed can be set.
     * @return the tag
     * @throws CodingException if none field is set.
     * @see #THIS_MESSAGE
     * @see #SUBSEQUENT_MESSAGE
     * @see #DH_MAC
     */
    public int getTag()
      throws CodingException {
        // The same precedence as in getPOPOPrivKey and toASN1Object: thisMessage, then
        // subsequentMessage, then dhMAC.
        int tag = -1;
        if (thisMessage != null) {
            tag = THIS_MESSAGE;
        } else if (subsequentMessage != null) {
            tag = SUBSEQUENT_MESSAGE;
        } else if (dhMAC != null) {
            tag = DH_MAC;
        } else {
            throw new CodingException("None field is set.");
        }
        return tag;
    }

    /**
     * Returns the pOPOPrivKey object.
     * @return the pOPOPrivKey object
     * @throws CodingException if none field is set.
     */
    public ASN1Object getPOPOPrivKey()
      throws CodingException {
        ASN1Object pOPOPrivKey = null;
        if (thisMessage != null) {
            pOPOPrivKey = thisMessage;
        } else if (subsequentMessage != null) {
            pOPOPrivKey = subsequentMessage;
        } else if (dhMAC != null) {
            pOPOPrivKey = dhMAC;
        } else {
            throw new CodingException("None field is set.");
        }
        return pOPOPrivKey;
    }

    /**
     * Encodes object.
     * @return the ASN1-encoded object
     * @throws CodingException if coding fails
     */
    @Override
    public ASN1Object toASN1Object()
      throws CodingException {
        // All three choices are implicitly tagged, so the value's own universal tag is replaced by
        // [0], [1] or [2]. With no field set this returns null, whereas getTag and getPOPOPrivKey
        // throw.
        ASN1Object pOPOPrivKey = null;
        if (thisMessage != null) {
            pOPOPrivKey = new CON_SPEC(THIS_MESSAGE, thisMessage, true);
        } else if (subsequentMessage != null) {
            pOPOPrivKey = new CON_SPEC(SUBSEQUENT_MESSAGE, subsequentMessage, true);
        } else if (dhMAC != null) {
            pOPOPrivKey = new CON_SPEC(DH_MAC, dhMAC, true);
        }
        return pOPOPrivKey;
    }

    /**
     * Decodes the object.
     * @param pOPOPrivKey - the ASN1-encoded pOPOPrivKey object
     * @throws CodingException if decoding fails
     */
    @Override
    public void decode(ASN1Object pOPOPrivKey)
      throws CodingException {
        // Because the tagging is implicit, each branch must tell the library which universal type
        // the content holds before getValue can return it as that type. Unknown tags and input
        // that is not context-specific leave the object empty.
        if (pOPOPrivKey instanceof CON_SPEC) {
            CON_SPEC cs = (CON_SPEC)pOPOPrivKey;
            if (cs.getAsnType().getTag() == THIS_MESSAGE) {
                cs.forceImplicitlyTagged(ASN.BIT_STRING);
                thisMessage = (BIT_STRING)cs.getValue();
            } else if (cs.getAsnType().getTag() == SUBSEQUENT_MESSAGE) {
                cs.forceImplicitlyTagged(ASN.INTEGER);
                subsequentMessage = (INTEGER)cs.getValue();
            } else if (cs.getAsnType().getTag() == DH_MAC) {
                cs.forceImplicitlyTagged(ASN.BIT_STRING);
                dhMAC = (BIT_STRING)cs.getValue();
            }
        }
    }

    /**
     * Returns a string representation of this.
     * @return this formatted string
     */
    @Override
    public String toString() {
        // An empty instance yields an empty string instead of throwing.
        StringBuffer sbPOPOPrivKey = new StringBuffer();
        if (thisMessage != null) {
            byte[] bytes = (byte[])thisMessage.getValue();
            sbPOPOPrivKey.append("\nthisMessage: " + bytes.length + " bytes=" +
                                Util.toString(bytes));
        } else if (subsequentMessage != null) {
            sbPOPOPrivKey.append("\nsubsequentMessage: " +
                                subsequentMessage.getValue().toString());
        } else if (dhMAC != null) {
            byte[] bytes = (byte[])dhMAC.getValue();
            sbPOPOPrivKey.append("\ndhMAC: " + bytes.length + " bytes=" +
                                Util.toString(bytes));
        }
        return sbPOPOPrivKey.toString();
    }

}
