package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

/**
 * Class <i>PKMACValue</i>.
 */
public class PKMACValue implements ASN1Type {

    /** Algorithm identifier field. */
    private AlgorithmID algId;

    /** Value field.*/
    private BIT_STRING value;

    /**
     * Creates & empty PKMACValue.
     */
    public PKMACValue() {
    }

    /**
     * Constructor.
     * @param algId algorithm identifier
     * @param value value
     */
    public PKMACValue(AlgorithmID algId,
                      BIT_STRING value) {
        this.algId = algId;
        this.value = value;
    }

    /**
     * Constructor.
     * @param pKMACValue ASN1-encoded pKMACValue
     * @throws CodingException if coding fails
     */
    public PKMACValue(ASN1Object pKMACValue)
      throws CodingException {
        decode(pKMACValue);
    }

    /**
     * Returns the algorithm identifier.
     * @return the algorithm identifier
     */
    public AlgorithmID getAlgId() {
        return this.algId;
    }

    /**
     * Returns the value field.
     * @return the value
     */
    public BIT_STRING getValue() {
        return this.value;
    }

    /**
     * Encodes object.
     * @return the ASN1-encoded object
     * @throws CodingException if coding fails
     */
    @Override
    public ASN1Object toASN1Object()
      throws CodingException {
        // The order is fixed: algorithm identifier first, then the MAC bits. decode reads them
        // back by position, 0 and 1.
        SEQUENCE pKMACValue = new SEQUENCE();
        pKMACValue.addComponent(algId.toASN1Object());
        pKMACValue.addComponent(value);
        return pKMACValue;
    }

    /**
     * Decodes the object.
     * @param pKMACValue - the ASN1-encoded pKMACValue object
     * @throws CodingException if decoding fails
     */
    @Override
    public void decode(ASN1Object pKMACValue)
      throws CodingException {
        // Any component past index 1 is ignored.
        algId = new AlgorithmID(pKMACValue.getComponentAt(0));
        value = (BIT_STRING)pKMACValue.getComponentAt(1);
    }

    /**
     * Returns a string representation of this.
     * @return this formatted string
     */
    @Override
    public String toString() {
        StringBuffer sbAlgId = new StringBuffer("\nalgId: ");
        sbAlgId.append(getAlgId().toString());
        StringBuffer sbValue = new StringBuffer("\nvalue: ");
        // The count is in bytes of the BIT STRING value; a 20-byte MAC prints as "20 bytes="
        // followed by its octets.
        byte[] bytes = (byte[])getValue().getValue();
        sbValue.append(bytes.length + " bytes=" + Util.toString(bytes));
        String string = sbAlgId.toString() + sbValue.toString();
        return string;
    }

}
