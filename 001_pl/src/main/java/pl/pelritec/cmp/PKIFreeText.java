package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * A free text data field present in the PKIHeader structure
 */

public class PKIFreeText implements ASN1Type {

    private SEQUENCE sequence;

    /**
     * Creates an empty free text.
     */
    public PKIFreeText() {
        sequence = new SEQUENCE();
    }

    /**
     * Creates a new PKIFreeText object from the specified ASN.1 object.
     * 
     * @param ptext the DER encoded PKIFreeText.
     * 
     * @throws CodingException if decoding of the DER encoded object fails
     */
    public PKIFreeText(ASN1Object ptext) throws CodingException {

        sequence = new SEQUENCE();
        decode(ptext);
    }

    /**
     * @return the SEQUENCE object which can contain only UTF8string values.
     */
    public Object getValue() {
        return this.sequence;
    }

    /**
     * 
     * @param sequence SEQUENCE containing only UTF8string values.
     * @throws CodingException if the sequence contains a non-UTF8String component
     */
    public void setValue(SEQUENCE sequence) throws CodingException {

        // The values replace the current content only once every component has been checked.
        SEQUENCE texts = new SEQUENCE();
        for (int i = 0; i < sequence.countComponents(); i++) {
            if (!(sequence.getComponentAt(i) instanceof UTF8String)) {
                throw new CodingException();
            }
            texts.addComponent(sequence.getComponentAt(i));
        }
        this.sequence = texts;
    }

    public void addComponent(UTF8String utf8String) {
        sequence.addComponent(utf8String);

    }

    public void addComponent(UTF8String utf8String, int index) throws ArrayIndexOutOfBoundsException {

        // index == count is allowed, which means appending at the end.
        if (index > sequence.countComponents() || index < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        sequence.addComponent(utf8String, index);

    }

    public void removeComponent(UTF8String utf8String) {
        sequence.removeComponent(utf8String);
    }

    public void removeComponent(int index) throws ArrayIndexOutOfBoundsException {

        // The upper bound accepts index == count, which is not an existing element, so the
        // sequence's own removeComponent decides what happens then.
        if ((index > sequence.countComponents()) || (index < 0)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        sequence.removeComponent(index);
    }

    public ASN1Object getComponentAt(int index) throws ArrayIndexOutOfBoundsException {

        if (index > sequence.countComponents() || index < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The cast throws ClassCastException if a component that is not a UTF8String was added to
        // the SEQUENCE returned by getValue or toASN1Object.
        return (UTF8String) sequence.getComponentAt(index);
    }

    public void setComponent(UTF8String utf8String, int index) throws ArrayIndexOutOfBoundsException {

        if (index > sequence.countComponents() || index < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        sequence.setComponent(index, utf8String);
    }

    public int countComponents() {
        return sequence.countComponents();
    }

    /**
     * Get the ASN1 SEQUENCE object which can contain only UTF8string values.
     * 
     * @return the SEQUENCE object which can contain only UTF8string values.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // Returns the live internal SEQUENCE, not a copy, so changes to it show up in this object.
        return sequence;
    }

    /**
     * Parse the encoded PKI freetext data.
     * 
     * @param ptext the PKI freetext object.
     * 
     * @throws CodingException if decoding of the PKI freetext object fails.
     */
    public void decode(ASN1Object ptext) throws CodingException {

        // Components that are not UTF8String are dropped without an error, while setValue rejects
        // them. Decoded results replace the existing content.
        sequence = new SEQUENCE();
        for (int i = 0; i < ptext.countComponents(); i++) {

            if (ptext.getComponentAt(i) instanceof UTF8String) {
                sequence.addComponent(ptext.getComponentAt(i));
            }
        }
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < sequence.countComponents(); i++) {
            // Each text is put on its own line with a leading newline, so an empty text gives ""
            // and two texts give "\na\nb".
            if (sequence.getComponentAt(i) != null)
                ret.append("\n" + sequence.getComponentAt(i).getValue().toString());
        }
        return ret.toString();
    }
}
