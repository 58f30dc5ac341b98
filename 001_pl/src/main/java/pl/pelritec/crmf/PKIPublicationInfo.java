package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Class <i>PKIPublicationInfo</i>.
 */
public class PKIPublicationInfo implements ASN1Type {

    /** The object identifier. */
    public static final ObjectID OID = new ObjectID("1.3.6.1.5.5.7.5.1.3");

    /** Don't publish. */
    public static final INTEGER DONT_PUBLISH = new INTEGER(0);

    /** Please publish. */
    public static final INTEGER PLEASE_PUBLISH = new INTEGER(1);

    /** Action. */
    private INTEGER action;

    /** SinglePubInfo. */
    private SEQUENCE pubInfos;

    /**
     * Creates & empty PKIPublicationInfo.
     */
    public PKIPublicationInfo() {
    }

    /**
     * Constructor.
     * @param action - action (dont publish - please publish)
     * @throws CodingException if coding fails
     * @see #DONT_PUBLISH
     * @see #PLEASE_PUBLISH
     */
    public PKIPublicationInfo(INTEGER action)
      throws CodingException {
        if (action != null && (DONT_PUBLISH.getValue().equals(action.getValue())
                || PLEASE_PUBLISH.getValue().equals(action.getValue()))) {
            this.action = action;
        } else {
            throw new CodingException("Incorrect action value.");
        }
    }

    /**
     * Constructor.
     * @param pKIPublicationInfo - ASN1-encoded pKIPublicationInfo
     * @throws CodingException if coding fails
     */
    public PKIPublicationInfo(ASN1Object pKIPublicationInfo)
      throws CodingException {
        decode(pKIPublicationInfo);
    }

    /**
     * Returns the action.
     * @return the action
     * @see #DONT_PUBLISH
     * @see #PLEASE_PUBLISH
     */
    public INTEGER getAction() {
        return this.action;
    }

    /**
     * Sets the list with information about pubiInfo.
     * @param pubInfos - the list
     * @throws CodingException if coding fails
     */
    public void setPubInfos(SinglePubInfo[] pubInfos)
      throws CodingException {
        // Replaces the whole list. An empty array gives an empty SEQUENCE, which is not treated as
        // absent.
        this.pubInfos = (SEQUENCE)ASN.createSequenceOf(pubInfos);
    }

    /**
     * Returns the list with information about pubiInfo.
     * @return the list
     * @throws CodingException if coding fails
     */
    public SinglePubInfo[] getPubInfos()
      throws CodingException {
        SinglePubInfo[] singlePubInfo;
        // Returns null, not an empty array, when no list was set or decoded.
        if (pubInfos == null) {
            singlePubInfo = null;
        } else {
            ASN1Type[] aSN1Type = ASN.parseSequenceOf(pubInfos, SinglePubInfo.class);
            singlePubInfo = new SinglePubInfo[aSN1Type.length];
            for (int i = 0; i < aSN1Type.length; i++) {
                singlePubInfo[i] = (SinglePubInfo)aSN1Type[i];
            }
        }
        return singlePubInfo;
    }

    /**
     * Encodes object.
     * @return the ASN1-encoded object
     * @throws CodingException if coding fails
     */
    @Override
    public ASN1Object toASN1Object()
      throws CodingException {
        SEQUENCE pKIPublicationInfo = new SEQUENCE();
        pKIPublicationInfo.addComponent(action);
        // pubInfos are written only when a list exists and action is not DONT_PUBLISH. A list set
        // alongside DONT_PUBLISH is therefore dropped on encoding.
        if ((action == null || !DONT_PUBLISH.getValue().equals(action.getValue())) && (pubInfos != null)) {
            pKIPublicationInfo.addComponent(pubInfos);
        }
        return pKIPublicationInfo;
    }

    /**
     * Decodes the object.
     * @param pKIPublicationInfo - the ASN1-encoded pKIPublicationInfo object
     * @throws CodingException if decoding fails
     */
    @Override
    public void decode(ASN1Object pKIPublicationInfo)
      throws CodingException {
        // Component 0 is always read as the action. A second component is taken only if it is a
        // SEQUENCE; otherwise it is ignored and pubInfos keep their previous value.
        int i = 1;
        int size = pKIPublicationInfo.countComponents();
        action = (INTEGER)pKIPublicationInfo.getComponentAt(0);
        if (i >= size) {
            // pubInfos are absent
        } else if (pKIPublicationInfo.getComponentAt(i) instanceof SEQUENCE) {
            pubInfos = (SEQUENCE)pKIPublicationInfo.getComponentAt(i);
        }
    }

    /**
     * Returns a string representation of this.
     * @return this formatted string
     */
    @Override
    public String toString() {
        StringBuffer sbAction = new StringBuffer("\naction: ");
        if (action != null) {
            sbAction.append(getAction().getValue().toString());
        }
        StringBuffer sbPubInfos = new StringBuffer("\npubInfos: ");
        if (pubInfos != null) {
            SinglePubInfo singlePubInfo = null;
            // Each entry is decoded again from the stored SEQUENCE. A malformed entry surfaces as
            // a RuntimeException with neither message nor cause.
            for (int i = 0; i < pubInfos.countComponents(); i++) {
                try {
                    singlePubInfo = new SinglePubInfo(pubInfos.getComponentAt(i));
                    sbPubInfos.append(singlePubInfo.toString());
                } catch (CodingException ex) {
                    throw new RuntimeException();
                }
            }
        }
        String string = sbAction.toString() + sbPubInfos.toString();
        return string;
    }

}
